/*
 * Talks to the Icinga 2 REST API to load services, hosts, downtimes and comments, and to send
 * commands back. Status queries are GETs to v1/objects/...; each response body is streamed through
 * an Icinga2APIResponseHandler, which runs one pre-parse, per-entry parse and post-parse trio
 * chosen by its QueryType, and returns an empty string. The service pre-parse first runs a
 * complete downtime fetch, so curactdt holds the running downtimes before any service or host is
 * marked as scheduled. The host pass updates or extends the temphosts list, so that list must
 * exist before a host response is parsed, and then recomputes the totals. Commands post a JSON
 * body to v1/actions/... or v1/objects/..., and interpretCmdSubmitionResponse condenses the
 * per-object result codes into one success or failure message.
 */
package info.jaltedex.damien.helpers.monitoring;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import info.jaltedex.damien.android.aNag.Consts;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import net.iharder.Base64;
import info.jaltedex.damien.android.misc.JSONTools;
import info.jaltedex.damien.android.misc.StringTools;
import info.jaltedex.damien.helpers.http.CompressedResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance for an Icinga 2 API endpoint; all requests go through fillHttpRequestBase, so each
 * carries JSON Accept, optional gzip and, when credentials are set, Basic authentication.
 */
public class Icinga2APIInstance extends Instance {

	/* Fields required while downloading files */
	/**
	 * arraylist that temporarily stores downtime descriptions before they are
	 * moved into {@link #downtimes}.
	 */
	private ArrayList<Downtime> dttemplist = null;
	/**
	 * Downtimes running at the time of the last downtime parse, keyed by createKey(host, service).
	 * Host-level downtimes use an empty service part; parseService and parseHost look keys up here
	 * to set the sched flag.
	 */
	private HashMap<String,Downtime> curactdt = new HashMap<String,Downtime>();
	/**
	 * Sent as the "attrs" array of the downtime query, so the server returns only these attributes
	 * for each downtime entry.
	 */
	private String[] downtimeAttributes = {"legacy_id", "__name", "host_name", "service_name", "entry_time", "author",
			"comment", "start_time", "end_time", "fixed", "duration", "triggered_by"};
	/**
	 * arraylist that temporarily stores comments before they are moved into
	 * {@link #comments}.
	 */
	private ArrayList<Comment> commtemplist = null; // temp. storage for parsed
													// comments

	protected Icinga2APIInstance(String newname) {
		super(newname);
		usejson = true;
		// The type and the usejson flag identify this instance as the JSON-based Icinga 2 API
		// variant to the shared Instance code.
		type = Consts.InstanceType.ICINGA2API;
		enableQuickAuth = true; // Forcing use of quick auth always on
	}

	/**
	 * Tells a response handler which parsing trio to run; each handler instance is bound to
	 * exactly one QueryType for its whole life.
	 */
	private enum QueryType {
		services(0), hosts(1), downtimes(2), comments(3);
		private int type;

		private QueryType(final int aType) {
			type = aType;
		}

		public int getValue() {
			return type;
		}
	}

	/**
	 * Prepare everything that must be in place before parsing the downtimes results
	 */
	private void preParseDowntime() {
		// A new list is created rather than cleared, because postParseDowntime hands the previous
		// list over to downtimes. Clearing curactdt ensures that downtimes that have ended no
		// longer mark anything as scheduled, and nulling the timestamp means an aborted parse
		// leaves no update time.
		dttemplist = new ArrayList<Downtime>();
		curactdt.clear();
		downtimesLastUpdate = null;
		lastDowntimeProblem = null;
	}

	/**
	 * The NUL separator keeps ("ab", "c") apart from ("a", "bc"), and a null service becomes "",
	 * so createKey("web1", null) gives "web1\0", the same key as a host-only downtime with no
	 * service name.
	 */
	private String createKey(String host, String service) {
		return host + '\0' + (service == null ? "" : service);
	}

	/**
	 * Takes a single json element and adds the corresponding Downtime to the
	 * {@link #dttemplist} list.
	 */
	private void parseDowntime(JSONObject o) {
		// Both bounds are strict and in milliseconds: a downtime from 1000 to 5000 is active at
		// 3000 but not at exactly 5000.
		long nowTSms = System.currentTimeMillis();
		try {
			// Every result entry wraps its fields in an "attrs" object. A JSONException here is
			// logged and only that entry is skipped; the rest of the array is still parsed.
			o = o.getJSONObject("attrs");
			Downtime dt = Downtime.fromIcinga2APIJSONObject(o);
			dttemplist.add(dt);
			if (dt.start_tsms < nowTSms && dt.end_tsms > nowTSms) {
				curactdt.put(createKey(dt.host, dt.service), dt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once every entry has been parsed, save it in the requierd data structure
	 */
	private void postParseDowntime() {
		// The new list replaces downtimes only after the whole array has been read. If parsing
		// aborts part way, the previous downtime list stays in place.
		downtimes = dttemplist;
		dttemplist = null;
		downtimesLastUpdate = new Date();
	}

	@Override
	public void postUpdate() {
		downtimesLastUpdate = new Date();
	}

	@Override
	protected void fetchDownTimes() {
		// The plain override fetches every downtime, not just the running ones; running ones are
		// still picked out by parseDowntime.
		fetchDownTimes(false);
	}

	/**
	 * Sends a POST whose JSON body carries the attrs and an optional filter, and parses the reply
	 * synchronously with a downtimes handler. Every failure records the exception in
	 * lastDowntimeProblem and drops the half-filled temporary list, leaving downtimes unchanged.
	 */
	protected void fetchDownTimes(boolean onlyActive) {
		try {

			// cgiurl is prefixed directly, so it needs a trailing '/' for the path to end in
			// /v1/objects/downtimes.
			String reqURL = String.format("%sv1/objects/downtimes", cgiurl);

			HttpPost httppost = new HttpPost(reqURL);

			JSONObject payload = new JSONObject();
			JSONArray attrs = new JSONArray();
			for (String a : downtimeAttributes) {
				attrs.put(a);
			}
			payload.put("attrs", attrs);

			// The method override lets this POST be treated as a GET query, so attrs and filter
			// can travel in the body instead of the URL.
			httppost.setHeader("X-HTTP-Method-Override", "GET");

			if (onlyActive) {
				// Epoch seconds, the unit used by the downtime start_time and end_time fields. The
				// filter keeps only downtimes whose end is after now and whose start is before
				// now.
				long now = System.currentTimeMillis() / 1000;
				String filter = String.format("downtime.end_time > %d && downtime.start_time < %d", now, now);
				payload.put("filter", filter);
			}

			String payloadstr = payload.toString();
			StringEntity jsonpayload = new StringEntity(payloadstr);
			httppost.setEntity(jsonpayload);

			HttpRequestBase req = fillHttpRequestBase(httppost);
			// httpRetrySleep is scaled by 1000 before being passed as the sleep between retries.
			HttpFetch(req, httpRetryCount, httpRetrySleep * 1000, new Icinga2APIResponseHandler(QueryType.downtimes));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (IOException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (CertificateException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		} catch (JSONException e) {
			e.printStackTrace();
			lastDowntimeProblem = e;
			dttemplist = null;
		}
	}

	/**
	 * Prepare everything that must be in place before parsing the comments results
	 */
	private void preParseComment() {
		// Works like preParseDowntime: a fresh list, no timestamp until postParseComment runs, and
		// the previous error cleared.
		commtemplist = new ArrayList<Comment>();
		commentLastUpdate = null;
		lastCommentProblem = null;
	}

	/**
	 * Takes a single json element and adds the corresponding Comment to the
	 * {@link #commtemplist} list.
	 */
	private void parseComment(JSONObject o) {
		try {
			// As with downtimes, one malformed entry is logged and skipped without stopping the
			// loop.
			o = o.getJSONObject("attrs");
			Comment comment = Comment.fromIcinga2APIJSONObject(o);
			commtemplist.add(comment);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once every entry has been parsed, save them in the requierd data structure
	 */
	private void postParseComment() {
		// comments is replaced only after the full array was read, so a failed parse keeps the
		// previous comments.
		comments = commtemplist;
		commtemplist = null;
		commentLastUpdate = new Date();			
	}

	@Override
	protected void fetchComments() {
		String reqURL = "";

		try {

			// A plain GET with no attrs or filter, so every comment is returned with all of its
			// attributes.
			reqURL = String.format("%sv1/objects/comments", cgiurl);

			HttpRequestBase req = fillHttpRequestBase(new HttpGet(reqURL));
			// On failure, lastCommentProblem records the exception in the same way fetchDownTimes
			// does for downtimes.
			HttpFetch(req, httpRetryCount, httpRetrySleep * 1000, new Icinga2APIResponseHandler(QueryType.comments));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		} catch (IOException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		} catch (CertificateException e) {
			e.printStackTrace();
			lastCommentProblem = e;
			commtemplist = null;
		}
	}

	/**
	 * Builds the Icinga filter expression from the user's settings and ANDs the parts together.
	 * For servicegroupParameter "&servicegroup=db&servicegroup=web", the split gives "", "db" and
	 * "web"; the empty part is skipped, producing ("db" in service.groups||"web" in
	 * service.groups).
	 */
	@Override
	protected HttpRequestBase getServiceRequest() {
		
		List<String> filters = new ArrayList<String>();
		// State 0 is OK, so this keeps only services in a non-OK state.
		if (onlyFaulty)
			filters.add("service.state!=0");
		// we can suppose servicegroupParameter and hostgroupParameter only have the selected servicegroups in it
		// so we can split with &{service/host}group=
		if (!"".equals(servicegroupParameter)) {
			// The group names are embedded in double quotes as written; each group becomes one
			// OR-ed membership test.
			List<String> sgs = new ArrayList<String>();
			for (String sg : servicegroupParameter.split("&servicegroup=")) {
				if (!"".equals(sg))
					sgs.add("\"" + sg + "\" in service.groups");
			}
			filters.add("(" + StringUtils.join(sgs.toArray(), "||") + ")");
		}

		if (!"".equals(hostgroupParameter)) {
			List<String> hgs = new ArrayList<String>();
			for (String hg : hostgroupParameter.split("&hostgroup=")) {
				if (!"".equals(hg))
					hgs.add("\"" + hg + "\" in host.groups");
			}
			filters.add("(" + StringUtils.join(hgs.toArray(), "||") + ")");
		}

		String filter = "";
		if (filters.size() > 0) {
			// URLEncoder turns spaces into '+', which is then rewritten as %20 so the expression
			// reaches the server with real spaces.
			filter = "&filter=" + URLEncoder.encode(
					StringUtils.join(filters.toArray(), "&&")).replace("+", "%20");
		}
		// The joins bring the host's display name and groups into each service entry; parseService
		// reads joins.host.display_name from this.
		String reqURL = String.format(
				"%sv1/objects/services?%s%s",
				cgiurl,
				"joins=host.display_name&joins=host.groups&"
						+ "attrs=host_name&attrs=display_name&attrs=last_check_result&"
						+ "attrs=acknowledgement&attrs=enable_notifications&attrs=flapping&"
						+ "attrs=state&attrs=last_state_change&attrs=last_check&attrs=check_attempt&attrs=max_check_attempts" +
						"&attrs=state_type&attrs=action_url&",
						filter);
		// fillHttpRequestBase adds authentication and the Accept and encoding headers before the
		// handler is attached elsewhere.
		return fillHttpRequestBase(new HttpGet(reqURL));
	}

	@Override
	protected HttpRequestBase getHostRequest() {

		// Same construction as getServiceRequest but limited to host state and host groups; a host
		// state of 0 means UP.
		List<String> filters = new ArrayList<String>();
		if (onlyFaulty)
			filters.add("host.state!=0");
		if (!"".equals(hostgroupParameter)) {
			List<String> hgs = new ArrayList<String>();
			for (String hg : hostgroupParameter.split("&hostgroup=")) {
				if (!"".equals(hg))
					hgs.add("\"" + hg + "\" in host.groups");
			}
			filters.add("(" + StringUtils.join(hgs.toArray(), "||") + ")");
		}

		String filter = "";
		if (filters.size() > 0) {
			filter = "&filter=" + URLEncoder.encode(
					StringUtils.join(filters.toArray(), "&&")).replace("+", "%20");
		}
		// The requested attrs match those parseHost reads, including name, state and state_type.
		String reqURL = String.format(
				"%sv1/objects/hosts?%s%s",
				cgiurl,
				"attrs=name&attrs=display_name&attrs=last_check_result&"
						+ "attrs=acknowledgement&attrs=enable_notifications&attrs=flapping&attrs=state&"
						+ "attrs=last_state_change&attrs=last_check&attrs=check_attempt"
						+ "&attrs=max_check_attempts&attrs=state_type&attrs=action_url&",
						filter);
		return fillHttpRequestBase(new HttpGet(reqURL));
	}

	@Override
	protected CompressedResponseHandler getServiceResponseHandler() {
		// Handlers are created per request, so no parsing state is kept in the handler between
		// fetches.
		return new Icinga2APIResponseHandler(QueryType.services);
	}

	@Override
	public CompressedResponseHandler getHostResponseHandler() {
		return new Icinga2APIResponseHandler(QueryType.hosts);
	}

	/**
	 * Overrides both body decoders so the entity is parsed as a stream straight into instance
	 * fields instead of being built into a string. Both decoders return "", so the data is read
	 * from the fields afterwards, not from the return value.
	 */
	class Icinga2APIResponseHandler extends CompressedResponseHandler {
		public final String TAG = Icinga2APIResponseHandler.class.getName();
		private QueryType mQueryType;

		public Icinga2APIResponseHandler(QueryType aQueryType) {
			mQueryType = aQueryType;
		}

		@Override
		protected String textEntityToString(HttpEntity entity)
				throws ParseException, IOException, IllegalStateException {
			try {
				// JSONException cannot pass through this signature, so it is wrapped in an
				// IllegalStateException that keeps the cause.
				parseInputStream(entity.getContent());
				return "";
			} catch (JSONException e) {
				throw new IllegalStateException("Error in json parsing: "
						+ e.getMessage(), e);
			}
		}

		@Override
		protected String gzipEntityToString(HttpEntity entity)
				throws IllegalStateException, IOException {
			InputStream gzipStream = entity.getContent();
			// The body is decompressed on the fly and fed to the same streaming parser as the
			// plain-text path.
			GZIPInputStream zis = new GZIPInputStream(gzipStream);

			try {
				parseInputStream(zis);
			} catch (JSONException e) {
				throw new IllegalStateException("Error in json parsing: "
						+ e.getMessage(), e);
			} finally {
				// Closes the underlying entity stream once parsing is done, or has failed.
				if (gzipStream != null)
					gzipStream.close();
			}

			return "";
		}

		/**
		 * Runs pre-parse, then each entry, then post-parse for mQueryType. Any exception in
		 * between skips post-parse, so the previous published lists stay in place and the
		 * last-update timestamps stay null.
		 */
		private void parseInputStream(InputStream is) throws JsonParseException, IOException, JSONException {
			if (QueryType.services.equals(mQueryType)) {
				preParseService();
			} else if (QueryType.hosts.equals(mQueryType)) {
				preParseHost();
			} else if (QueryType.downtimes.equals(mQueryType)) {
				preParseDowntime();
			} else if (QueryType.comments.equals(mQueryType)) {
				preParseComment();
			}
			JsonFactory jf = new JsonFactory();
			JsonParser jp = jf.createParser(is);

			// skip to results
			for (JsonToken t : new JsonToken[] {JsonToken.START_OBJECT, JsonToken.FIELD_NAME, JsonToken.START_ARRAY}) {
				// The body must start exactly as {"results":[ . For example,
				// {"results":[{...},{...}]} yields START_OBJECT, FIELD_NAME "results",
				// START_ARRAY; any other first key or layout raises an IOException.
				if (jp.nextToken() != t)
					throw new IOException(String.format("%s expected, got %s instead", t, jp.getCurrentToken()));
				if (t == JsonToken.FIELD_NAME && !"results".equals(jp.getText()))
					throw new IOException(String.format("Excpected key: results, got: %s", jp.getCurrentName()));
			}
			int count = 0;
			// Each loop starts with the parser on an entry's START_OBJECT, which
			// JSONTools.deserializeJSONObject turns into one JSONObject. Only that entry is handed
			// to the parse method for mQueryType.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				JSONObject jo = JSONTools.deserializeJSONObject(jp);
				if (QueryType.services.equals(mQueryType)) {
					parseService(jo);
				} else if (QueryType.hosts.equals(mQueryType)) {
					parseHost(jo);
				}  else if (QueryType.downtimes.equals(mQueryType)) {
					parseDowntime(jo);
				}  else if (QueryType.comments.equals(mQueryType)) {
					parseComment(jo);
				}
				count++;
				// In debug builds, logs progress once every 1000 entries, so a response with 2500
				// entries logs at 1000 and 2000.
				if (count % 1000 == 0 && aNag.DEBUG) {
					Log.d(TAG, String.format("parsed %s entries", count));
				}
			}

			if (QueryType.services.equals(mQueryType)) {
				postParseService();
			} else if (QueryType.hosts.equals(mQueryType)) {
				postParseHost();
			} else if (QueryType.downtimes.equals(mQueryType)) {
				postParseDowntime();
			} else if (QueryType.comments.equals(mQueryType)) {
				postParseComment();
			}

		}
	}

	/**
	 * Maps host_name to Host during a service pass so that each host is created once. It exists
	 * from preParseService until postParseService sets it back to null.
	 */
	HashMap<String, Host> hostCache = null;

	private void preParseService() {
		// Every downtime is fetched first, synchronously: it is the instance's downtime list, and
		// the running ones fill curactdt before any service or host is checked for a scheduled
		// downtime.
		fetchDownTimes(false);
		// Each service pass rebuilds the host list from scratch; hosts only exist here if at least
		// one service entry names them.
		temphosts = new ArrayList<Host>();
		hostCache = new HashMap<String, Host>();
	}

	/**
	 * Creates each host lazily from its services. A JSONException from a required field such as
	 * host_name, state or check_attempt propagates and aborts the whole response, unlike the
	 * per-entry catch in parseDowntime.
	 */
	private void parseService(JSONObject o) throws JSONException {
		JSONObject entry = o;
		o = o.getJSONObject("attrs");
		String host_name = o.getString("host_name");
		// host display name is given in joins.host.display_name
		String host_display_name;
		// If the joins are missing or incomplete, the host is shown with its host_name instead of
		// a display name.
		try {
			JSONObject j = entry.getJSONObject("joins");
			j = j.getJSONObject("host");
			host_display_name = j.getString("display_name");
		} catch (Exception e) {
			Log.i(TAG, "no host display name in joins");
			host_display_name = host_name;
		}

		Host host;
		// A host matched by the user's host filter stays out of temphosts but is still cached, so
		// its later services attach to a host that is never listed.
		if (!hostCache.containsKey(host_name)) {
			host = new Host(host_name, host_name, host_display_name);
			host.parent = this;
			if (!UpdateService.filters.matchHost(host))
				temphosts.add(host);
			if (curactdt.containsKey(createKey(host_name, null)))
				host.sched = true;
			hostCache.put(host_name, host);
		} else
			host = hostCache.get(host_name);
		
		Service s = new Service(o.getString("display_name"));
		// The object name has the form "host!service", so "web1!http" gives "http". A name without
		// '!' throws, is caught, and leaves system_name as set by the constructor.
		try {
			// object name is "host!service"
			s.system_name = entry.getString("name").split("!")[1];
		} catch (Exception e) { }

		JSONObject lastcheckresult = null;
		// last_check_result is JSON null for services that have never been checked; the null is
		// kept as the pending marker used below.
		if (!o.isNull("last_check_result"))
			lastcheckresult = o.getJSONObject("last_check_result");

		s.service_description = o.optString("description", null);
		s.message = lastcheckresult == null ? "pending" : lastcheckresult
				.getString("output");

		// onlyHard is applied only when state_type is present; entries without it pass that test.
		boolean filtered = false;
		if (o.has("state_type")) {
			s.state_type = (byte) o.getInt("state_type");
			filtered = true;
		}
		
		// A service is dropped when its name or its message matches a user filter, or when
		// onlyHard is set and its state is not HARD. Dropped services are never attached to the
		// host.
		if (!UpdateService.filters.matchService(s)
				&& !UpdateService.filters.matchMessage(s)
				&& (!filtered || (!onlyHard || s.state_type.equals(Constants.StateType.HARD_STATE))) ) {
			host.AddService(s);
			s.ack = 0 != o.getInt("acknowledgement");
			// The key uses the object's service name when known, falling back to servicename, and
			// must match the service_name stored with the downtime.
			if (curactdt.containsKey(createKey(host_name, s.system_name != null ? s.system_name : s.servicename)))
				s.sched = true;
			s.notifdisabled = !o.getBoolean("enable_notifications");
			s.isFlapping = o.getBoolean("flapping");
			s.status = Constants.NAMES_STATUS[o.getInt("state")];
			// last check may be null if no check is done yet (pending)
			if (lastcheckresult == null) {
				// A service with no check result yet is shown as pending. This
				// overrides the state read just above.
				s.status = Constants.NAMES_STATUS[Constants.ST_PEND];
				// Pending services get "none" so the UI shows no check time rather than a
				// formatted zero.
				s.lastcheck = "none";
			} else {
				// last_check is in fractional epoch seconds; times 1000 gives milliseconds for the
				// date formatter, so 1500.5 becomes 1500500.0.
				s.lastcheck = aNag.ISODateFormat.format(o.getDouble("last_check") * 1000);
			}
			
			// Seconds since the last state change: with now at 10000 and last_state_change at 9400
			// the duration is 600.
			s.durationInSec = (int) (System.currentTimeMillis()/1000) - o.getInt("last_state_change");
			s.duration = durationSecToString(s.durationInSec);
			// Shown as current/max, for example "2/3".
			s.attempts = String.format("%d/%d", o.getInt("check_attempt"),
					o.getInt("max_check_attempts"));
			s.hasPNP = JSON4PNP4Nagios(o);
			// Counters are refreshed after the status and flags are final for this service.
			s.updateCounters();
			// insert data in s
			parseAttempts(s);

		}
	}

	private void postParseService() {
		// The cache is only needed while service entries are being read.
		hostCache = null;
		// sort host alphabetically
		Collections.sort(temphosts);
		// free memory
		temphosts.trimToSize();

		// Reaching this point means the whole service array parsed, so the update counts as
		// successful.
		lastOkDate = new Date();
		lastUpdateStatus = true;
		// Host counters are updated once all services are attached, since a host's counters depend
		// on its full service list.
		for (Host h : temphosts) {
			h.updateCounters();
			h.shrink();
		}
	}

	/**
	 * hostlistmodified records whether the host pass added any host, so postParseHost re-sorts
	 * only then. created describes only the entry being parsed.
	 */
	boolean hostlistmodified = false;
	boolean created = false;

	private void preParseHost() {
		// Reset per host response; created is set again for every entry.
		hostlistmodified = false;
		created = false;
	}

	/**
	 * Updates a host already present in temphosts from the service pass, or creates a new one for
	 * a host without listed services. Only newly created hosts that pass the filters are added.
	 */
	private void parseHost(JSONObject o) throws JSONException {
		o = o.getJSONObject("attrs");
		String host_name = o.getString("name");
		String host_display_name;
		try {
			host_display_name = o.getString("display_name");
		} catch (Exception e) {
			host_display_name = host_name;
		}

		// Looks the name up among the hosts already collected, so status from this pass lands on
		// the same Host object the services were attached to.
		Host host = getTempHostByName(host_name);
		if (host == null) {
			host = new Host(host_name, host_name, host_display_name);
			created = true;
		} else
			created = false;

		JSONObject lastcheckresult = null;
		if (!o.isNull("last_check_result"))
			lastcheckresult = o.getJSONObject("last_check_result");

		host.ack = 0 != o.getInt("acknowledgement");
		// A host-level downtime key (empty service part) marks the host as scheduled.
		if (curactdt.containsKey(createKey(host_name, null)))
			host.sched = true;
		host.notifdisabled = !o.getBoolean("enable_notifications");
		host.isFlapping = o.getBoolean("flapping");
		if (lastcheckresult == null)
			host.lastCheck = "none";
		else {
			// As in parseService, fractional epoch seconds are turned into milliseconds for
			// formatting.
			host.lastCheck = aNag.ISODateFormat.format(o.getDouble("last_check") * 1000);
		}
		// Seconds since the last host state change; the same arithmetic as for services.
		host.durationInSec = (int) ((System.currentTimeMillis()/1000) - o.getInt("last_state_change"));
		
		host.duration = durationSecToString(host.durationInSec);
		host.statusInfo = lastcheckresult == null ? "pending" : lastcheckresult
				.getString("output");
		host.hasPNP = JSON4PNP4Nagios(o);
		// Icinga host states are mapped onto the app's host constants; values outside 0 to 2 leave
		// host.state as it was.
		int i = o.getInt("state");
		// Nagios-compatible states
		switch (i) {
		// 0 is UP, 1 is DOWN and 2 is UNREACHABLE; a missing check result below overrides all of
		// these with PENDING.
		case 0:
			host.state = Host.ST_UP;
			break;
		case 1:
			host.state = Host.ST_DOWN;
			break;
		case 2:
			host.state = Host.ST_UNREACHABLE;
			break;
		}

		// we assume 'pending' if lastcheckresult is null
		if (lastcheckresult == null)
			host.state = Host.ST_PENDING;
		
		if (o.has("state_type")) {
			host.state_type = (byte) o.getInt("state_type");
		}
		
		// now apply the filters...
		if (!UpdateService.filters.matchHost(host)
				&& (!onlyHard || host.state_type.equals(Constants.StateType.HARD_STATE))) {
			// Existing hosts were updated in place whatever the filter says; only new hosts that
			// pass the filters are appended and given this instance as parent.
			if (created) {
				temphosts.add(host);
				host.parent = this;
				hostlistmodified = true;
			}
		} else {
			// A new host rejected by the filters is discarded and was never added.
			created = false;
		}
	}

	private void postParseHost() {
		// Sorting and shrinking are needed only when the list grew; updates to existing hosts do
		// not change its order.
		if (hostlistmodified) {
			// sort host alphabetically
			Collections.sort(temphosts);
			// free memory
			temphosts.trimToSize();
			for (Host h : temphosts) {
				h.updateCounters();
				h.shrink();
			}
		}
		// count some things
		fhHostTotal = 0;
		// All totals are zeroed first, because they are rebuilt from the current temphosts rather
		// than adjusted.
		fhHostPending = 0;
		fhHostUnreachable = 0;
		fhHostDown = 0;
		fhHostUp = 0;

		fhServiceTotal = 0;
		fhServicePending = 0;
		fhServiceUnknown = 0;
		fhServiceCritical = 0;
		fhServiceWarning = 0;
		fhServiceOk = 0;
		// Totals are recomputed from scratch over temphosts, using the Nagios-ordered host states.
		for (Host h : temphosts) {
			// Every host in temphosts is counted, including those created during the service pass.
			fhHostTotal++;
			switch (h.state) {
			case Host.ST_UP:
				fhHostUp++;
				break;
			case Host.ST_UNREACHABLE:
				fhHostUnreachable++;
				break;
			case Host.ST_DOWN:
				fhHostDown++;
				break;
			case Host.ST_PENDING:
				fhHostPending++;
				break;
			}
			// service data
			fhServiceOk += h.serviceCounter[Constants.ST_OK];
			// Service totals are summed from each host's per-status counters and its
			// totalServices.
			fhServiceWarning += h.serviceCounter[Constants.ST_WARN];
			fhServiceCritical += h.serviceCounter[Constants.ST_CRIT];
			fhServiceUnknown += h.serviceCounter[Constants.ST_UNKN];
			fhServicePending += h.serviceCounter[Constants.ST_PEND];
			fhServiceTotal += h.totalServices;
		}
	}

	@Override
	protected boolean ParseServiceResponse(final String input) {
		// The handler has already filled the instance fields and returns an empty string, so there
		// is nothing to parse; this only guarantees that temphosts is not null.
		if (temphosts == null) {
			temphosts = new ArrayList<Host>();
		}
		return true;
	}

	@Override
	protected void ConsolidateWithHostResponse(final String input) {
	}


	/**
	 * Returns true when action_url points to a PNP4Nagios page, i.e. it contains "pnp/index.php"
	 * or "pnp4nagios/index.php". The first match also fixes PNPBaseUrl, which is never changed
	 * afterwards.
	 */
	private Boolean JSON4PNP4Nagios(JSONObject jsonObject) {
		String action_url = "";
		String searchstring = "pnp/index.php";
		Boolean return_value = false;

		if (!jsonObject.has("action_url"))
			return false;
		action_url = jsonObject.optString("action_url", "");
		// check if we have a PNP4Nagios website url
		if (action_url.contains(searchstring) ||
				action_url.contains(searchstring.replace("/", "4nagios/"))) {
			// The return value depends only on the match, even when PNPBaseUrl was already set by
			// an earlier host or service.
			return_value = true;
			// try to extract PNP4Nagios url
			if ("".equals(PNPBaseUrl)) {
				if (action_url.contains("?"))
					action_url = new String(action_url.substring(0, action_url
							.indexOf("?")));

				// A path starting with '/' is prefixed with cgiurl up to the index
				// StringTools.nthOccurrence gives for '/' and 2, a full "http" URL is used as is,
				// and anything else is appended to cgiurl.
				if (action_url.startsWith("/"))
					PNPBaseUrl = cgiurl.substring(0, StringTools.nthOccurrence(
							cgiurl, '/', 2))
							+ action_url;
				else if (action_url.startsWith("http"))
					PNPBaseUrl = action_url;
				else
					PNPBaseUrl = cgiurl + action_url;
			}
		} // -- pnp4nagios?
		return return_value;
	}
	
	@Override
	public HttpRequestBase fillHttpRequestBase(final HttpRequestBase rq) {
		// set the user-agent
		rq.setHeader("User-Agent", "aNag/" + aNag.version);
		// Quick Auth
		if (enableQuickAuth && username != null && password != null) {
			// Basic credentials are "username:password" Base64-encoded and sent on every request,
			// because quick auth is forced on in the constructor.
			String creds = username + ":" + password;
			rq.setHeader("Authorization", "Basic " + Base64.encodeBytes(creds.getBytes()));
		}
		
		// ask for gzipped data
		if (!UpdateService.dont_accept_gzip) {
			// An Accept-Encoding header already set by the caller is kept; otherwise gzip is
			// requested unless disabled globally, which routes replies through gzipEntityToString.
			if (!rq.containsHeader("Accept-Encoding"))
				rq.addHeader("Accept-Encoding", "gzip");
		}
		rq.setHeader("Referer", String.format("%scmd.cgi", cgiurl));

		rq.setHeader("Accept", "application/json");
		return rq;
	}
	
	@Override
	public String recheck(Service srv)
			throws ClientProtocolException, IOException, ParseException,
			KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		// Reschedules the next check of this one service via the action endpoint.
		return postAction("reschedule-check", genDefaultPayload(srv));
	}

	/**
	 * Targets the service by filter; for host "web1" and service "http" the filter is
	 * host.name=="web1" && service.name=="http". The object's service name is preferred over
	 * servicename.
	 */
	private JSONObject genDefaultPayload(Service srv) throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("type", "Service");
		String svcname = (srv.system_name != null ? srv.system_name : srv.servicename);
		payload.put("filter", String.format("host.name==\"%s\" && service.name==\"%s\"", 
				srv.parent.hostname, svcname));
		return payload;		
	}
	
	/**
	 * Host-only filter such as host.name=="web1", with type Host so actions apply to the host
	 * object itself.
	 */
	private JSONObject genDefaultPayload(Host h) throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("type", "Host");
		payload.put("filter", String.format("host.name==\"%s\"", 
				h.hostname));
		return payload;		
	}

	@Override
	public String recheck(Host host)
			throws ClientProtocolException, IOException, ParseException,
			KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {

		return postAction("reschedule-check", genDefaultPayload(host));
	}

	@Override
	public String sendCustomNoficication(Host host, String com_data,
			boolean force_notification, boolean broadcast_notification)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			JSONException {

		// Custom notifications add the comment text, the force flag and the configured author to
		// the host filter.
		JSONObject payload = genDefaultPayload(host);
		payload.put("comment", com_data);
		payload.put("force", force_notification);
		payload.put("author", authorname);

		return postAction("send-custom-notification", payload);
	}

	@Override
	public String sendCustomNoficication(Service srv, String com_data,
			boolean force_notification, boolean broadcast_notification)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(srv);
		payload.put("comment", com_data);
		payload.put("force", force_notification);
		payload.put("author", authorname);

		return postAction("send-custom-notification", payload);
	}

	@Override
	public String setAck(Service srv, String comment, boolean notify,
			boolean persistent, boolean sticky, String endTime)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		// Acknowledges the service problem with the author, comment, sticky and notify fields from
		// the dialog.
		JSONObject payload = genDefaultPayload(srv);
		payload.put("comment", comment);
		payload.put("author", authorname);
		payload.put("sticky", sticky);
		payload.put("notify", notify);
		return postAction("acknowledge-problem", payload);
	}

	@Override
	public String setAck(Host h, String comment, boolean notify,
			boolean persistent, boolean sticky, String endTime)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(h);
		payload.put("comment", comment);
		payload.put("author", authorname);
		payload.put("sticky", sticky);
		payload.put("notify", notify);
		return postAction("acknowledge-problem", payload);
	}

	@Override
	public String removeAck(Host host) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, ParseException, JSONException {
		
		// Clears the acknowledgement on the host object selected by the default filter.
		return postAction("remove-acknowledgement", genDefaultPayload(host));
	}

	@Override
	public String removeAck(Service srv) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		return postAction("remove-acknowledgement", genDefaultPayload(srv));
	}

	@Override
	public String disableNotif(Host host) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		// The objects endpoint takes the object type from the path through postObject, so the
		// payload carries only the filter and the attribute change.
		JSONObject payload = genDefaultPayload(host);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", false);
		payload.put("attrs", attrs);
		return postObject("hosts", payload);
	}

	@Override
	public String disableNotif(Service srv) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(srv);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", false);
		payload.put("attrs", attrs);
		return postObject("services", payload);
	}

	@Override
	public String enableNotif(Host host) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		JSONObject payload = genDefaultPayload(host);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", true);
		payload.put("attrs", attrs);
		return postObject("hosts", payload);
	}

	@Override
	public String enableNotif(Service srv) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		JSONObject payload = genDefaultPayload(srv);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", true);
		payload.put("attrs", attrs);
		return postObject("services", payload);
	}

	/**
	 * The host filter is posted to the services endpoint, so every service of that host is changed
	 * but not the host object itself.
	 */
	@Override
	public String enableAllNotif(Host host) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(host);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", true);
		payload.put("attrs", attrs);
		return postObject("services", payload);
	}

	@Override
	public String disableAllNotif(Host host) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		// Counterpart of enableAllNotif: switches off notifications for all services of the host.
		JSONObject payload = genDefaultPayload(host);
		payload.remove("type");
		JSONObject attrs = new JSONObject();
		attrs.put("enable_notifications", false);
		payload.put("attrs", attrs);
		return postObject("services", payload);
	}

	@Override
	public String recheckall(Host host) throws ClientProtocolException,
			IOException, ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		// Replacing the type with Service while keeping the host-only filter reschedules every
		// service of that host.
		JSONObject payload = genDefaultPayload(host);
		payload.put("type", "Service");
		return postAction("reschedule-check", payload);
	}

	@Override
	public String removeDowntime(Downtime dt) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, ParseException, JSONException {
		
		JSONObject payload = new JSONObject();
		// Downtimes are removed by their full object name as read into Downtime.
		payload.put("downtime", dt.name);
		return postAction("remove-downtime", payload);
	}

	@Override
	public String removeComment(Comment comment) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		JSONObject payload = new JSONObject();
		// Comments are likewise removed by their full object name.
		payload.put("comment", comment.name);
		return postAction("remove-comment", payload);
	}

	@Override
	public String sendPassiveCheck(Host host, String message, int statusCode)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(host);
		// exit_status is passed unchanged; its meaning (for example 0 for OK) follows the object
		// type in the payload.
		payload.put("exit_status", statusCode);
		payload.put("plugin_output", message);

		return postAction("process-check-result", payload);
	}

	@Override
	public String sendPassiveCheck(Service srv, String message, int statusCode)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(srv);
		payload.put("exit_status", statusCode);
		payload.put("plugin_output", message);

		return postAction("process-check-result", payload);
	}

	@Override
	public String sendComment(Host host, String comment, boolean persistent)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {

		// Adds a comment to the host with the configured author as the comment's author.
		JSONObject payload = genDefaultPayload(host);
		payload.put("author", authorname);
		payload.put("comment", comment);
		// TODO: handle persistency
		return postAction("add-comment", payload);
	}

	@Override
	public String sendComment(Service srv, String comment, boolean persistent)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		
		JSONObject payload = genDefaultPayload(srv);
		payload.put("author", authorname);
		payload.put("comment", comment);
		// TODO: handle persistency
		return postAction("add-comment", payload);
	}

	@Override
	public DowntimeElements getDowntimeElements(Host h)
			throws ParseException, ClientProtocolException, IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {

		// Default downtime window for the dialog: from now to two hours later, so 10:00 gives
		// 12:00, both formatted with aNag.ISODateFormat.
		DowntimeElements de = new DowntimeElements();

		// default downtime: from now on, for two hours
		java.util.Calendar now = java.util.Calendar.getInstance();

		de.starttime = aNag.ISODateFormat.format(now.getTime());
		now.add(java.util.Calendar.HOUR, 2);
		de.endtime = aNag.ISODateFormat.format(now.getTime());
		return de;
	}

	/**
	 * Delegates with a null host; the host version does not read its argument, so the service
	 * default window is the same.
	 */
	@Override
	public DowntimeElements getDowntimeElements(Service s)
			throws ParseException, ClientProtocolException, IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// same elements as for a host
		return getDowntimeElements((Host) null);
	}

	@Override
	public String PostCMD(ArrayList<NameValuePair> values, String cmd, Host h,
			Service s) throws ClientProtocolException, IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			JSONException, java.text.ParseException {
		
		// A service target takes precedence; the host filter is used only when s is null.
		JSONObject payload;
		if (s != null)
			payload = genDefaultPayload(s);
		else
			payload = genDefaultPayload(h);

		payload.put("author", authorname);
		int duration = 0;
		// Maps the dialog's form fields onto the schedule-downtime body. Start and end are parsed
		// with ISODateFormat and sent as epoch seconds; "fixed" is true only for the value "1".
		for (NameValuePair v : values) {
			if (v.getName().equals("com_data"))
				payload.put("comment", v.getValue());
			if (v.getName().equals("start_time"))
				payload.put("start_time", (int)(aNag.ISODateFormat.parse(v.getValue()).getTime() / 1000));
			if (v.getName().equals("end_time"))
				payload.put("end_time", (int)(aNag.ISODateFormat.parse(v.getValue()).getTime() / 1000));
			if (v.getName().equals("fixed")) {
				if ("1".equals(v.getValue()))
					payload.put("fixed", true);
				else
					payload.put("fixed", false);
			}
			// Hours and minutes add up to seconds, so hours 1 and minutes 30 give 5400; a total of
			// 0 leaves duration out of the body.
			if (v.getName().equals("hours"))
				duration += Integer.parseInt(v.getValue()) * 3600;
			if (v.getName().equals("minutes"))
				duration += Integer.parseInt(v.getValue()) * 60;
		}
		if (duration != 0)
			payload.put("duration", duration);

		return postAction("schedule-downtime", payload);
	}

	/**
	 * @param type
	 *            the object type, for example "hosts"
	 * @param values
	 *            the JSONObject that wil be send inside the body with the HttpPost method
	 * @return the server's output
	 * @throws ClientProtocolException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private String postObject(String type, JSONObject values) throws ClientProtocolException, ParseException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, JSONException {
		// Used for attribute changes on objects, such as enabling or disabling notifications.
		return postAPI("objects/" + type, values);
	}

	
	/**
	 * @param type
	 *            the action name, for example "reschedule-check"
	 * @param values
	 *            the JSONObject that wil be send inside the body with the HttpPost method
	 * @return the server's output
	 * @throws ClientProtocolException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private String postAction(String type, JSONObject values) throws ClientProtocolException, ParseException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, JSONException {
		// Used for all Icinga actions, such as reschedule-check, acknowledge-problem or
		// schedule-downtime.
		return postAPI("actions/" + type, values);
	}

	private String postAPI(String type, JSONObject values)
			throws ClientProtocolException, IOException, ParseException,
			KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		
		// A single synchronous POST with the UTF-8 JSON body. Unlike status fetches there is no
		// retry loop; the response is returned as the handler's string for
		// interpretCmdSubmitionResponse.
		DefaultHttpClient hc = getDefaultHttpClient();
		String reqURL = String.format("%sv1/%s", cgiurl, type);
		HttpPost httppost = (HttpPost) fillHttpRequestBase(new HttpPost(reqURL));

		StringEntity jsonPayload = new StringEntity(values.toString(), "UTF-8");

		httppost.setEntity(jsonPayload);

		CompressedResponseHandler crh = new CompressedResponseHandler();
		// In debug builds the target URL and the full JSON payload are logged before sending.
		if (aNag.DEBUG) {
			Log.d(TAG, "post to: " + httppost.getURI().toASCIIString());
			Log.d(TAG, values.toString());
		}
		return hc.execute(httppost, crh, localContext);
	}

	/**
	 * Condenses the reply's results array: any 4xx or 5xx entry makes the command a failure,
	 * otherwise it succeeds. Non-JSON replies produce a parse-error result with the exception text
	 * as detail.
	 */
	@Override
	public CmdSubmitionResult interpretCmdSubmitionResponse(String response) {
		CmdSubmitionResult result = new CmdSubmitionResult(false, "???", "The server responds but it seems there is an issue");
		try {
			JSONObject j = new JSONObject(response);
			if (aNag.DEBUG)
				Log.d(TAG, "response: " + response);
			if (!j.has("results")) {
				result = new CmdSubmitionResult(false, "The server responds but there is NOT result field");
			} else {
				JSONArray results = j.getJSONArray("results");
				if (results.length() == 0) {
					result = new CmdSubmitionResult(false, "The server responds but result field has ZERO length");
				} else {
					int successes = 0, errors4xx = 0, errors5xx = 0;
					String example = null;
					int minpri = 0;

					// minpri only rises, so the example status comes from the first entry of the
					// highest class seen. Codes [200, 404, 200] give 2 successes, 1 4xx error and
					// the 404 entry's status. Codes outside 2xx, 4xx and 5xx are not counted.
					for (int i = 0; i < results.length(); i++) {
						j = results.getJSONObject(i);
						switch (j.getInt("code") / 100) {
						case 4:
							errors4xx++;
							if (minpri < 4) {
								minpri = 4;
								example = j.getString("status");
							}
							break;
						case 5:
							errors5xx++;
							if (minpri < 5) {
								minpri = 5;
								example = j.getString("status");
							}
							break;
						case 2:
							successes++;
							if (minpri < 2) {
								minpri = 2;
								example = j.getString("status");
							}
							break;
						}
					}

					// The "ex: " prefix appears only when there is more than one result, marking
					// the status text as one example among several.
					if (errors4xx != 0 || errors5xx != 0) {
						result = new CmdSubmitionResult(false, String.format("Errors (4xx: %d / 5xx: %d)\n%s", 
								errors4xx, 
								errors5xx, 
								(results.length() != 1 ? "ex: ": "")) + example);
					} else { 
						result = new CmdSubmitionResult(true, String.format("Success (%d/%d)\n%s", 
								successes, 
								results.length(), 
								(results.length() != 1 ? "ex: ": "")) + example);				
					}
				}
			}
		} catch (JSONException e) {
			String detail = e.toString();
			result = new CmdSubmitionResult(false, "Error while parsing JSON answer", detail);
		}
		return result;
	}
}
