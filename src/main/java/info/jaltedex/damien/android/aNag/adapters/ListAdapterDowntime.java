/*
 * Shows the scheduled downtimes of one monitoring instance, split into host downtimes and service
 * downtimes, each group under its own header row. refresh fetches the instance by name from
 * UpdateService and fills the two lists. The position methods lay the list out as: position 0 is
 * the host header, then the host entries, then the services header at h+1, then the service
 * entries.
 */
package info.jaltedex.damien.android.aNag.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Downtime;
import info.jaltedex.damien.helpers.monitoring.Instance;

import java.util.ArrayList;

public class ListAdapterDowntime extends BaseAdapter implements ListAdapter {
	private LayoutInflater inflater;
	private ArrayList<Downtime> hostdt = new ArrayList<Downtime>();
	private ArrayList<Downtime> servicedt = new ArrayList<Downtime>();
	private Instance instance = null;	
	private String instancename, host;

	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
	}
	
	public ListAdapterDowntime(LayoutInflater inflater, String instancename, String hostname) {
		this.inflater = inflater;
		this.instancename = instancename;
		this.host = hostname;
	}
	
	/**
	 * Refills hostdt and servicedt from the instance's downtimes; notifyDataSetChanged in the
	 * finally block runs on every exit path. When instances are not loaded yet, the previous
	 * contents stay. When the instance returns no downtime list, both lists end up empty.
	 */
	public void refresh() {
		try {
			if (UpdateService.getInstances() == null)
				return;
			
			instance = UpdateService.getInstanceByName(this.instancename);
			ArrayList<Downtime> alldt = instance.getDowntimes();
			hostdt.clear();
			servicedt.clear();
			if (alldt != null) {
				for (Downtime dt : alldt) {
					// A null host means no filtering; otherwise only downtimes on exactly that
					// host pass.
					if (host != null && !dt.host.equals(host))
						continue;
					// Downtimes without a service are host-level.
					if (dt.service == null)
						hostdt.add(dt);
					else
						servicedt.add(dt);
				}
				hostdt.trimToSize();
				servicedt.trimToSize();
				return;
			}
		} finally {
			try {
				this.notifyDataSetChanged();
			} catch (Exception e) { }
		}
	}

	@Override
	public int getCount() {
		if (hostdt == null || servicedt == null)
			return 2;
		//number of items + 2 headers
		else return hostdt.size() + servicedt.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Worked example with 1 host downtime and 2 service downtimes: count is 5, position 2 is
		// the second header, and position 4 gives servicedt index 4-2-1 = 1.
		if (position == 0)
			return null;
		if (position-1 == hostdt.size())
			return null;
		if (position-1 < hostdt.size())
			return hostdt.get(position-1);
		if (position-2-hostdt.size() < servicedt.size())
			return servicedt.get(position-2-hostdt.size());
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int viewPos, View v, ViewGroup parent) {
		// The two header positions get a newly inflated header view rather than a recycled row.
		if (viewPos == 0 || viewPos-1 == hostdt.size()) {
			// return a list_header instead
			View vl = inflater.inflate(R.layout.list_header, null);
			TextView tv = (TextView)vl.findViewById(R.id.list_header_title);
			if (viewPos == 0) {
				if (host != null)
					tv.setText("Downtimes on " + host);
				else
					tv.setText("Downtimes on hosts");
			} else {
				if (host != null)
					tv.setText("Downtimes on " + host + " services");
				else
					tv.setText("Downtimes on services");
			}
			return vl;
		}
		ViewHolder holder;
		// Reuse a recycled view only if its id marks it as a dual-line row, since header views
		// carry no ViewHolder tag.
		if (v != null && v.getId() == R.id.generic_dualline_row)
			holder = (ViewHolder) v.getTag();

		else {
			v = inflater.inflate(R.layout.generic_dualline_row, null);
			holder = new ViewHolder();
			holder.firstLine = (TextView) v.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) v.findViewById(R.id.secondLine);
			v.setTag(holder);
		}
		Downtime aDt = null;
		int hd = hostdt.size();
		int sd = servicedt.size();
		// Mirrors getItem: host entries sit one past the first header, and service entries sit
		// past both headers and all host entries.
		if (viewPos-1 < hd) aDt = hostdt.get(viewPos-1);
		else if (viewPos-2-hd < sd) aDt = servicedt.get(viewPos-2-hd);

		holder.firstLine.setText(aDt.host + (aDt.service != null ? " - "+aDt.service : ""));
		// The second line spans three text lines: the time window, when it was entered and by
		// whom, then the comment.
		holder.secondLine.setText(String.format("from %s to %s\nset on %s by %s\ncomment: %s",
				aDt.start_time, aDt.end_time, aDt.entry_time, aDt.author, aDt.comment));
		return v;
	}
}
