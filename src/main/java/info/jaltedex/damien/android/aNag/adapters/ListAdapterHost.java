/*
 * Lists the hosts of one named monitoring instance, one row per host. Each row shows the host's
 * display name with a DOWN or UNREACH. suffix, plus a line of colour-coded service counters
 * rendered through Html.fromHtml. When there are no hosts, the list shows a single placeholder row
 * instead, holding the instance's last fetch error or a settings hint. The constructor and
 * updateList both go through refresh, which pulls the host list from UpdateService and notifies
 * the view.
 */
package info.jaltedex.damien.android.aNag.adapters;

import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Constants;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;

import java.util.ArrayList;
import java.util.Locale;

public class ListAdapterHost extends BaseAdapter implements ListAdapter {
	private LayoutInflater inflater;
	private ArrayList<Host> hostlist = new ArrayList<Host>();
	private Instance instance = null;
	private SharedPreferences sharedPrefs;
	private String instancename;

	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
	}

	public ListAdapterHost(LayoutInflater inflater, SharedPreferences prefs, String instancename) {
		this.inflater = inflater;
		this.sharedPrefs = prefs;
		this.instancename = instancename;
		// Loads data right away so the first getCount already reflects the instance.
		this.refresh();
	}

	/**
	 * If instances are not loaded yet, hostlist keeps its previous value, which starts as an empty
	 * list. Exceptions from notifyDataSetChanged are swallowed.
	 */
	public void refresh() {
		if (UpdateService.getInstances() != null) {
			instance = UpdateService.getInstanceByName(this.instancename);
			hostlist = instance.getHosts();
		}
		try {
			this.notifyDataSetChanged();
		} catch (Exception e) { }
	}

	@Override
	public int getCount() {
		// Reports one row for an empty or null list, to make room for the placeholder row drawn by
		// getView.
		if (hostlist == null || hostlist.size() == 0)
			return 1;
		return hostlist.size();
	}

	@Override
	public Object getItem(int position) {
		// Any failed lookup, such as position 0 while the list is empty, yields null.
		try {
			return hostlist.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Zero stays as plain text; other values are wrapped in a font tag. For example, 3 with
	 * "#ff0000" becomes <font color='#ff0000'>3</font>. Locale.US keeps the digits ASCII inside
	 * the markup.
	 */
	private String formatIntIfNonZero(Integer i, String color) {
		if (i == 0)
			return Integer.toString(i);
		else
			return String.format(Locale.US, "<font color='%s'>%d</font>", color, i);
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		ViewHolder holder;

		if (v != null && v.getId() == R.id.generic_dualline_row)
			holder = (ViewHolder) v.getTag();
		else {
			v = inflater.inflate(R.layout.generic_dualline_row, null);
			holder = new ViewHolder();
			holder.firstLine = (TextView) v.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) v.findViewById(R.id.secondLine);
			v.setTag(holder);
		}

		if (hostlist == null || hostlist.size() == 0) {
			holder.firstLine.setText("No information available");
			// If building the error line throws, for example because instance is still null, the
			// hint text is shown instead.
			try {
				holder.secondLine.setText(Html.fromHtml(String.format(
					"<font color='red'>Error:</font> %s (%s)",
					instance.lastFailedMessage,
					aNag.ISODateFormat.format(instance.lastFailedDate))));
			} catch (Exception e) {
				holder.secondLine.setText("To also see Ok data, uncheck 'Fetch only faulty services' in Settings > Display filters and options");
			}
		} else {
			Host curHost = hostlist.get(pos);
			// host state 2 is down, 1 is unreachable
			holder.firstLine.setText(curHost.displayname +
					(curHost.state == Host.ST_DOWN ? " (DOWN)" : "") +
					(curHost.state == Host.ST_UNREACHABLE ? " (UNREACH.)" : ""));
			if (curHost.totalServices == 0) {
				holder.secondLine.setText(curHost.extinfo("(", ") ", sharedPrefs.getBoolean("use_shortcode", false)) + " No service");
			} else {
				
				// counters: total / ok / critical / warning / unknown / pending
				String hostlinestr = "%sServices: %s / %s / %s / %s / %s / %s";
				// Only the total is left uncoloured; the other counters are coloured only when
				// non-zero.
				CharSequence hostline = Html.fromHtml(String.format(
						hostlinestr,
						curHost.extinfo("(", ") ", sharedPrefs.getBoolean("use_shortcode", false)),
						curHost.totalServices,
						formatIntIfNonZero(curHost.OK, "#008000"),
						formatIntIfNonZero(curHost.serviceCounter[Constants.ST_CRIT], "#ff0000"),
						formatIntIfNonZero(curHost.serviceCounter[Constants.ST_WARN], "#d0d000"),
						formatIntIfNonZero(curHost.serviceCounter[Constants.ST_UNKN], "#d48300"),
						formatIntIfNonZero(curHost.PEND, "#808080")
						).replace("\n","<br/>"));
				holder.secondLine.setText(hostline);
			}
		}
		return v;
	}

	/**
	 * A status below zero returns the bare name; any other value indexes Constants.COLS to pick
	 * the colour.
	 */
	public static String colorizeServiceName(Service svc) {
		if (svc.i_status > -1) {
			return String.format("<font color='%s'>%s</font>", Constants.COLS[svc.i_status], svc.servicename); 
		}
		else
			return svc.servicename;
	}

	/**
	 * Switches the adapter to another instance and reloads its hosts.
	 */
	public void updateList(String instancename) {
		this.instancename = instancename;
		this.refresh();
	}
}
