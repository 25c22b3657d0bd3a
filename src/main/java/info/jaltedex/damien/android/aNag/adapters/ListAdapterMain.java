/*
 * Builds the main monitoring list for a ListView: an "Instances" header, one row per instance, a
 * "Problems" header, then problem hosts and problem services. refresh() reads the instances held
 * by UpdateService, filters hosts and services with the UpdateService skip flags and the
 * display_criteria preference, sorts them into hostlist and servicelist, and notifies the view.
 * getView, getItemViewType, itemTypeAtPosition, getItem, hasAction and getCount share the same
 * position arithmetic over instancelist, hostlist and servicelist, so a change to the row layout
 * must be made in each of them.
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

//
// Main list: instances, then problem hosts and services
//
public class ListAdapterMain extends BaseAdapter implements ListAdapter {

	/**
	 * View type codes returned by getItemViewType and itemTypeAtPosition; they span 0 to 3, the
	 * range allowed by getViewTypeCount returning 4.
	 */
	public final static byte TYPE_SEPARATOR = 0;
	public final static byte TYPE_INSTANCE  = 1;
	public final static byte TYPE_HOST      = 2;
	public final static byte TYPE_SERVICE   = 3;

	// we cache everything here
	private ArrayList<Instance> instancelist  = new ArrayList<Instance>();
	/**
	 * Working lists filled by refresh and handed over by reference to hostlist and servicelist at
	 * its end.
	 */
	private ArrayList<Host>     temphostlist  = new ArrayList<Host>();
	private ArrayList<Service>  tempservicelist = new ArrayList<Service>();

	/**
	 * Replaced at the end of each refresh by temphostlist: hosts with a notification first.
	 */
	private ArrayList<Host>    hostlist  = new ArrayList<Host>();

	/**
	 * Replaced at the end of each refresh by tempservicelist; getView, getItem and getCount index
	 * it after hostlist.
	 */
	private ArrayList<Service> servicelist = new ArrayList<Service>();

	private LayoutInflater inflater = null;
	private SharedPreferences sharedPrefs = null;
	
	/**
	 * sharedPrefs is stored before refresh() runs because refresh reads the display_criteria
	 * preference from it, so the list is populated as soon as the adapter exists.
	 */
	public ListAdapterMain( LayoutInflater inflater, SharedPreferences sharedPrefs ){
		this.sharedPrefs = sharedPrefs;
		this.inflater = inflater;
		refresh();
	}

	@SuppressWarnings("unchecked")
	public void refresh(){
		
		// We must clear those arrays as it might contains elements from a previous call
		tempservicelist.clear();
		temphostlist.clear();

		// When UpdateService has no instances, the previous instancelist is kept, which starts out
		// empty.
		if( UpdateService.getInstances() != null ) instancelist = UpdateService.getInstances();

		ArrayList<Service> soft2Services = new ArrayList<Service>();
		ArrayList<Service> soft1Services = new ArrayList<Service>();
		ArrayList<Service> soft3Services = new ArrayList<Service>();
		ArrayList<Service> soft4Services = new ArrayList<Service>();

		ArrayList<Service> hard2Services = new ArrayList<Service>();
		ArrayList<Service> hard1Services = new ArrayList<Service>();
		ArrayList<Service> hard3Services = new ArrayList<Service>();
		ArrayList<Service> hard4Services = new ArrayList<Service>();

		ArrayList<Host>    hostUnNotifiable = new ArrayList<Host>();
		
		String sFilterCriteria = sharedPrefs.getString("display_criteria", "all");
		// "warning" or "critical" set a minimum status; any other value, including the default
		// "all", leaves -1.
		int filterCriteria = -1;
		if( sFilterCriteria.equals("warning")  ) filterCriteria = Constants.NATURAL_ORDER_ST_WARN;
		if( sFilterCriteria.equals("critical") ) filterCriteria = Constants.NATURAL_ORDER_ST_CRIT;

		for( Instance instance : instancelist ){
			
			// Iterates a clone of the instance's host list rather than the list itself.
			for( Host host : (ArrayList<Host>)instance.getHosts().clone() ){

				// A host in a problem state that is not filtered out is listed itself, without its services
				boolean hostIsListed = host.state != Host.ST_UP;
				// A host left unlisted here, whether up or skipped, falls through to its services
				// below; e.g. a down host that is acknowledged, with skiphostack set, is not
				// listed, and its services are then dropped by the skiphostack check unless they
				// triggered a notification.
				if( UpdateService.skiphostack           && host.ack           ) hostIsListed = false ;
				if( UpdateService.skiphostsched         && host.sched         ) hostIsListed = false ;
				if( UpdateService.skiphostnotifdisabled && host.notifdisabled ) hostIsListed = false ;

				if( hostIsListed ) {
					// With skipunreachable set, an unreachable host is dropped entirely unless it
					// triggered a notification; its services are not listed either.
					if( UpdateService.skipunreachable && host.state == Host.ST_UNREACHABLE && !host.triggeredNotif ) continue;

					if( host.triggeredNotif ) {
						temphostlist.add(host);
					}else{
						hostUnNotifiable.add(host);
					}
					continue;
				}

				for( Service service : host.getServices() ){

					// Services that triggered a notification bypass the skip options and the
					// display criteria filter. An OK or unrecognised status is dropped.
					if( service.triggeredNotif ) {
						switch( service.i_status ){
							case Constants.ST_WARN: hard1Services.add(service); break;
							case Constants.ST_CRIT: hard2Services.add(service); break;
							case Constants.ST_UNKN: hard3Services.add(service); break;
							case Constants.ST_PEND: hard4Services.add(service); break;
						}
						continue;
					}

					// The else-if chain stops at the first matching option; any match gives the
					// same result.
					boolean needToSkipService = false;

					// Checks for service should be skipped
					
					if( UpdateService.skipack              && service.ack          ) needToSkipService = true ;
					else if( UpdateService.skiphostack     && service.parent.ack   ) needToSkipService = true ;
					else if( UpdateService.skipsched       && service.sched        ) needToSkipService = true ;
					else if( UpdateService.skiphostsched   && service.parent.sched ) needToSkipService = true ;
					else if( UpdateService.skipnotifdisabled && service.notifdisabled) needToSkipService = true ;
					else if( UpdateService.skiphostnotifdisabled && service.parent.notifdisabled) needToSkipService = true ;
					else if( UpdateService.skipflapping    && service.isFlapping   ) needToSkipService = true ;
					else if( UpdateService.skiphostflapping && service.parent.isFlapping) needToSkipService = true ;
					
					if( needToSkipService ) continue;
					// With "warning" chosen, a service is kept only when its naturalOrderStatus is
					// at least Constants.NATURAL_ORDER_ST_WARN.
					if( service.naturalOrderStatus < filterCriteria ) continue;

					// A service whose status matches none of the four cases, such as OK, is not
					// listed.
					switch( service.i_status ){
						case Constants.ST_WARN: soft1Services.add(service); break;
						case Constants.ST_CRIT: soft2Services.add(service); break;
						case Constants.ST_UNKN: soft3Services.add(service); break;
						case Constants.ST_PEND: soft4Services.add(service); break;
					}

				}
			}
		}

		// Output order is notified services first, then the others; within each group critical
		// comes first, then warning, unknown and pending.
		tempservicelist.addAll(hard2Services);
		tempservicelist.addAll(hard1Services);
		tempservicelist.addAll(hard3Services);
		tempservicelist.addAll(hard4Services);
		tempservicelist.addAll(soft2Services);
		tempservicelist.addAll(soft1Services);
		tempservicelist.addAll(soft3Services);
		tempservicelist.addAll(soft4Services);

		// hosts with a notification were added to temphostlist directly, the others follow
		temphostlist.addAll(hostUnNotifiable);

		// reduce array size
		tempservicelist.trimToSize();
		temphostlist.trimToSize();

		// Both lists are assigned together once sorting is done; getCount and getView then index
		// them.
		hostlist = temphostlist;
		servicelist = tempservicelist;

		// An exception thrown while notifying observers is discarded, so refresh returns normally.
		try{ notifyDataSetChanged(); }catch(Exception e){}

	}


	/**
	 * Walks the sections in display order, subtracting each section's length from position; e.g.
	 * with 2 instances, position 3 is the Problems header and position 4 becomes 4-1-3=0, the
	 * first host, or the first service when hostlist is empty.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// a. Global info
		if( position == 0 || position == instancelist.size()+1 ){
			ViewHolder holder;
	
			// Header rows reuse a convertView only when its id is view_list_header; the other rows
			// rely on getItemViewType, so ListView hands them a recycled view of their own type.
			if( convertView != null && convertView.getId() == R.id.view_list_header ) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_header, null);
	            holder = new ViewHolder();
	            holder.firstLine = (TextView) convertView.findViewById(R.id.list_header_title);
	            convertView.setTag(holder);
			}
			
			if( position == 0 ){
				// A count of 1 means instancelist is empty, as getCount shows, so the only row
				// becomes a hint to configure an instance.
				if( getCount() == 1 )
					holder.firstLine.setText("\nNo Instance enabled or configured\nGo to settings to configure at least one.\n");
				else
					holder.firstLine.setText("Instances");
			} else {
				holder.firstLine.setText("Problems");
			}
			
			return convertView;
		}

		// adjust position
		position -= 1;
		
		// b. Instance
		if( position < instancelist.size() ){
			Instance instance = instancelist.get(position);

			ViewHolder holder;

			// No id check here: this position has type TYPE_INSTANCE, so a recycled view already
			// has the dual-line layout and a ViewHolder tag.
			if( convertView != null )			{
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.generic_dualline_row, null);
				holder = new ViewHolder();
				holder.firstLine  = (TextView) convertView.findViewById(R.id.firstLine);
				holder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
				convertView.setTag(holder);
			}
			holder.firstLine.setText( instance.instancename );

			// lastUpdateStatus chooses between the counters of the last good update and the error
			// of the last failed one.
			if( instance.lastUpdateStatus ){
				StringBuilder sb = new StringBuilder();
				sb.append("Last update: " + aNag.ISODateFormat.format(instance.lastOkDate));

				if( instance.isUpdating )
					sb.append(" (Refreshing...)\n");
				else
					sb.append("\n");

				// Counters are shown as total / ok / down / unreachable for hosts and total / ok /
				// critical / warning / unknown for services; zero values are left uncoloured.
				sb.append(
						String.format("Host: %s / %s / %s / %s%sService: %s / %s / %s / %s / %s",
								instance.fhHostTotal,
								formatIntIfNonZero(instance.fhHostUp,       "#008000"),
								formatIntIfNonZero(instance.hostCounter[Host.ST_DOWN], "#ff0000"),
								formatIntIfNonZero(instance.hostCounter[Host.ST_UNREACHABLE], "#d0d000"),
								sharedPrefs.getBoolean("singleLineHostService", false) ? ", " : "\n",
								instance.fhServiceTotal,
								formatIntIfNonZero(instance.fhServiceOk,       "#008000"),
								formatIntIfNonZero(instance.serviceCounter[Constants.ST_CRIT], "#ff0000"),
								formatIntIfNonZero(instance.serviceCounter[Constants.ST_WARN], "#d0d000"),
								formatIntIfNonZero(instance.serviceCounter[Constants.ST_UNKN], "#d48300")
								)
							);

				// Html.fromHtml treats newlines as whitespace, so they are turned into <br/> to
				// keep the line breaks.
				holder.secondLine.setText(
						Html.fromHtml( sb.toString().replace("\n", "<br/>") )
						);

				
			} else {
				// With neither a successful update nor a failure message, the row only shows
				// Refreshing....
				if( instance.lastFailedMessage != null ) {
					// The message is escaped so any markup in it is displayed as text instead of
					// being parsed by fromHtml.
					holder.secondLine.setText(
							Html.fromHtml( 
									String.format("<font color='red'>Error:</font> %s (%s)%s",
									Html.escapeHtml(instance.lastFailedMessage),
									aNag.ISODateFormat.format(instance.lastFailedDate),
									instance.isUpdating ? " (Refreshing...)" : ""
									)
							)
					);
				}else{
					holder.secondLine.setText( Html.fromHtml("Refreshing...") );					
				}
			}

			return convertView;
		}

		// Skips the instance rows and the Problems header; e.g. with 3 instances, adapter position
		// 6 is 5 after the first step and becomes 5-4=1 here, the second host.
		position -= instancelist.size() + 1; // instances and the header


		// c. Host
		if( position < hostlist.size() ){
			Host host = hostlist.get(position);

			ViewHolder holder;

			if( convertView != null )			{
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.generic_dualline_row, null);
				holder = new ViewHolder();
				holder.firstLine  = (TextView) convertView.findViewById(R.id.firstLine);
				holder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
				convertView.setTag(holder);
			}

			// Bold marks a host that triggered a notification and italics one that did not, the
			// same scheme colorizeServiceName uses for services.
			if( host.triggeredNotif ){
				holder.firstLine.setText(
						Html.fromHtml("<b>"+host.displayname+"</b>")
						);
			}else
				holder.firstLine.setText(
						Html.fromHtml("<i>"+host.displayname+"</i>")
						);

			String servicesBlurb;

			// A host with no services shows a fixed text; otherwise its counters read total / ok /
			// critical / warning / unknown, coloured when non-zero.
			if( host.totalServices==0 )
				servicesBlurb = " No service";
			else
				servicesBlurb = String.format("Services: %s / %s / %s / %s / %s", 
						host.totalServices, 
						formatIntIfNonZero(host.OK,                    "#008000"),
						formatIntIfNonZero(host.serviceCounter4Notif[Constants.ST_CRIT], "#ff0000"),
						formatIntIfNonZero(host.serviceCounter4Notif[Constants.ST_WARN], "#d0d000"),
						formatIntIfNonZero(host.serviceCounter4Notif[Constants.ST_UNKN], "#d48300")
						)
						.replace("\n", "<br/>")
				;

			holder.secondLine.setText(
					Html.fromHtml(
							String.format("on %s, %s%s<br/>%s", 
									host.parent.instancename,
									Host.STATES[host.state],
									host.extinfo(" (", ")", sharedPrefs.getBoolean("use_shortcode", false) ),
									servicesBlurb
							)
					)
			);

			return convertView;
		}

		// Subtracting the host count leaves the index into servicelist, as getItem computes it.
		position -= hostlist.size();

		// d. Service

		Service service = servicelist.get(position);

		ViewHolder holder;

		if( convertView != null )			{
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.generic_dualline_row, null);

			holder = new ViewHolder();

			holder.firstLine  = (TextView) convertView.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);

			convertView.setTag(holder);
		}

		holder.firstLine.setText( 
				Html.fromHtml(
						colorizeServiceName(service)
						)
		);
		
		// This line is plain text rather than HTML, so the \n before the message displays as a
		// line break.
		holder.secondLine.setText( 
				service.parent.parent.instancename + " > " 
				+ service.parent.displayname  
				+ service.extinfo(" (", ")", sharedPrefs.getBoolean("use_shortcode", false) ) + "\n"
				+ service.message );


		return convertView;
	}

	/**
	 * Caches a row's TextViews in its tag so a recycled row is filled without repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
		View     left;
		View     right;
	}
	
	/**
	 * Returns the number as plain text when zero and wrapped in a font colour tag otherwise; e.g.
	 * (3, "#ff0000") gives <font color='#ff0000'>3</font> and (0, any colour) gives 0.
	 */
	private String formatIntIfNonZero( Integer i, String color ){
		
		if( i==0 ) return Integer.toString(i);
		
		return String.format("<font color='%s'>%d</font>", color, i);
		
	}
	
	/**
	 * Same classification as getItemViewType, using the same position arithmetic.
	 */
	public int itemTypeAtPosition( int position ){
		
		
		if( position == 0 || position == instancelist.size()+1 ) return TYPE_SEPARATOR;
		
		position -= 1; // header
		
		if( position < instancelist.size() ) return TYPE_INSTANCE;
		
		position -= instancelist.size() + 1; // instances and the second header
		
		if( position < hostlist.size() ) return TYPE_HOST;

		return TYPE_SERVICE;
		
	}
	
	/**
	 * ListView uses this value to give getView only recycled rows of the same type, which lets
	 * getView cast their tags without checking.
	 */
	@Override
	public int getItemViewType(int position){
		
		if( position == 0 || position == instancelist.size()+1 ) return TYPE_SEPARATOR;

		position -= 1; // header

		if( position < instancelist.size() ) return TYPE_INSTANCE;
		
		position -= instancelist.size() + 1; // instances and the second header
		
		if( position < hostlist.size() ) return TYPE_HOST;

		return TYPE_SERVICE;
		
	}
	
	/**
	 * return true if the item at position has an long press action defined
	 * @param position position in the list
	 * @return true for hosts and services
	 */
	public boolean hasAction(int position){
		
		if( instancelist == null ) return false;
		// Hosts and services start after the first header, the instances and the Problems header;
		// e.g. with 3 instances they start at position 5.
		return position >= instancelist.size() + 2;

	}

	/**
	 * Returns null for both headers and otherwise the Instance, Host or Service, using the same
	 * offsets as getView.
	 */
	@Override
	public Object getItem(int position) {
		if( position == 0 ) return null;
		if( position == instancelist.size() + 1 ) return null;
		
		position -= 1;
		
		if( position < instancelist.size() ) return instancelist.get(position);

		position -= instancelist.size() + 1;

		if( position < hostlist.size() ) return hostlist.get(position);

		return servicelist.get(position - hostlist.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 3.
		return 4; // separator + 3 types (instance/host/service)
	}

	@Override
	public int getCount() {
		// only a header without instances, otherwise 2 headers + instances + hosts + services
		if( instancelist == null || instancelist.size()==0 ) return 1;
		// e.g. 2 instances, 1 host and 3 services give 2+2+1+3 = 8 rows.
		return 2 + instancelist.size() + hostlist.size() + servicelist.size();
	}


	/**
	 * Builds the HTML name for a service row: a negative status gives the bare name, otherwise the
	 * name is coloured with Constants.COLS[i_status], bold when it triggered a notification and
	 * italic when not.
	 */
	static public String colorizeServiceName(Service service){
		if( service.i_status > -1 ) {
			if( service.triggeredNotif )
				return String.format("<font color='%s'><b>%s</b></font>", 
						Constants.COLS[service.i_status],
						service.servicename
						);
			return String.format("<font color='%s'><i>%s</i></font>",
					Constants.COLS[service.i_status],
					service.servicename 
					);
		}
		return service.servicename;
	}

}
