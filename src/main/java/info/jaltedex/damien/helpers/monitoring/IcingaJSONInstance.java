/*
 * Reads Icinga CGI JSON output into the host, service, downtime and comment data kept by the
 * Instance superclass. ParseServiceResponse rebuilds temphosts and the status counters from the
 * service list. ConsolidateWithHostResponse then fills in host state on those hosts and adds hosts
 * that had no services, so it has to follow ParseServiceResponse, which replaces temphosts.
 * fetchDownTimes and fetchComments each fetch one extinfo.cgi page and replace their list whole,
 * or with null on failure. JSON4PNP4Nagios is shared by both status parsers and stores the first
 * PNP base URL it sees in PNPBaseUrl.
 */
package info.jaltedex.damien.helpers.monitoring;

import info.jaltedex.damien.android.aNag.Consts;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.android.misc.StringTools;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IcingaJSONInstance extends Instance {
	
	/**
	 * Sets usejson so the extinfo URLs below carry the jsonoutput parameter, and tags the instance
	 * type for the rest of the program.
	 */
	protected IcingaJSONInstance(String id){
		super(id);
		usejson = true;
		type = Consts.InstanceType.ICINGA_1_6_JSON;
	}
	
	@Override
	protected void fetchDownTimes() {
		ArrayList<Downtime> temp = new ArrayList<Downtime>();
		// The timestamp and the error are cleared before the request, so downtimesLastUpdate stays
		// null during the fetch and after any exception not caught below.
		downtimesLastUpdate = null;
		lastDowntimeProblem = null;
		try {
			String url = String.format("%sextinfo.cgi?type=6%s",cgiurl,(usejson)?"&jsonoutput":"");
			HttpGet cgii = new HttpGet(url);
			// The retry sleep is multiplied by 1000 before it is passed to HttpFetch, next to the
			// retry count.
			String response = HttpFetch(fillHttpRequestBase(cgii), httpRetryCount,  httpRetrySleep*1000);
			
			JSONObject result = new JSONObject(response);
			// Two layouts are read: one combined downtimes array, or separate host and service
			// arrays that are only read when both keys exist; with neither, the list stays empty
			// rather than null.
			if(result.getJSONObject("extinfo").has("downtimes")) {
				JSONArray downtimes = result.getJSONObject("extinfo").getJSONArray("downtimes");
				int count = downtimes.length();
				for(int i=0; i<count; i++) {
					if(i==0) {
						// the first entry is skipped if it can't be parsed
						try{
							temp.add(Downtime.fromJSONObject(downtimes.getJSONObject(i)));
						}catch(JSONException e2) {
						}
					}else{
						// After the first entry a parse error is not caught here, so it fails the
						// whole fetch through the outer JSONException handler.
						temp.add(Downtime.fromJSONObject(downtimes.getJSONObject(i)));
					}
				}
			}else if(result.getJSONObject("extinfo").has("host_downtimes") && result.getJSONObject("extinfo").has("service_downtimes")){
				JSONArray downtimes = result.getJSONObject("extinfo").getJSONArray("host_downtimes");
				int count = downtimes.length();
				for(int i=0; i<count; i++) {
					temp.add(Downtime.fromJSONObject(downtimes.getJSONObject(i)));
				}
				downtimes = result.getJSONObject("extinfo").getJSONArray("service_downtimes");
				count = downtimes.length();
				for(int i=0; i<count; i++){
					temp.add(Downtime.fromJSONObject(downtimes.getJSONObject(i)));
				}
			}
			temp.trimToSize();
		} catch (ClientProtocolException e) {
			// Every handler records the exception and nulls the list, so callers see null
			// downtimes with lastDowntimeProblem set rather than a partial list.
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (IOException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (JSONException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		} catch (CertificateException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			temp = null;
		}
		
		// The timestamp is set after success and after a handled failure alike; only the null list
		// tells the two apart.
		downtimes = temp;
		downtimesLastUpdate = new Date();
	}

	@Override
	protected void fetchComments() {
		// Mirrors fetchDownTimes, using extinfo type 3 and the comments, host_comments and
		// service_comments keys, and writing comments, commentLastUpdate and lastCommentProblem.
		ArrayList<Comment> temp = new ArrayList<Comment>();
		commentLastUpdate = null;
		lastCommentProblem = null;
		try {
			String url = String.format("%sextinfo.cgi?type=3%s",cgiurl,(usejson)?"&jsonoutput":"");
			HttpGet cgii = new HttpGet(url);
			String response = HttpFetch(fillHttpRequestBase(cgii), httpRetryCount,  httpRetrySleep*1000);
			
			JSONObject result = new JSONObject(response);
			if(result.getJSONObject("extinfo").has("comments")) {
				JSONArray comments = result.getJSONObject("extinfo").getJSONArray("comments");
				int count = comments.length();
				for(int i=0; i<count; i++) {
					if(i==0) {
						// the first entry is skipped if it can't be parsed
						try{
							temp.add(Comment.fromJSONObject(comments.getJSONObject(i)));
						}catch(JSONException e2) {
						}
					}else{
						temp.add(Comment.fromJSONObject(comments.getJSONObject(i)));
					}
				}
			}else if(result.getJSONObject("extinfo").has("host_comments") && result.getJSONObject("extinfo").has("service_comments")){
				JSONArray comments = result.getJSONObject("extinfo").getJSONArray("host_comments");
				int count = comments.length();
				for(int i=0; i<count; i++) {
					temp.add(Comment.fromJSONObject(comments.getJSONObject(i)));
				}
				comments = result.getJSONObject("extinfo").getJSONArray("service_comments");
				count = comments.length();
				for(int i=0; i<count; i++){
					temp.add(Comment.fromJSONObject(comments.getJSONObject(i)));
				}
			}
			temp.trimToSize();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (IOException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (JSONException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		} catch (CertificateException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			temp = null;
		}
		
		comments = temp;
		commentLastUpdate = new Date();
	}

	@Override
	protected boolean ParseServiceResponse(String CGIresponse) {
		// Counters and temphosts are reset first, so each call starts from zero even when it later
		// returns false.
		fhHostTotal = 0;
		fhHostPending = 0;
		fhHostUnreachable = 0;
		fhHostDown = 0;
		fhHostUp = 0;
		
		fhServiceTotal = 0;
		fhServicePending = 0;
		fhServiceCritical = 0;
		fhServiceUnknown = 0;
		fhServiceWarning = 0;
		fhServiceOk = 0;
		temphosts = new ArrayList<Host>();
		try {
			JSONObject result = new JSONObject(CGIresponse);
			if(result.has("icinga_status")){
				JSONObject icinga_status = result.getJSONObject("icinga_status");
				// optInt gives 0 for a missing key; with an interval of 60, an age of 121 fails
				// the refresh while 120 passes, and a status block lacking both keys passes.
				if(icinga_status.optInt("status_data_age") > icinga_status.optInt("status_update_interval")*2){
					// status file is ~ 2 cycles old
					lastFailedDate = new Date();
					lastFailedException = new Exception("Monitoring software seems down");
					lastFailedMessage = String.format("Error: Monitoring software seems down (status file is %d sec. old)",icinga_status.optInt("status_data_age"));
					lastUpdateStatus = false;
					return false;
				}
			}
			// From here on, a missing key such as cgi_json_version or status.service_status throws
			// JSONException and ends in the failure branch below.
			this.runningSoftware=Constants.Software.ICINGA;
			this.runningSoftwareVersion = result.getString("cgi_json_version");
			SplitSoftwareVersion();
			JSONArray services = result.getJSONObject("status").getJSONArray("service_status");
			int count = services.length();
			Host host = null;
			String lasthost = "";
			// exposeStateType depends only on whether the first service entry has a state_type
			// key.
			exposeStateType = false;
			for(int i=0; i<count; i++){
				JSONObject monitorObject = services.getJSONObject(i);
				if(i==0 && monitorObject.has("state_type")) exposeStateType = true;
				String tempHostname = monitorObject.getString((monitorObject.has("host"))?"host":"host_name");
				// A new Host is started only when the host name differs from the previous entry,
				// so services must arrive grouped by host; a host name seen again later gets a
				// second Host object.
				if(!tempHostname.equals(lasthost)){
					host = new Host(tempHostname);
					host.parent = this;
					// A host matched by the filters is still built and still receives its
					// services, but it is left out of temphosts.
					if(!UpdateService.filters.matchHost(host)) temphosts.add(host);
					lasthost = tempHostname;
				}
				Service svc = new Service(monitorObject.getString((monitorObject.has("service"))?"service":"service_display_name"));
				svc.service_description = monitorObject.optString("service_description",null);
				svc.message = monitorObject.getString("status_information");
				// Only the name, description and message are filled before this check because the
				// service and message filters read them; a filtered service is never added and its
				// other fields are not parsed.
				if(UpdateService.filters.matchService(svc) || UpdateService.filters.matchMessage(svc)) continue;
				host.AddService(svc);
				
				svc.ack = monitorObject.getBoolean("has_been_acknowledged");
				svc.sched = monitorObject.getBoolean("in_scheduled_downtime");
				svc.notifdisabled = !monitorObject.getBoolean("notifications_enabled");
				svc.isFlapping = monitorObject.getBoolean("is_flapping");
				svc.status = monitorObject.getString("status");
				svc.lastcheck = monitorObject.getString("last_check");
				svc.duration = monitorObject.getString("duration");
				svc.durationInSec = durationStringToSec(svc.duration);
				svc.attempts = monitorObject.getString("attempts");
				svc.hasPNP = JSON4PNP4Nagios(monitorObject);
				// Only HARD and SOFT are mapped; a missing or different state_type leaves
				// svc.state_type as it was.
				if(monitorObject.has("state_type")) {
					String stateType = monitorObject.optString("state_type");
					if("HARD".equals(stateType)){
						svc.state_type = Constants.StateType.HARD_STATE;
					}else if("SOFT".equals(stateType)){
						svc.state_type = Constants.StateType.SOFT_STATE;
					}
				}
				svc.updateCounters();
				parseAttempts(svc);
			}
			temphosts.trimToSize();
			lastOkDate = new Date();
			lastUpdateStatus = true;
			// The TAC fetch runs only after a successful parse and only when fhHeaderFound is
			// false.
			if(!fhHeaderFound) FetchExtractInfoFromTAC();
		} catch (JSONException e) {
			// A JSON failure keeps the hosts already added to temphosts but reports false, with
			// the exception's class and message as lastFailedMessage.
			e.printStackTrace();
			lastFailedDate = new Date();
			lastFailedException = e;
			lastFailedMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
			lastUpdateStatus = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true when action_url points at a pnp or pnp4nagios index.php page. For the first
	 * such URL seen while PNPBaseUrl equals the empty string, it derives PNPBaseUrl from that URL
	 * without its query string, so later PNP URLs never change it. For example,
	 * "/pnp4nagios/index.php?host=a" is first cut to "/pnp4nagios/index.php".
	 */
	private Boolean JSON4PNP4Nagios(JSONObject service){
		Boolean temp = false;
        if (service.has("action_url")) {
        	String url = service.optString("action_url", "");
        	if (url.contains("pnp/index.php") || url.contains("pnp4nagios/index.php")) {
        		temp = true;
	            if ("".equals(PNPBaseUrl)) {
	            	if (url.contains("?")) {
	            		url = new String(url.substring(0, url.indexOf("?")));
	            	}
	               	// A root-relative path is joined to cgiurl cut at the '/' that
	               	// StringTools.nthOccurrence locates for 2, an http URL is used as it stands,
	               	// and anything else is appended to cgiurl.
	               	if (url.startsWith("/")) {
	               		this.PNPBaseUrl = this.cgiurl.substring(0, StringTools.nthOccurrence(this.cgiurl, '/', 2)) + url;
	              	} else if (url.startsWith("http")) {
	                   this.PNPBaseUrl = url;
	               	} else {
	             		this.PNPBaseUrl = this.cgiurl + url;
	               	}
	            }
        	}
        }        
        return temp;
	}

	/**
	 * Each host entry updates the Host in temphosts that getTempHostByName returns, or creates one
	 * when it returns null; only created hosts are appended.
	 */
	@Override
	protected void ConsolidateWithHostResponse(String CGIresponse) {
		try {
			JSONObject result = new JSONObject(CGIresponse);
			JSONArray hosts = result.getJSONObject("status").getJSONArray("host_status");
			int count = hosts.length();
			boolean hostAdded = false;
			for(int i=0; i<count; i++){
				JSONObject hostObject = hosts.getJSONObject(i);
				String tempHostname = hostObject.getString((hostObject.has("host"))?"host":"host_name");
				Host host = getTempHostByName(tempHostname);
				boolean add = false;
				if(host==null) {
					host = new Host(tempHostname);
					add = true;
				}
				String state = hostObject.getString("status");
				host.ack = hostObject.getBoolean("has_been_acknowledged");
				host.sched = hostObject.getBoolean("in_scheduled_downtime");
				host.notifdisabled = !hostObject.getBoolean("notifications_enabled");
				host.isFlapping = hostObject.getBoolean("is_flapping");
				host.lastCheck = hostObject.getString("last_check");
				host.duration = hostObject.getString("duration");
				host.durationInSec = durationStringToSec(host.duration);
				host.statusInfo = hostObject.getString("status_information");
				host.hasPNP = JSON4PNP4Nagios(hostObject);
				String stateType = hostObject.optString("state_type","");

				// Any other status text leaves host.state unchanged; the escaped string is handled
				// the same as UNREACHABLE.
				if(state.equals("DOWN")){
					host.state = Host.ST_DOWN;
				}else if(state.equals("UNREACHABLE") || state.equals("INACESS\u00cdVEL")){
					host.state = Host.ST_UNREACHABLE;
				}else if(state.equals("UP")){
					host.state = Host.ST_UP;
				}
				// Both skips happen after the fields are written, so a host already in temphosts
				// is updated and stays there; only a newly created host is kept out.
				if(UpdateService.filters.matchHost(host)) continue; // skip hosts matching filters
				if(onlyHard && ! stateType.equals("HARD")) continue;
				if("HARD".equals(stateType)){
					host.state_type = Constants.StateType.HARD_STATE;
				}else if("SOFT".equals(stateType)){
					host.state_type = Constants.StateType.SOFT_STATE;
				}
				if(add) {
					temphosts.add(host);
					host.parent = this;
					hostAdded = true;
				}
			}
			// Sorting runs only when a host was appended; otherwise temphosts keeps the order of
			// the service response.
			if(hostAdded) {
				Collections.sort(temphosts);
				temphosts.trimToSize();
			}
		} catch (Exception e) {
				// Any exception is only printed: hosts handled before it keep their changes, and
				// no failure status is recorded.
				e.printStackTrace();
		}
	}
	
}
