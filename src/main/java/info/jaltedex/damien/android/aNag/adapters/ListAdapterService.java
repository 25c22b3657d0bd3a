/*
 * Backs a list screen for one monitored host. Each row is built from that host's services, looked
 * up in UpdateService by instance name and host name. refresh does the lookup, replaces the
 * service list and notifies the list. The constructor and updateList both end by calling it.
 * getCount and getItem keep two leading header rows, so a service index is always the adapter
 * position minus 2. An empty list still yields one extra row, which shows the last fetch error or
 * a settings hint.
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
import info.jaltedex.damien.helpers.monitoring.Service;

import java.util.ArrayList;

public class ListAdapterService extends BaseAdapter implements ListAdapter {
    /**
     * Reassigned, not edited, by refresh; it becomes a fresh empty list whenever the lookup finds
     * no host or hits a null.
     */
    private ArrayList<Service> servicelist = new ArrayList<Service>();
    /**
     * Last host found. It is not cleared when a later lookup fails, so the header can keep showing
     * the previous host while the service rows are empty.
     */
    private Host host = null;
    private LayoutInflater inflater = null;
    private String instancename = null;
    private SharedPreferences sharedPrefs = null;
    private String hostname = null;

    public ListAdapterService(LayoutInflater inflater, String instancename, String hostname, SharedPreferences settings) {
        this.inflater = inflater;
        this.instancename = instancename;
        this.hostname = hostname;
        sharedPrefs = settings;
        // Loads the data before the first getView call.
        refresh();
    }

    public void refresh() {
        // With no instances at all, the list keeps its previous contents, but the notify below
        // still runs.
        if(UpdateService.getInstances() != null) {
            try {
                // A null anywhere in this chain raises NullPointerException, which is caught below
                // and treated as "no services".
                Host host = UpdateService.getInstanceByName(instancename).getHostByName(hostname);
                if( host != null ) {
                    this.host = host;
                    servicelist = host.getServices();
                }
                else
                    servicelist = new ArrayList<Service>();

            }
            catch(NullPointerException e) {
                servicelist = new ArrayList<Service>();
            }
        }
        // Errors raised while notifying the list are ignored
        try {
            notifyDataSetChanged();
        }
        catch(Exception e) {}
    }

    @Override
    public Object getItem(int row) {
        try {
            // The offset of 2 skips the header rows, so position 2 maps to index 0. Positions 0
            // and 1, or any position when the list is empty, throw here and return null.
            return servicelist.get(row-2);
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Row 0 is the host header, row 1 the "Services" title,
     * then one row per service (or a single information row if there is none)
     */
    @Override
    public View getView(int position, View row_orig, ViewGroup arg2) {
        View row = null;
        RowHostViewHolder holder = null;
        // Both header rows are inflated fresh on every call and never recycled.
        if(position == 1) {
            View v = inflater.inflate(R.layout.list_header, null);
            TextView t = (TextView)v.findViewById(R.id.list_header_title);
            t.setText("Services");
            return v;
        } else if(position == 0) {
            // Host header
            View v2 = inflater.inflate(R.layout.row_host_header, null);
            // no host yet: an empty header
            if(host == null)
                return v2;
            TextView t= (TextView)v2.findViewById(R.id.rhh_tv_header);
            // Example: state ST_UP gives "UP" followed by extinfo wrapped in " (" and ")". Any
            // state other than ST_UP or ST_DOWN shows "UNREACH.".
            t.setText(String.format("%s%s",
                    (host.state == Host.ST_UP ? "UP" : (host.state == Host.ST_DOWN ? "DOWN" : "UNREACH.")),
                    host.extinfo(" (", ")", sharedPrefs.getBoolean("use_shortcode", false))
                    )
                    );
            // The detail block stays hidden unless statusInfo is non-empty; statusInfo must not be
            // null here.
            if(!host.statusInfo.equals("")) {
                t = (TextView)v2.findViewById(R.id.rhh_tv_misc);
                t.setText(String.format("Since: %s\nLast check time: %s\nMsg: %s", host.duration, host.lastCheck, host.statusInfo));
                t.setVisibility(View.VISIBLE);
            }
            return v2;
        }
        else if(row_orig != null && row_orig.getId() == R.id.view_row_host){
            // Same kind of row
            row = row_orig;
            holder = (RowHostViewHolder)row.getTag();
        }
        else {
            // New category of row
            row = inflater.inflate(R.layout.row_host, null);
            holder = new RowHostViewHolder();
            holder.tvHostName = (TextView)row.findViewById(R.id.rs_tv_host);
            holder.tvHostDetail = (TextView)row.findViewById(R.id.rs_tv_hostdetail);
            row.setTag(holder);
        }

        // An empty list makes getCount return 3, so this branch draws the single row at position
        // 2.
        if(servicelist == null || servicelist.size() == 0) {
            // No services were available
            holder.tvHostName.setText("No information available");
            try {
            // Any exception while building the error text, including a null host, falls back to
            // the hint below.
            holder.tvHostDetail.setText(Html.fromHtml(String.format("<font color='red'>Error:</font> %s (%s)", host.parent.lastFailedMessage, aNag.ISODateFormat.format(host.parent.lastFailedDate))));
            }
            catch (Exception e) {
                holder.tvHostDetail.setText("To also see Ok data, uncheck 'Fetch only faulty services' in Settings > Display filters and options");
            }
        }
        else {
            Service s = servicelist.get(position-2);
            // Services that triggered a notification get a bold name.
            if(s.triggeredNotif)
                holder.tvHostName.setText(Html.fromHtml("<b>" + s.servicename + "</b>"));
            else
                holder.tvHostName.setText(s.servicename);
            // The detail line shows the status in the colour from COLS indexed by i_status, then
            // the duration and extinfo, honouring the use_shortcode preference.
            holder.tvHostDetail.setText(Html.fromHtml(String.format("<font color='%s'>%s</font> since %s %s", Constants.COLS[s.i_status], s.status, s.duration, s.extinfo(" (", ")", sharedPrefs.getBoolean("use_shortcode", false)))));
        }

        return row;
    }

    /**
     * Returns an HTML fragment for Html.fromHtml. A status of -1 or lower returns the plain name,
     * which avoids indexing COLS.
     */
    public static String colorizeServiceName(Service s) {
        // A negative status has no color
        if(s.i_status > -1)
            return String.format("<font color='%s'>%s</font>", Constants.COLS[s.i_status], s.servicename);
        else
            return s.servicename;
    }

    @Override
    public long getItemId(int id) {
        // The position itself serves as the row id.
        return id;
    }

    @Override
    public int getCount() {
        // Example: 5 services give 7 rows (2 headers + 5). An empty or null list gives 3 rows: the
        // 2 headers plus the information row.
        return (servicelist == null || servicelist.size() == 0) ? 3 : servicelist.size() + 2;
    }

    /**
     * Points the adapter at another instance and host, then reloads and notifies.
     */
    public void updateList(String instancename, String hostname) {
        this.instancename = instancename;
        this.hostname = hostname;
        refresh();
    }

    /**
     * Caches the two text views of a service row in its tag, so recycled rows skip findViewById.
     */
    static class RowHostViewHolder {
        TextView tvHostName;
        TextView tvHostDetail;
    }
}
