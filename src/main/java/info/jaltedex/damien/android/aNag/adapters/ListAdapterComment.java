/*
 * Shows the comments of one monitoring instance as a list with two groups, comments on hosts and
 * comments on services. Each group has a header row before it. refresh looks the instance up by
 * name through UpdateService and sorts its comments into the two lists. getCount, getItem and
 * getView then map list positions onto those lists: position 0 is the host header, 1..h are host
 * comments, h+1 is the services header, and the service comments follow.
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
import info.jaltedex.damien.helpers.monitoring.Comment;
import info.jaltedex.damien.helpers.monitoring.Instance;

import java.util.ArrayList;

public class ListAdapterComment extends BaseAdapter implements ListAdapter {
	private LayoutInflater inflater;
	private ArrayList<Comment> hostcomm = new ArrayList<Comment>();
	private ArrayList<Comment> servicecomm = new ArrayList<Comment>();
	private Instance instance = null;	
	private String instancename, host;

	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
	}
	
	public ListAdapterComment(LayoutInflater inflater, String instancename, String hostname) {
		this.inflater = inflater;
		this.instancename = instancename;
		this.host = hostname;
	}
	
	/**
	 * Rebuilds hostcomm and servicecomm from the instance's current comments. The finally block
	 * always notifies observers, even on the early returns. If no instances are loaded yet, the
	 * lists keep their previous contents. If the instance has no comment list, both lists are left
	 * empty.
	 */
	public void refresh() {
		try {
			if (UpdateService.getInstances() == null)
				return;
			
			instance = UpdateService.getInstanceByName(this.instancename);
			ArrayList<Comment> allcomm = instance.getComments();
			hostcomm.clear();
			servicecomm.clear();
			if (allcomm != null) {
				for (Comment cmt : allcomm) {
					// With a null host every comment is kept; otherwise only comments whose host
					// matches exactly.
					if (host != null && !cmt.host.equals(host))
						continue;
					// A comment with no service belongs to the host group.
					if (cmt.service == null)
						hostcomm.add(cmt);
					else
						servicecomm.add(cmt);
				}
				hostcomm.trimToSize();
				servicecomm.trimToSize();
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
		if (hostcomm == null || servicecomm == null)
			return 2;
		//number of items + 2 headers
		else return hostcomm.size() + servicecomm.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Worked example with 2 host comments and 3 service comments: position 3 is the services
		// header, and position 5 maps to servicecomm index 5-2-2 = 1.
		if (position == 0)
			return null;
		if (position-1 == hostcomm.size())
			return null;
		if (position-1 < hostcomm.size())
			return hostcomm.get(position-1);
		if (position-2-hostcomm.size() < servicecomm.size())
			return servicecomm.get(position-2-hostcomm.size());
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int viewPos, View v, ViewGroup parent) {
		// Header rows are inflated fresh each time and never reuse the recycled view.
		if (viewPos == 0 || viewPos-1 == hostcomm.size()) {
			// return a list_header instead
			View vl = inflater.inflate(R.layout.list_header, null);
			TextView tv = (TextView)vl.findViewById(R.id.list_header_title);
			if (viewPos == 0) {
				if (host != null)
					tv.setText("Comments on " + host);
				else
					tv.setText("Comments on hosts");
			} else {
				if (host != null)
					tv.setText("Comments on " + host + " services");
				else
					tv.setText("Comments on services");
			}
			return vl;
		}
		ViewHolder holder;
		// A recycled view is reused only when its id is the dual-line row's, so a header view
		// handed back is not treated as holding a ViewHolder.
		if (v != null && v.getId() == R.id.generic_dualline_row)
			holder = (ViewHolder) v.getTag();

		else {
			v = inflater.inflate(R.layout.generic_dualline_row, null);
			holder = new ViewHolder();
			holder.firstLine = (TextView) v.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) v.findViewById(R.id.secondLine);
			v.setTag(holder);
		}
		Comment aCmt = null;
		int hc = hostcomm.size();
		int sc = servicecomm.size();
		// Same index arithmetic as getItem: subtract one header for host comments, two headers
		// plus the host count for service comments.
		if (viewPos-1 < hc) aCmt = hostcomm.get(viewPos-1);
		else if (viewPos-2-hc < sc) aCmt = servicecomm.get(viewPos-2-hc);
		
		holder.firstLine.setText(aCmt.host + (aCmt.service != null ? " - "+aCmt.service : ""));
		holder.secondLine.setText(String.format("%s: %s",aCmt.author,aCmt.comment));
		return v;
	}
}
