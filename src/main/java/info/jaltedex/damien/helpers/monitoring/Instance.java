/*
 * Keeps one monitoring server's state by scraping its CGI web pages over HTTP and sends operator
 * commands back to it. Update optionally logs in first, fetches the service status page and splits
 * its HTML on host and service links to rebuild temphosts. It can merge in the host status page,
 * then computes display and notification counters with silences applied. Only then does
 * pivotHostLists swap temphosts into hosts, which readers see. The command methods build form
 * fields, add a nagFormId when needed and post to cmd.cgi, all sharing localContext and its
 * cookies. getProperInstance picks a subclass by InstanceType, and subclasses can override the
 * request, handler, auth and postUpdate hooks.
 */
package info.jaltedex.damien.helpers.monitoring;

import android.util.Log;

import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import net.iharder.Base64;
import info.jaltedex.damien.android.misc.StringTools;
import info.jaltedex.damien.helpers.http.CompressedResponseHandler;
import info.jaltedex.damien.helpers.http.CreateHttpClient;
import info.jaltedex.damien.helpers.http.NTLM.NTLMSchemeFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Instance {
	/**
	 * Starts as this class's name, but both constructors overwrite it with the runtime class name,
	 * so log lines from a subclass carry the subclass tag.
	 */
	protected String TAG = Instance.class.getName();

	/**
	 * Title and text for a CmdSubmitionResult, returned by interpretCmdSubmitionResponse and both
	 * getAckEndTime methods when a page holds the CSRF error text.
	 */
	public final static String CSRF_TITLE = "Failed (CSRF)";
	public final static String CSRF_MESSAGE = "CSRF attack protection detected. Please take a look at aNag FAQ about" +
			" CRSF to solve this.\nhttp://docs.example/android/aNag/docnfaq#csrf_protection";

	/**
	 * Matches one status table cell: group 1 is the class suffix after "status" and group 2 is the
	 * cell body. It accepts an optional toggle_checkbox onClick and any mix of align, valign and
	 * nowrap attributes. The body is non-greedy and DOTALL is off, so a cell must sit on a single
	 * line. ParseServiceResponse collects group 2 from every match in a service row.
	 */
	public final static Pattern MessageExtractor = Pattern
			.compile(
					"<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? class='status([^']+)'(?: v?align='center'| v?align='middle'| nowrap| nowrap='nowrap')*>(.*?)</TD>",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Matches a row of four hostTotals cells, which ExtractHeaderInfo reads as up, down,
	 * unreachable and pending. A cell shown as "&nbsp;3 / 12&nbsp;" captures only 12, the number
	 * after the slash. Only an optional CR and LF plus spaces may appear between cells.
	 */
	public final static Pattern headerHostsExtractor = Pattern
			.compile(
					"<TR>\r?\n?\\s*<TD CLASS='hostTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='hostTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='hostTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='hostTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*</TR>",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Same layout as headerHostsExtractor but with five serviceTotals cells, read in order as ok,
	 * warning, unknown, critical and pending.
	 */
	public final static Pattern headerServicesExtractor = Pattern
			.compile(
					"<TR>\r?\n?\\s*<TD CLASS='serviceTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='serviceTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='serviceTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='serviceTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*<TD CLASS='serviceTotals[^']*'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</TD>\r?\n?\\s*</TR>",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Matches one row of the downtime or comment list, because the class may be downtime or
	 * comment with Even or Odd. Group 1 is the host link text and group 2 the optional service
	 * link text, which is null for host entries. Groups 3 to 9 are seven plain cells, followed by
	 * two optional pairs, groups 10-11 and 12-13. fetchDownTimes and fetchComments both use it,
	 * and Downtime.fromMatcher or Comment.fromMatcher decide what each group means.
	 */
	public final static Pattern downTimeExtractor = Pattern
			.compile(
					"<tr CLASS='(?:downtime|comment)(?:Even|Odd)'[^>]*>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'><A HREF='[^']+'>([^<]+)</A></td>\r?\n?"
							+ "(?:<td CLASS='(?:downtime|comment)(?:Even|Odd)'><A HREF='[^']+'>([^<]+)</A></td>\r?\n?)?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+
							// optional extra columns
							"(?:<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?)?"
							+ "(?:<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?"
							+ "<td CLASS='(?:downtime|comment)(?:Even|Odd)'>([^<]+)</td>\r?\n?)?",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Matches one option of the trigger select in a downtime form. Group 1 is the numeric value
	 * and group 2 the label from "ID: n," up to the start time. The date part allows two to four
	 * digits at either end, so day-first and year-first layouts both match. getDowntimeElements
	 * keeps only group 2.
	 */
	public final static Pattern triggeredbyExtractor = Pattern.compile(
			"<option value='([0-9]+)'>(ID: [0-9]+, (?:Host|Service) '[^']+'(?: on host '[^']+')? "
					+ "starting @ \\d{2,4}-\\d{2}-\\d{2,4} \\d{2}:\\d{2}:\\d{2})", Pattern.CASE_INSENSITIVE);

	/**
	 * Finds start and end time inputs named start_time, starttime, end_time or endtime, in either
	 * quote style and with an optional ID attribute. Group 1 is "start" or "end" and group 2 is
	 * the prefilled VALUE.
	 */
	public final static Pattern timeExtractor = Pattern.compile(
			"NAME=['\"](start|end)_?time['\"](?: ID=['\"](?:start|end)_?time['\"])? VALUE=['\"]([^'\"]+)['\"]",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Captures the hex VALUE of a nagFormId input, which addNagFormId adds to a command's
	 * parameters.
	 */
	public final static Pattern nagFormIdExtractor = Pattern.compile(
			"NAME=['\"]nagFormId['\"]\\s+VALUE=['\"]([0-9a-fA-F]+)['\"]",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Captures a downtime form action of the form /state/service/N/downtime or
	 * /state/host/N/downtime. getDowntimeElements keeps the last match as OpsPostURL.
	 */
	public final static Pattern opsViewDTPostExtrator = Pattern.compile("action=\"(/state/(?:service|host)/\\d+/downtime)\"",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Matches four or five consecutive status cells of a host row. ConsolidateWithHostResponse
	 * reads group 1 as the state text, group 2 as the last check and group 3 as the duration. The
	 * status text comes from group 5, or from group 4 when the fifth cell is absent and group 5 is
	 * null.
	 */
	public final static Pattern HostInfoExtractor = Pattern
			.compile(
					"<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? CLASS='status(?:[^']+)'(?: v?align='center'| v?align='middle'| nowrap)*>(.*?)</TD>\r?\n?"
							+ "<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? CLASS='status(?:[^']+)'(?: v?align='center'| v?align='middle'| nowrap)*>(.*?)</TD>\r?\n?"
							+ "<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? CLASS='status(?:[^']+)'(?: v?align='center'| v?align='middle'| nowrap)*>(.*?)</TD>\r?\n?"
							+ "<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? CLASS='status(?:[^']+)'(?: v?align='center'| v?align='middle'| nowrap)*>(.*?)</TD>\r?\n?"
							+ "(?:<TD(?: onClick=[\"']toggle_checkbox\\('[^']+','[^']+'\\);[\"'])? CLASS='status(?:[^']+)'(?: v?align='center'| v?align='middle'| nowrap)*>(.*?)</TD>\r?\n?)?",
					Pattern.CASE_INSENSITIVE);

	/**
	 * Fallback for TAC output that fails to parse as JSON. It matches any "key": integer pair
	 * anywhere in the text; for example "hosts_up" : 7 gives group 1 hosts_up and group 2 7.
	 */
	public final static Pattern TACJsonParser = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\\d+)");

	/**
	 * GuessSoftware tries OpsviewFinder, IcingaFinder, NagiosFinder and ThrukFinder in that order,
	 * and the first hit wins. Group 1 of each captures dotted digits such as 1.10.2, and the last
	 * three also capture an optional suffix in group 2.
	 */
	public final static Pattern OpsviewFinder = Pattern.compile("opsview2\\.css\\?ov=((?:\\d+\\.?)+)\"");
	public final static Pattern IcingaFinder = Pattern.compile("Icinga(?: Classic UI)? (?:<b>)?((?:\\d+\\.?)+)(-dev)?(?:</b>)?");
	public final static Pattern NagiosFinder = Pattern.compile("Nagios(?:&reg;|.)(?: Core&trade;)? ((?:\\d+\\.?)+)([^ <]+)?");
	public final static Pattern ThrukFinder = Pattern.compile("Thruk[\\s-]((?:\\d+\\.?)+)(-[\\d]+)?", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches durations such as "1d 2h 3m 4s", with whitespace required between the parts;
	 * durationStringToSec turns the four groups into seconds.
	 */
	public final static Pattern durationExtractor = Pattern.compile("(\\d+)d\\s+(\\d+)h\\s+(\\d+)m\\s+(\\d+)s",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Matches "current/total" with one to four digits on each side and optional spaces around the
	 * slash. Four digits stay below the short maximum, so parseAttempts can parse them with
	 * Short.parseShort.
	 */
	public final static Pattern attemptsExtractor = Pattern.compile("(\\d{1,4})\\s*/\\s*(\\d{1,4})");

	/**
	 * client certificate
	 */
	public String certificate;

	/**
	 * certificate passwd.
	 */
	public String certpasswd;

	// 0: unknown, 1: nagios, 2: icinga, 3: opsview, 4: thruk
	public byte runningSoftware = Constants.Software.UNKNOWN;

	/**
	 * Filled on each ParseServiceResponse by GuessSoftware and SplitSoftwareVersion;
	 * supportExpireAck reads splittedVersion.
	 */
	public String runningSoftwareVersion = null;
	public String runningSoftwareExtra = null;
	public Integer[] splittedVersion = null;

	/**
	 * Set by HttpFetch from the response handler's wasCompressed after each request that returns.
	 */
	public boolean compressedResponse = false;
	public boolean storeExcInsteadOfRaise = false;
	/**
	 * Cleared at the start of Update and set by the custom login methods when their request fails.
	 * Update checks it after performCustomAuth and stops the round if it is set.
	 */
	public Exception lastException = null;
	/**
	 * Passed to CreateHttpClient.getGenericHttpClient for every client built by
	 * getDefaultHttpClient.
	 */
	public int httpTimeout = 0;
	/**
	 * Number of guarded attempts in HttpFetch and FetchExtractInfoFromTAC, each followed by one
	 * more unguarded attempt. With 2, up to three requests are sent; with 0, only the final
	 * unguarded one.
	 */
	public int httpRetryCount = 0;
	/**
	 * Shared by both retry loops; each loop resets it to 0 before counting.
	 */
	protected int httpCurrentRetry = 0;
	/**
	 * Pause between failed attempts, in seconds; the loops multiply it by 1000 for Thread.sleep,
	 * and a value of 0 or less skips the pause.
	 */
	public int httpRetrySleep = 1;
	public String instancename = null;
	/**
	 * Base CGI URL. Every request appends a script name straight onto it, as in cgiurl +
	 * "status.cgi", so it must end with a slash; getOpsBaseURL derives the site root from it.
	 */
	public String cgiurl = null;
	public String username = null;
	public String password = null;
	/**
	 * Passed to the client factory together with the client certificate and its password.
	 */
	public boolean insecure_certificate = false;
	/**
	 * Sent as com_author with comments, acknowledgements and custom notifications.
	 */
	public String authorname = null;
	/**
	 * onlyFaulty adds a status-type filter to both status URLs; onlyHard adds the hard-state
	 * property to the service URL, and to the host URL only in HTML mode.
	 */
	public boolean onlyFaulty = false;
	public boolean onlyHard = false;
	/**
	 * Set at the end of each successful Update. A cached downtime or comment list older than this
	 * counts as stale.
	 */
	public Date lastOkDate = null;
	/**
	 * Failure details written by Update and CheckServiceFetchOk; lastUpdateStatus is true only
	 * after a full successful Update.
	 */
	public Date lastFailedDate = null;
	public Throwable lastFailedException = null;
	public String lastFailedMessage = null;
	public boolean lastUpdateStatus = false;

	// opsview/icinga specific
	public boolean extendedFetch = false;
	/**
	 * Header totals, either parsed from the status page by ExtractHeaderInfo or read from the TAC
	 * output; ParseServiceResponse sets them all back to 0 first.
	 */
	public int fhHostUp = 0;
	public int fhHostDown = 0;
	public int fhHostUnreachable = 0;
	public int fhHostPending = 0;
	public int fhHostTotal = 0;
	public int fhServiceOk = 0;
	public int fhServiceWarning = 0;
	public int fhServiceUnknown = 0;
	public int fhServiceCritical = 0;
	public int fhServicePending = 0;
	public int fhServiceTotal = 0;
	/**
	 * Stays empty until the first performance graph link is found, and is only computed while it
	 * is empty.
	 */
	public String PNPBaseUrl = "";
	/**
	 * Set true by ExtractHeaderInfo and back to false if either totals row is missing; Update uses
	 * a false value to choose the TAC fallback.
	 */
	public boolean fhHeaderFound = false; // could we fetch headerinfos

	/**
	 * serviceCounter sums the five per-host service slots. hostCounter is indexed by host.state,
	 * so every state value must be below 4. The 4Notif arrays count only entries that pass the
	 * notification rules in updateCounters.
	 */
	public int[] serviceCounter = new int[5];
	public int[] serviceCounter4Notif = new int[5];
	public int[] hostCounter = new int[4];
	public int[] hostCounter4Notif = new int[4];

	/**
	 * Holds the TAC request only while FetchJSONTAC runs and is cleared after the request returns;
	 * an exception leaves it set.
	 */
	public HttpGet httpget = null;

	/**
	 * Readers see hosts, while each parse builds temphosts. pivotHostLists moves temphosts into
	 * hosts and leaves temphosts null until the next ParseServiceResponse.
	 */
	protected ArrayList<Host> hosts = new ArrayList<Host>();
	protected ArrayList<Host> temphosts = new ArrayList<Host>();
	/**
	 * Update replaces it with an empty list and getDowntimes fills it lazily; it is null after a
	 * failed fetch.
	 */
	protected ArrayList<Downtime> downtimes = new ArrayList<Downtime>();
	/**
	 * Time of the last fetch attempt, whether it worked or not; null forces the next getDowntimes
	 * to fetch again.
	 */
	protected Date downtimesLastUpdate = null;
	public Throwable lastDowntimeProblem = null;
	/**
	 * Same lazy scheme as downtimes: a failed fetch leaves it null, commentLastUpdate marks the
	 * attempt and setCommentsRotten forces a refetch.
	 */
	protected ArrayList<Comment> comments = new ArrayList<Comment>();
	protected Date commentLastUpdate = null;
	public Throwable lastCommentProblem = null;
	public boolean isUpdating = false;
	/**
	 * When true, fillHttpRequestBase adds a Basic Authorization header itself for the three HTML
	 * and JSON types, and getDefaultHttpClient registers no credentials.
	 */
	public boolean enableQuickAuth = false; // send auth data even before it's
	// not prompted

	public boolean usejson = false;
	/**
	 * When true, getHostRequest leaves out the hard-state host property even if onlyHard is set.
	 */
	public boolean exposeStateType = false;
	/**
	 * Created on the first call to durationStringToSec and reset for each later input, so one
	 * matcher object serves every call.
	 */
	protected Matcher durationMatcher = null;
	/**
	 * Created together by the first custom login and passed to every execute, so cookies set at
	 * login go with later requests. Both stay null for types that never log in.
	 */
	public CookieStore cookieJar = null;
	public HttpContext localContext = null;

	// special params like hostgroup or servicegroup to display
	public String hostgroupParameter = "";
	public String servicegroupParameter = "";

	public InstanceType type = InstanceType.ICINGA_NAGIOS_HTML;

	/**
	 * When non-null, every command adds it as a "token" form field.
	 */
	public String instanceToken = null;

	// constructors
	protected Instance(String instancename) {
		// The runtime class name makes subclass log lines distinguishable.
		TAG = this.getClass().getName();
		if (aNag.DEBUG)
			Log.d(TAG, instancename);
		this.instancename = instancename;
	}

	protected Instance(String instancename, InstanceType type) {
		// Same as the one-argument constructor, but it also records the InstanceType that
		// getServiceRequest, CheckServiceFetchOk and fillHttpRequestBase test.
		TAG = this.getClass().getName();
		if (aNag.DEBUG)
			Log.d(TAG, instancename);
		this.instancename = instancename;
		this.type = type;
	}

	/**
	 * Three types map to subclasses built from the name alone. Every other type, including OPSVIEW
	 * and EYESOFNETWORK, gets a base Instance that keeps its type, so the HTML scraping path and
	 * performCustomAuth apply.
	 */
	public static Instance getProperInstance(String name, InstanceType type) {
		if (type == InstanceType.ICINGA_1_6_JSON) return new IcingaJSONInstance(name);
		if (type == InstanceType.THRUK) return new ThrukInstance(name);
		if (type == InstanceType.ICINGA2API) return new Icinga2APIInstance(name);

		return new Instance(name, type);
	}

	/**
	 * Returns the runtime class name, so a subclass reports its own name.
	 */
	public String getType() {
		return this.getClass().getName();
	}

	/**
	 * Iterates the published hosts list, never the temporary one being built.
	 */
	public Iterator<Host> iterator() {
		return hosts.iterator();
	}

	public String getOpsBaseURL() {
		URL url = null;
		try {
			url = new URL(cgiurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		int port = url.getPort();
		String path = url.getPath();
		if ((!path.equals("/cgi-bin/"))
				&& (path.endsWith("/cgi-bin/"))) {
			path = path.substring(0, (path.length() - 9));
		} else {
			path = "";
		}

		if (port != -1) {
			return String.format("%s://%s:%d%s", url.getProtocol(),
					url.getHost(), port, path);
		} else {
			return String.format("%s://%s%s", url.getProtocol(), url.getHost(),
					path);
		}
	}

	/**
	 * logs into the Opsview web interface
	 * 
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public void opsauth() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// init cookie store and all
		if (localContext == null) {
			// The context and cookie store are made once and then reused, so the login cookie
			// stays available to every later request of this instance.
			this.localContext = new BasicHttpContext();
			this.cookieJar = new BasicCookieStore();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieJar);
		}
		DefaultHttpClient httpclient = getDefaultHttpClient();

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Login form fields, posted to getOpsBaseURL() plus "/login".
		nvps.add(new BasicNameValuePair("app", "OPSVIEW"));
		nvps.add(new BasicNameValuePair("login", "Sign in"));
		nvps.add(new BasicNameValuePair("login_username", username));
		nvps.add(new BasicNameValuePair("login_password", password));
		// auth
		String authurl = String.format("%s/login", this.getOpsBaseURL());
		HttpPost http = new HttpPost(authurl);
		this.fillHttpRequestBase(http);
		try {
			http.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CompressedResponseHandler reshandler = new CompressedResponseHandler();
		try {
			// The response body is thrown away; only the cookies that the exchange stores in
			// cookieJar matter.
			httpclient.execute(http, reshandler, localContext);
		} catch (ClientProtocolException e) {
			if((e.getCause() != null) && (e.getCause() instanceof CircularRedirectException)){
				// a circular redirect is not treated as a failure
			} else {
				// Any other protocol failure is kept in lastException, which Update checks to
				// abort the round.
				lastException = e;
				e.printStackTrace();
			}
		} catch (IOException e) {
			lastException = e;
			e.printStackTrace();
		}
	}

	public void eyesofnetworkauth() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// init cookie store and all
		if (localContext == null) {
			this.localContext = new BasicHttpContext();
			this.cookieJar = new BasicCookieStore();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieJar);
		}
		HttpClient httpclient = getDefaultHttpClient();

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("login", username));
		nvps.add(new BasicNameValuePair("mdp", password));
		// auth

		URL url = null;
		try {
			// A malformed URL stops here, so the code below never uses a null url.
			url = new URL(cgiurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		int port = url.getPort();
		HttpPost http;
		// getPort returns -1 when the URL names no port, and then no port is written.
		if (port != -1) {
			String authurl = String.format("%s://%s:%d/login.php",
					url.getProtocol(), url.getHost(), port);
			http = new HttpPost(authurl);
		} else {
			String authurl = String.format("%s://%s/login.php",
					url.getProtocol(), url.getHost());
			http = new HttpPost(authurl);
		}

		this.fillHttpRequestBase(http);
		try {
			http.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		CompressedResponseHandler reshandler = new CompressedResponseHandler();
		try {
			httpclient.execute(http, reshandler, localContext);
		} catch (ClientProtocolException e) {
			lastException = e;
			e.printStackTrace();
		} catch (IOException e) {
			lastException = e;
			e.printStackTrace();
		}
	}

	/**
	 * GETs cgiurl + "tac.cgi?jsonoutput" through the shared context and returns the body as text.
	 * Every failure propagates to the caller.
	 */
	public String FetchJSONTAC() throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		HttpClient client = getDefaultHttpClient();
		String url = String.format("%stac.cgi?jsonoutput", cgiurl);
		httpget = new HttpGet(url);
		fillHttpRequestBase(httpget);
		CompressedResponseHandler reshandler = new CompressedResponseHandler();
		String resp = client.execute(httpget, reshandler, localContext);
		httpget = null;
		return resp;
	}

	/**
	 * fetch the tactical overview counters
	 */
	protected void FetchExtractInfoFromTAC() {
		// Fetches the TAC text and fills the fh counters from it. Failures on all attempts leave
		// the counters untouched, since the final attempt's exception is swallowed and tacstr
		// stays null.
		httpCurrentRetry = 0;

		// fetch stuff
		String tacstr = null;
		try {
			tacstr = null;
			// With httpRetryCount 3 this gives up to three guarded tries, each failure logged and
			// followed by a sleep, before the single unguarded try below.
			while (httpCurrentRetry < httpRetryCount) {
				httpCurrentRetry = httpCurrentRetry + 1;
				try {
					tacstr = FetchJSONTAC();
					break;
				} catch (Exception e) {
					if (UpdateService.printStackTraces)
						e.printStackTrace();
					Log.d(TAG, "Retrying due to "
							+ e.getClass().getSimpleName() + " "
							+ e.getMessage());

					// Sleep before retry
					if (httpRetrySleep > 0) {
						try {
							Log.d(TAG, String.format(
									"Sleeping for %s seconds", httpRetrySleep));
							// An interrupted sleep is only logged and the loop goes on to the next
							// try.
							Thread.sleep(httpRetrySleep * 1000);
						} catch (InterruptedException e1) {
							if (UpdateService.printStackTraces)
								e1.printStackTrace();
						}
					}
				}
			}

			// This last try runs outside the loop's protection; if it throws, the empty catch
			// below skips parsing.
			if (tacstr == null) {
				tacstr = FetchJSONTAC();
			}
		} catch (Exception e) {
		}

		if (tacstr != null) {
			try {
				try {
					// counters used for notifications
					JSONObject tacobj = new JSONObject(tacstr);
					JSONObject tac = tacobj.getJSONObject("tac");
					JSONObject to = tac.getJSONObject("tac_overview");
					fhHostTotal = to.getInt("total_hosts");
					fhHostUp = to.getInt("hosts_up");
					fhHostDown = to.getInt("hosts_down");
					fhHostUnreachable = to.getInt("hosts_unreachable");
					fhHostPending = to.getInt("hosts_pending");
					fhServiceTotal = to.getInt("total_services");
					fhServiceOk = to.getInt("services_ok");
					fhServiceWarning = to.getInt("services_warning");
					fhServiceUnknown = to.getInt("services_unknown");
					fhServiceCritical = to.getInt("services_critical");
					fhServicePending = to.getInt("services_pending");
				} catch (JSONException e1) {
					// broken json output, fall back to extracting the
					// key/value pairs one by one
					Matcher m = TACJsonParser.matcher(tacstr);
					while (m.find()) {
						if (m.group(1).equals("total_hosts")) {
							fhHostTotal = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("hosts_up")) {
							fhHostUp = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("hosts_down")) {
							fhHostDown = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("hosts_unreachable")) {
							fhHostUnreachable = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("hosts_pending")) {
							fhHostPending = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("total_services")) {
							fhServiceTotal = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("services_ok")) {
							fhServiceOk = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("services_warning")) {
							fhServiceWarning = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("services_unknown")) {
							fhServiceUnknown = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("services_critical")) {
							fhServiceCritical = Integer.parseInt(m.group(2));
						} else if (m.group(1).equals("services_pending")) {
							fhServicePending = Integer.parseInt(m.group(2));
						}
					}
				}
			} catch (Exception e) {
				// Other failures, such as a number too large for parseInt, are only printed and
				// can leave the counters partly updated.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a fresh handler on every call, so no decompression state carries over between
	 * requests.
	 */
	public CompressedResponseHandler getCompressedResponseHander()
	{
		return new CompressedResponseHandler();
	}

	/**
	 * Only OPSVIEW and EYESOFNETWORK log in before fetching; other types authenticate through
	 * getDefaultHttpClient or fillHttpRequestBase. Exceptions thrown here leave Update, while
	 * request failures are stored in lastException.
	 */
	protected void performCustomAuth()
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		switch (this.type) {
		case OPSVIEW:
			opsauth();
			break;

		case EYESOFNETWORK:
			eyesofnetworkauth();
			break;
		default:
			break;
		}
	}

	protected HttpRequestBase getServiceRequest() {
		// serviceprops is 0 or the HARD_STATE value, written as a decimal number.
		int serviceproperties = 0;
		if (onlyHard)
			serviceproperties = serviceproperties
					+ Constants.serviceprops.HARD_STATE;
		// For example, with onlyFaulty set, usejson off, NAGIOS software and both group parameters
		// empty, the result is cgiurl +
		// "status.cgi?style=servicedetail&embedded&limit=0&serviceprops=0&servicestatustypes=61&hostgroup=all".
		// The ternary applies to the whole condition, so other software with an empty
		// hostgroupParameter appends nothing.
		String URL = String
				.format("%sstatus.cgi?style=servicedetail&embedded&limit=0&serviceprops=%d%s%s%s%s",
						cgiurl, serviceproperties, onlyFaulty ? "&servicestatustypes=61" : "",
						usejson ? "&jsonoutput" : "",
						("".equals(hostgroupParameter)) && (runningSoftware == Constants.Software.NAGIOS)? "&hostgroup=all" : hostgroupParameter, servicegroupParameter);
		HttpGet http = new HttpGet(URL);
		fillHttpRequestBase(http);
		return http;
	}

	/**
	 * Builds the host detail URL with noheader; unlike the service URL it carries no servicegroup
	 * parameter.
	 */
	protected HttpRequestBase getHostRequest() {
		int hostproperties = 0;
		// The hard-state property applies only in HTML mode without exposeStateType.
		if (onlyHard && !usejson && !exposeStateType)
			hostproperties = hostproperties + Constants.hostprops.HARD_STATE;

		String URL = String
				.format("%sstatus.cgi?limit=0&style=hostdetail&noheader&embedded&hostprops=%d%s%s%s",
						cgiurl, hostproperties, onlyFaulty ? "&hoststatustypes=12" : "", usejson
								? "&jsonoutput"
										: "",
										("".equals(hostgroupParameter)) && (runningSoftware == Constants.Software.NAGIOS)? "&hostgroup=all" : hostgroupParameter);
		HttpGet http = new HttpGet(URL);
		fillHttpRequestBase(http);
		return http;
	}

	/**
	 * After this, temphosts is null, so getTempHostByName and ConsolidateWithHostResponse must run
	 * before it; the next ParseServiceResponse allocates a new list.
	 */
	public void pivotHostLists() {
		hosts = temphosts;
		temphosts = null; // we put it to null in case of further updated fails
		// we want to clear everything but we'll recreate it safely
	}

	/**
	 * Runs one refresh in order: custom login, service page fetch, page checks and parsing,
	 * optional TAC fallback, optional host page merge, counters, list swap, then postUpdate. Any
	 * failure returns false with the lastFailed fields set and leaves hosts as it was. Certificate
	 * and keystore exceptions from building clients propagate to the caller.
	 */
	public boolean Update() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		String resp = null;
		String hostresp = null;

		// a new list: a failed downtime fetch leaves null here
		downtimes = new ArrayList<Downtime>();
		// Cleared so that only a failure in this round's login aborts it.
		lastException = null;
		httpCurrentRetry = 0;

		// do custom auth things
		performCustomAuth();
		if (lastException != null) {
			// A login failure records the date and message but leaves lastFailedException as it
			// was.
			lastFailedDate = new Date();
			lastUpdateStatus = false;
			lastFailedMessage = lastException.toString();
			return false;
		}

		try {
			// The request and handler come from overridable hooks, so subclasses can change both
			// the URL and how the body is decoded.
			resp = HttpFetch(getServiceRequest(), httpRetryCount,
					httpRetrySleep * 1000, getServiceResponseHandler());
		} catch (ClientProtocolException e1) {
			// Each failure records the date, the exception and a message such as "IOException: x"
			// for an IOException whose message is x.
			lastFailedDate = new Date();
			lastFailedException = e1;
			lastFailedMessage = e1.getClass().getSimpleName() + ": "
					+ e1.getMessage();
			lastUpdateStatus = false;
			if (UpdateService.printStackTraces)
				e1.printStackTrace();

			return false;
		} catch (IOException e1) {
			lastFailedDate = new Date();
			lastFailedException = e1;
			lastFailedMessage = e1.getClass().getSimpleName() + ": "
					+ e1.getMessage();
			lastUpdateStatus = false;
			if (UpdateService.printStackTraces)
				e1.printStackTrace();
			return false;
		} catch (InterruptedException e1) {
			lastFailedDate = new Date();
			lastFailedException = e1;
			lastFailedMessage = e1.getClass().getSimpleName() + ": "
					+ e1.getMessage();
			lastUpdateStatus = false;
			if (UpdateService.printStackTraces)
				e1.printStackTrace();
			return false;
		}

		// CheckServiceFetchOk fills the failure fields itself before returning false.
		if (!CheckServiceFetchOk(resp))
			return false;

		// The base parser always returns true; this check lets an override report a failure.
		if (!ParseServiceResponse(resp))
			return false;

		// icinga without header info: fall back to the tactical overview
		if ((!fhHeaderFound) && (runningSoftware == Constants.Software.ICINGA)) {
			// Fills the fh counters from the TAC output when the status page had no totals header.
			FetchExtractInfoFromTAC();
		}

		if (extendedFetch) {
			try {
				// Failures here are only printed; the update still counts as successful, with the
				// service data alone.
				hostresp = HttpFetch(getHostRequest(), httpRetryCount,
						httpRetrySleep * 1000, getHostResponseHandler());
				ConsolidateWithHostResponse(hostresp);
			} catch (Exception e) {
				// not critical, ignore
				e.printStackTrace();
			}
		}

		// Moving lastOkDate forward makes the cached downtime and comment lists count as stale.
		lastOkDate = new Date();
		lastUpdateStatus = true;
		// updateCounters reads temphosts, so it must run before pivotHostLists sets that list to
		// null.
		updateCounters();

		// Readers see the new lists only from this point on.
		pivotHostLists();

		// do arbitrary usefull things at the end of the update
		postUpdate();

		return true;
	}

	/**
	 * Hook called after a successful swap, when hosts already holds the new data; the base version
	 * does nothing.
	 */
	protected void postUpdate() {
		// used to do usefull thing after the update call.
	}

	/**
	 * Hooks for subclasses; the base versions return plain handlers.
	 */
	protected CompressedResponseHandler getServiceResponseHandler() {
		return new CompressedResponseHandler();
	}

	public CompressedResponseHandler getHostResponseHandler() {
		return new CompressedResponseHandler();
	}

	/**
	 * Checks the page for known failure markers in a fixed order, and the first hit sets the
	 * failure fields and returns false. A null page counts as the server being down, and several
	 * checks also accept Portuguese wording. The two login-related checks depend on whether type
	 * is OPSVIEW.
	 */
	protected boolean CheckServiceFetchOk(String resp) {

		// can't read infos
		if (resp == null
				|| resp.contains("Could not read host and service status information")
				) {
			lastFailedDate = new Date();
			lastFailedException = new Exception(
			"Monitoring software seems down");
			lastFailedMessage = "Error: Monitoring software seems down";
			lastUpdateStatus = false;
			return false;
		}

		// status data outdated or unreadable
		if (resp.contains("Warning: Status data OUTDATED!")
				|| (resp.contains("Erro: N&atilde;o foi poss") && resp
						.contains("vel ler as informa&ccedil;&otilde;es dos hosts e servi&ccedil;os!"))) {
			lastFailedDate = new Date();
			lastFailedException = new Exception(
			"Monitoring software seems down");
			lastFailedMessage = "Error: Monitoring software seems down";
			lastUpdateStatus = false;
			return false;
		}

		// opsview auth
		if (resp.contains("Opsview login page")
				&& type != InstanceType.OPSVIEW) {
			lastFailedDate = new Date();
			lastFailedException = new Exception(
			"Opsview detected, please update your settings acconrdingly");
			lastFailedMessage = "Opsview detected, please update your settings acconrdingly";
			lastUpdateStatus = false;
			return false;
		}

		// cant acess host group detail informations
		if (resp.contains("It appears as though you do not have permission to view information")
				|| resp.contains("tem permiss&atilde;o para visualizar as informa&ccedil;&otilde;es de nenhum dos")) {
			lastFailedDate = new Date();
			lastFailedException = new Exception(
			"It seems you're not allowed to access services/hosts informations");
			lastFailedMessage = "It seems you're not allowed to access services/hosts informations";
			lastUpdateStatus = false;
			return false;
		}

		// Credential rejection is only recognized when type is OPSVIEW.
		if (resp.contains("Username or password mismatch")
				&& type == InstanceType.OPSVIEW) {
			lastFailedDate = new Date();
			lastFailedException = new Exception(
			"Opsview says: Username or password mismatch");
			lastFailedMessage = "Opsview says: Username or password mismatch";
			lastUpdateStatus = false;
			return false;
		}

		return true;
	}

	/**
	 * Clearing the timestamp makes the next getDowntimes fetch again.
	 */
	public void setDowntimesRotten() {
		downtimesLastUpdate = null;
	}

	/**
	 * Stale when never fetched, when no update has succeeded yet, or when the fetch is older than
	 * the last success. A fetch at t=100s followed by a good Update at t=130s is stale.
	 */
	public boolean isDowtimesRotten() {
		if ((downtimesLastUpdate == null) || (lastOkDate == null)) {
			return true;
		}
		return (downtimesLastUpdate.getTime() < lastOkDate.getTime());
	}

	/**
	 * May hit the network on the calling thread, and returns null after a failed fetch.
	 */
	public ArrayList<Downtime> getDowntimes() {
		if (isDowtimesRotten()) {
			fetchDownTimes();
		}

		return downtimes;
	}

	/**
	 * Fetches extinfo type 6 and builds one Downtime per matching row. On any listed failure the
	 * list becomes null and the exception goes to lastDowntimeProblem, but the timestamp is still
	 * set. So a failed result is served until the next successful Update or setDowntimesRotten.
	 */
	protected void fetchDownTimes() {
		ArrayList<Downtime> dt = new ArrayList<Downtime>();
		downtimesLastUpdate = null;
		lastDowntimeProblem = null;
		try {
			String URL = String.format("%sextinfo.cgi?type=6%s", cgiurl,
					usejson ? "&jsonoutput" : "");
			HttpGet http = new HttpGet(URL);
			fillHttpRequestBase(http);
			String resp = HttpFetch(http, httpRetryCount, httpRetrySleep * 1000);
			Matcher matchers = downTimeExtractor.matcher(resp);
			while (matchers.find()) {
				dt.add(Downtime.fromMatcher(matchers));
			}
			// Drops the spare capacity of the finished list.
			dt.trimToSize();
		} catch (ClientProtocolException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		} catch (IOException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		} catch (InterruptedException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		} catch (KeyStoreException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		} catch (NoSuchAlgorithmException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		} catch (CertificateException e) {
			dt = null;
			e.printStackTrace();
			lastDowntimeProblem = e;
		}

		// assinging
		downtimes = dt;
		// The timestamp records the attempt, so a failed fetch is not repeated on every call to
		// getDowntimes.
		downtimesLastUpdate = new Date();
	}

	public void setCommentsRotten() {
		commentLastUpdate = null;
	}

	/**
	 * Same staleness rule as isDowtimesRotten, applied to the comment timestamp.
	 */
	public boolean isCommentRotten() {
		if ((commentLastUpdate == null) || (lastOkDate == null)) {
			return true;
		}
		return (commentLastUpdate.getTime() < lastOkDate.getTime());
	}

	public ArrayList<Comment> getComments() {
		if (isCommentRotten()) {
			fetchComments();
		}

		return comments;
	}

	/**
	 * Same flow as fetchDownTimes for extinfo type 3. It reuses downTimeExtractor because that
	 * pattern also accepts comment row classes, and it records failures in lastCommentProblem.
	 */
	protected void fetchComments() {
		ArrayList<Comment> dt = new ArrayList<Comment>();
		commentLastUpdate = null;
		lastCommentProblem = null;
		try {
			String URL = String.format("%sextinfo.cgi?type=3%s",
					cgiurl, usejson ? "&jsonoutput" : "");
			HttpGet http = new HttpGet(URL);
			fillHttpRequestBase(http);
			String resp = HttpFetch(http, httpRetryCount, httpRetrySleep * 1000);
			Matcher matchers = downTimeExtractor.matcher(resp);
			while (matchers.find()) {
				dt.add(Comment.fromMatcher(matchers));
			}
			dt.trimToSize();
		} catch (ClientProtocolException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		} catch (IOException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		} catch (InterruptedException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		} catch (KeyStoreException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		} catch (NoSuchAlgorithmException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		} catch (CertificateException e) {
			dt = null;
			e.printStackTrace();
			lastCommentProblem = e;
		}

		// assinging
		comments = dt;
		commentLastUpdate = new Date();
	}

	/**
	 * Uses a plain CompressedResponseHandler.
	 */
	public String HttpFetch(HttpRequestBase http, int retry, int retrytime)
			throws ClientProtocolException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			InterruptedException {
		return HttpFetch(http, retry, retrytime,
				new CompressedResponseHandler());
	}

	/**
	 * Guarded attempts are counted by the httpRetryCount field and spaced by httpRetrySleep
	 * seconds. Each attempt builds a new client and reuses the same request object and
	 * localContext. After the loop, one more attempt runs without protection, so its exception
	 * reaches the caller.
	 */
	public String HttpFetch(HttpRequestBase http, int retry, int retrytime,
			CompressedResponseHandler reshandler)
					throws ClientProtocolException, IOException, InterruptedException,
					KeyStoreException, NoSuchAlgorithmException, CertificateException {
		String resp = null;

		httpCurrentRetry = 0;
		while (httpCurrentRetry < httpRetryCount) {
			httpCurrentRetry = httpCurrentRetry + 1;

			try {
				HttpClient client = getDefaultHttpClient();
				// A null body raises no exception, so the loop tries again without sleeping.
				resp = client.execute(http, reshandler, localContext);
				compressedResponse = reshandler.wasCompressed;

				if (resp != null)
					return resp;
			} catch (Exception e) {
				if (UpdateService.printStackTraces)
					e.printStackTrace();
				Log.d(TAG, "Retrying due to " + e.getClass().getSimpleName()
						+ " " + e.getMessage());

				// Sleep before retry
				if (httpRetrySleep > 0) {
					try {
						Log.d(TAG,
								String.format("Sleeping for %s seconds",
										httpRetrySleep));
						Thread.sleep(httpRetrySleep * 1000);
					} catch (InterruptedException e1) {
						if (UpdateService.printStackTraces)
							e1.printStackTrace();
					}
				}
			}
		}

		// try again but without protection this time so the user gets to know
		// something is wrong
		HttpClient client = getDefaultHttpClient();
		// With httpRetryCount 0 this is the only request sent.
		resp = client.execute(http, reshandler, localContext);
		compressedResponse = reshandler.wasCompressed;
		if (resp != null)
			return resp;
		return null;
	}

	/**
	 * Builds a new client on every call, configured with the timeout, the client certificate and
	 * the insecure_certificate flag. Without enableQuickAuth and with both credentials set, it
	 * registers credentials for any scope plus the NTLM scheme. Both setCredentials calls use the
	 * same AuthScope.ANY key, so the NT credentials set last are the ones the provider keeps.
	 */
	public DefaultHttpClient getDefaultHttpClient()
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		DefaultHttpClient httpclient = CreateHttpClient
				.getGenericHttpClient(httpTimeout, certificate,
						certpasswd, insecure_certificate);

		if (enableQuickAuth == false && username != null && password != null) {
			CredentialsProvider client = httpclient.getCredentialsProvider();

			UsernamePasswordCredentials crd = new UsernamePasswordCredentials(
					username, password);
			client.setCredentials(new AuthScope(AuthScope.ANY), crd);

			httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
			// The domain and workstation are passed as empty strings.
			NTCredentials ntcreds = new NTCredentials(username, password, "", "");
			client.setCredentials(new AuthScope(AuthScope.ANY), ntcreds);
		}

		return httpclient;
	}

	/**
	 * method to consolidate informations obtained from host.cgi with those
	 * fetched from services.cgi, usefull to get host output on collapsed hosts.
	 * 
	 * @param response
	 */
	protected void ConsolidateWithHostResponse(String response) {

		// Flags gather over successive chunks and are cleared only after a chunk that yields a
		// host row, so markers in chunks without a row carry over to the next host.
		boolean hasack = false;
		boolean hassched = false;
		boolean hasnotifdisabled = false;
		boolean hasPNP = false;
		boolean hasFlapping = false;
		boolean sort_needed = false;

		// handle pages where "&" is html encoded
		String[] fetchedhosts = response.split("extinfo.cgi\\?type=1&host=");
		if ((fetchedhosts.length == 1)
				&& (response
						.contains("extinfo.cgi?type=1&amp;host="))) {
			response = response.replace("&amp;", "&").replace('"', '\'');
			fetchedhosts = response.split("extinfo.cgi\\?type=1&host=");
		}

		for (String fetchedhost : fetchedhosts) {
			// Skips the table header chunk that holds the sort links.
			if (fetchedhost.contains("Sort by host name"))
				continue;

			if (fetchedhost.contains("This host is currently in a period of scheduled downtime")
					|| fetchedhost
					.contains("Per&iacute;odo de parada agendado para este host")) {
				hassched = true;
			}
			if (fetchedhost.contains("This host problem has been acknowledged")
					|| fetchedhost
					.contains("Este problema j&aacute; &eacute; conhecido")) {
				hasack = true;
			}
			if (fetchedhost
					.contains("Notifications for this host have been disabled")
					|| fetchedhost
					.contains("As notifica&ccedil;&otilde;es para este host foram desabilidatas")) {
				hasnotifdisabled = true;
			}
			if (fetchedhost.contains("This host is flapping between states")
					|| fetchedhost
					.contains("Este host esta com status inconstantes")) {
				hasFlapping = true;
			}

			if (fetchedhost.toLowerCase().contains("pnp/index.php")
					|| fetchedhost.toLowerCase().contains("pnp4nagios/index.php")) {
				hasPNP = true;
			}

			// missused matchers, but it helps us to extract information
			Matcher missused = HostInfoExtractor.matcher(fetchedhost);
			if (missused.find()) {
				boolean isnew = false;

				// Get host name
				String tempstr = fetchedhost.split("'", 2)[0];
				tempstr = tempstr.split("#", 2)[0];
				String hostname = URLDecoder.decode(tempstr);

				// Hosts already built by the service parse are updated in place; unknown ones are
				// created and mark the list for sorting.
				Host oldhost = getTempHostByName(hostname);

				if (oldhost == null) {
					oldhost = new Host(hostname);
					isnew = true;
					sort_needed = true;
				}

				// we want to skip
				if (UpdateService.filters.matchHost(oldhost)) {
					isnew = false;
				}

				// set host state: 2 down, 1 unreachable, 0 up
				if (missused.group(1).equals("DOWN")) {
					oldhost.state = Host.ST_DOWN;
				} else if (missused.group(1).equals("UNREACHABLE")
						|| missused.group(1).equals("INACESS\u00cdVEL")) {
					// Any other state text leaves the state as it was.
					oldhost.state = Host.ST_UNREACHABLE;
				} else if (missused.group(1).equals("UP")) {
					oldhost.state = Host.ST_UP;
				}

				// host duration
				oldhost.lastCheck = missused.group(2).trim();
				oldhost.duration = missused.group(3).trim();
				// durationStringToSec returns 0 when the text has no duration and -1 when parsing
				// throws.
				oldhost.durationInSec = durationStringToSec(oldhost.duration);

				// message use last capture group that matched
				String message = missused.group(5);

				if (message == null) {
					message = missused.group(4);
				}

				// Groups 1 to 4 always take part in a successful match, so message is never null
				// here.
				oldhost.statusInfo = StringEscapeUtils
						.unescapeHtml(message.trim());

				// flags.
				oldhost.ack = hasack;
				oldhost.sched = hassched;
				oldhost.hasPNP = hasPNP;
				oldhost.isFlapping = hasFlapping;
				oldhost.notifdisabled = hasnotifdisabled;

				// it's now full, lets put it into temp list
				if (isnew) {
					// New hosts are appended at the end, which is why the list is sorted
					// afterwards.
					temphosts.add(oldhost);
					oldhost.parent = this;
				}
				hasFlapping = hasPNP = hasack = hassched = hasnotifdisabled = false;
			}
		}
		if (sort_needed) {
			// Sorts by Host's natural ordering and then trims spare capacity.
			Collections.sort(temphosts);
			temphosts.trimToSize();
		}
	}

	/**
	 * Try to guess which software is behind, also used later to display
	 * specific caps in preferences
	 * 
	 * @param output
	 */
	private void GuessSoftware(String output) {
		// The first finder to match wins. Opsview pages set only the version, so
		// runningSoftwareExtra keeps the null the caller put there. For example "Icinga 1.7.2"
		// yields ICINGA, version 1.7.2 and extra null.
		Matcher versionmatch = OpsviewFinder.matcher(output);
		if (versionmatch.find()) {
			runningSoftware = Constants.Software.OPSVIEW;
			runningSoftwareVersion = versionmatch.group(1);
			return;
		}
		versionmatch = IcingaFinder.matcher(output);
		if (versionmatch.find()) {
			runningSoftware = Constants.Software.ICINGA;
			runningSoftwareVersion = versionmatch.group(1);
			runningSoftwareExtra = versionmatch.group(2);
			return;
		}

		versionmatch = NagiosFinder.matcher(output);
		if (versionmatch.find()) {
			runningSoftware = Constants.Software.NAGIOS;
			runningSoftwareVersion = versionmatch.group(1);
			runningSoftwareExtra = versionmatch.group(2);
			return;
		}

		versionmatch = ThrukFinder.matcher(output);
		if (versionmatch.find()) {
			runningSoftware = Constants.Software.THRUK;
			runningSoftwareVersion = versionmatch.group(1);
			runningSoftwareExtra = versionmatch.group(2);
			return;
		}

	}

	/**
	 * Rebuilds temphosts from the service status HTML. The page is split on host links, so each
	 * chunk holds one host's service rows, split further on that host's service links. A host's
	 * state comes from the previous chunk, where its row starts, and the totals header and
	 * software version are read along the way. Always returns true.
	 */
	protected boolean ParseServiceResponse(String resp) {
		ArrayList<String> grouped = null;
		// 2 down, 1 unreachable, 0 up
		byte ishostdown = Host.ST_UP;
		// the chunk before a host link holds that host's state
		String previous = "";

		// vars used to make a host out of a list of services instead of a
		// state.cgi like.
		boolean hasack = false;
		boolean hassched = false;
		boolean hasnotifdisabled = false;
		boolean hasPNP = false;
		boolean hasFlapping = false;

		// reset host infos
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
		fhHeaderFound = false;

		// Dropping the old list means hosts that no longer appear on the page vanish after the
		// swap.
		temphosts = new ArrayList<Host>(); // we flush old data
		String[] fetchedhosts = resp.split("extinfo.cgi\\?type=1&host=");

		// handle pages where "&" is html encoded
		if ((fetchedhosts.length == 1)
				&& (resp.contains("extinfo.cgi?type=1&amp;host="))) {
			resp = resp.replace("&amp;", "&").replace('"', '\'');
			fetchedhosts = resp.split("extinfo.cgi\\?type=1&host=");
		}

		// assume that first part contains software version
		if (fetchedhosts.length >= 1) {
			runningSoftware = Constants.Software.UNKNOWN;
			runningSoftwareExtra = null;
			runningSoftwareVersion = null;
			GuessSoftware(fetchedhosts[0]);
			// may be usefull for debugging
			SplitSoftwareVersion();
		}

		for (String fetchedhost : fetchedhosts) {
			// The state class sits in the previous chunk, before the link to this host. If both
			// markers appear, the unreachable check runs last and wins.
			if (previous.contains("HOSTDOWN"))
				ishostdown = Host.ST_DOWN;
			if (previous.contains("HOSTUNREACHABLE"))
				ishostdown = Host.ST_UNREACHABLE;

			// These flags, like the state, reset only after a host chunk that has services, so
			// markers in a header chunk carry into the next host.
			if (fetchedhost.contains("This host is currently in a period of scheduled downtime")
					|| fetchedhost
					.contains("Per&iacute;odo de parada agendado para este host")) {
				hassched = true;
			}
			if (fetchedhost.contains("This host problem has been acknowledged")
					|| fetchedhost
					.contains("Este problema j&aacute; &eacute; conhecido")) {
				hasack = true;
			}
			if (fetchedhost
					.contains("Notifications for this host have been disabled")
					|| fetchedhost
					.contains("As notifica&ccedil;&otilde;es para este host foram desabilidatas")) {
				hasnotifdisabled = true;
			}
			if (fetchedhost.contains("This host is flapping between states")
					|| fetchedhost
					.contains("Este host esta com status inconstantes")) {
				hasFlapping = true;
			}

			/**
			 * Find out if PNP4Nagios is used
			 * <a href="'/pnp/index.php?host=example.com"
			 * onMouseOver='..><img'
			 * src='https://pnp.example.com/pnp4nagios/images/pnp_icon.gif'
			 * border=0></a>
			 */
			if (fetchedhost.toLowerCase().contains("pnp/index.php")
					|| fetchedhost.toLowerCase().contains("pnp4nagios/index.php")) {
				// The base URL is worked out from the first graph link only. i_start is the
				// position after the last single quote before the match, which starts the href
				// value, and i_end is the first "?" after it. A path starting with "/" is joined
				// to a prefix of cgiurl cut at the position StringTools.nthOccurrence gives for
				// the second "/". An absolute http link is kept as is, and anything else is
				// appended to cgiurl.
				if (PNPBaseUrl.equals("")) {
					int index = 0;
					if (fetchedhost.toLowerCase().contains("pnp/index.php")) {
						index = fetchedhost.indexOf("pnp/index.php");
					} else {
						index = fetchedhost.indexOf("pnp4nagios/index.php");
					}

					int i_start = fetchedhost.substring(0, index + 1)
							.lastIndexOf('\'') + 1;
					int i_end = fetchedhost.indexOf('?', index);

					if (i_end != -1) {
						String base = new String(fetchedhost.substring(i_start,
								i_end));

						if (base.startsWith("/")) {
							PNPBaseUrl = cgiurl.substring(0,
									StringTools.nthOccurrence(cgiurl, '/', 2))
									+ base;
						} else if (base.startsWith("http")) {
							PNPBaseUrl = base;
						} else {
							PNPBaseUrl = cgiurl + base;
						}

						Log.d(TAG, String.format("PNP4Nagios: %s", PNPBaseUrl));
					}
				}
				hasPNP = true;
			}

			// Chunks without a service link hold no services; they are only searched for the
			// totals header, whose host and service classes must use the same letter case.
			if (!fetchedhost.contains("extinfo.cgi?type=2&host=")) {
				// header with the host and service totals
				if ((fetchedhost.contains("CLASS='hostTotals") && fetchedhost
						.contains("CLASS='serviceTotals"))
						|| (fetchedhost.contains("class='hostTotals") && fetchedhost
								.contains("class='serviceTotals"))) {
					try {
						ExtractHeaderInfo(fetchedhost);
					} catch (Exception e) {
						// ExtractHeaderInfo can throw only on a number too large for int, and that
						// is just printed.
						e.printStackTrace();
					}
				}
			} else {
				// Dealing with services
				String tempstr = fetchedhost.split("'", 2)[0];
				tempstr = tempstr.split("#", 2)[0];
				String hostname = URLDecoder.decode(tempstr);
				// Each host chunk gets a new Host that takes the flags and state gathered so far.
				Host host = new Host(hostname);
				host.parent = this;
				host.ack = hasack;
				host.sched = hassched;
				host.notifdisabled = hasnotifdisabled;
				host.isFlapping = hasFlapping;
				host.state = ishostdown;
				host.hasPNP = hasPNP;

				// A filtered host is skipped with all its services, but the flags below are still
				// cleared.
				if (!UpdateService.filters.matchHost(host)) {
					temphosts.add(host);

					// host services are splitted in this way
					String[] services = fetchedhost
							.split("extinfo.cgi\\?type=2&host="
									+ hostname.replace(" ", "\\+")
									+ "&service=");

					// Service flags gather across rows until a complete service row uses them and
					// clears them.
					boolean svcack = false;
					boolean svcsched = false;
					boolean svcnotifdisabled = false;
					boolean svcFlapping = false;
					boolean svcPNP = false;

					for (String row : services) {
						/**
						 * Global stuff
						 */
						if (row.contains("This service problem has been acknowledged")
								|| row.contains("O problema deste servi&ccedil;o j&aacute; &eacute;")) {
							svcack = true;
						}
						if (row.contains("Notifications for this service have been disabled")
								|| row.contains("As notifica&ccedil;&otilde;es deste servi&ccedil;o foram desabilitadas")) {
							svcnotifdisabled = true;
						}
						if (row.contains("This service is currently in a period of scheduled downtime")
								|| row.contains("Este Servi&ccedil;o esta atualmente em per&iacute;odo de parada agendada")) {
							svcsched = true;
						}
						if (row.contains("This service is flapping between states")
								|| row.contains("Este servi&ccedil;o esta com status inconstantes")) {
							svcFlapping = true;
						}
						if (row.toLowerCase().contains("pnp/index.php")
								|| row.toLowerCase().contains("pnp4nagios/index.php")) {
							svcPNP = true;
						}
						/**
						 * Get service elements
						 */
						if (row.contains("</TR></TABLE></TD>")
								|| row.contains("</tr></table></td>")) {

							// Get service name
							String servicename = row.split("'", 2)[0];
							servicename = servicename.split("#", 2)[0];
							servicename = URLDecoder
									.decode(servicename);
							Service serv = new Service(servicename);
							serv.parent = host;
							serv.ack = svcack;
							serv.sched = svcsched;
							serv.notifdisabled = svcnotifdisabled;
							serv.isFlapping = svcFlapping;
							serv.hasPNP = svcPNP;

							Matcher matchers = MessageExtractor.matcher(row);

							grouped = new ArrayList<String>();
							while (matchers.find()) {
								// groupCount() reports the pattern's group count, which is 2 for
								// MessageExtractor, so every matched cell is collected.
								if (matchers.groupCount() == 2) {
									grouped.add(matchers.group(2));
								}
							}

							// The cells are status, last check, duration, attempts and status
							// text, and a sixth cell is ignored. For cells "CRITICAL", "x", "0d 1h
							// 2m 3s", "3/3" and "disk full", durationInSec becomes 3723 and the
							// attempts become 3 of 3.
							if ((grouped.size() == 5) || (grouped.size() == 6)) {
								serv.status = StringEscapeUtils.unescapeHtml(grouped
										.get(0)).trim();
								serv.lastcheck = StringEscapeUtils.unescapeHtml(grouped
										.get(1)).trim();
								serv.duration = StringEscapeUtils.unescapeHtml(grouped
										.get(2)).trim();
								serv.durationInSec = durationStringToSec(serv.duration);
								// Tags are stripped after unescaping, so escaped markup shown as
								// text is removed as well.
								serv.attempts = StringEscapeUtils.unescapeHtml(
										grouped.get(3)).replaceAll("\\<.*?>", "")
										.trim();
								serv.message = StringEscapeUtils.unescapeHtml(
										grouped.get(4)).replaceAll("\\<.*?>", "")
										.trim();

								// check services by name ans
								// message
								if (!UpdateService.filters.matchService(serv)
										&& !UpdateService.filters
										.matchMessage(serv)) {
									host.AddService(serv);
									serv.updateCounters();
									parseAttempts(serv);
								}
							} else {
								// must be one of them acces lack status pages,
								// try to retrieve that last value only
								// anyway
								parseAttempts(serv);
							}

							svcPNP = svcack = svcsched = svcFlapping = svcnotifdisabled = false;
						}
					}

					// if it only filtered services???
					if (host.getServiceCount() == 0) {
						try {
							// host doesn't hold any services, its invisible
							temphosts.remove(host);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						host.shrink();
						host.updateCounters();
					}
				}
				hasPNP = hasack = hassched = hasnotifdisabled = hasFlapping = false;
				// The next host starts as up unless the chunk before it carries a down or
				// unreachable marker.
				ishostdown = Host.ST_UP;
			}
			// Kept so the next round can read the state class of the host whose link ends this
			// chunk.
			previous = fetchedhost;
		}

		temphosts.trimToSize();
		return true;
	}

	/**
	 * Splits the version on dots, for example "1.10.2" into [1, 10, 2], and stops at the first
	 * part that isn't a number. Trailing empty parts are dropped by split, so "1.6." gives [1, 6].
	 * A null version leaves splittedVersion as it was.
	 */
	protected void SplitSoftwareVersion() {
		if (runningSoftwareVersion != null) {
			try {
				String[] splitted = runningSoftwareVersion.split("\\.");
				ArrayList<Integer> vers = new ArrayList<Integer>(
						splitted.length);
				for (String spl : splitted) {
					try {
						vers.add(Integer.parseInt(spl));
					} catch (Exception e) {
						break;
					}
				}
				splittedVersion = vers.toArray(new Integer[0]);
			} catch (Exception e) {
				splittedVersion = null;
			}
		}
	}

	protected void ExtractHeaderInfo(String fetchedhost) {
		// Stays true only if both totals rows are found.
		fhHeaderFound = true;

		// reset stuff
		fhHostTotal = 0;
		fhHostPending = 0;
		fhHostUnreachable = 0;
		fhHostDown = 0;
		fhHostUp = 0;

		Matcher matchers = headerHostsExtractor.matcher(fetchedhost);
		if (matchers.find()) {
			fhHostUp = Integer.parseInt(matchers.group(1));
			fhHostDown = Integer.parseInt(matchers.group(2));
			fhHostUnreachable = Integer.parseInt(matchers.group(3));
			fhHostPending = Integer.parseInt(matchers.group(4));
			// Totals are sums of the captured cells, not read from the page; for example 10, 1, 0
			// and 2 give 13.
			fhHostTotal = fhHostUp + fhHostDown + fhHostUnreachable
					+ fhHostPending;
		} else {
			fhHeaderFound = false;
		}

		// reset stuff
		fhServiceTotal = 0;
		fhServicePending = 0;
		fhServiceCritical = 0;
		fhServiceUnknown = 0;
		fhServiceWarning = 0;
		fhServiceOk = 0;

		matchers = headerServicesExtractor.matcher(fetchedhost);
		if (matchers.find()) {
			fhServiceOk = Integer.parseInt(matchers.group(1));
			fhServiceWarning = Integer.parseInt(matchers.group(2));
			fhServiceUnknown = Integer.parseInt(matchers.group(3));
			fhServiceCritical = Integer.parseInt(matchers.group(4));
			fhServicePending = Integer.parseInt(matchers.group(5));

			// Same rule for services: the five captured cells are added to give the total.
			fhServiceTotal = fhServiceOk + fhServiceWarning
					+ fhServiceUnknown + fhServiceCritical
					+ fhServicePending;
		} else {
			fhHeaderFound = false;
		}
	}

	/**
	 * Computes counters from temphosts and applies silences from the UpdateService silence
	 * manager. Silences are first marked on matching hosts and services or dropped when
	 * hasToBeRemoved says so. A sweep then removes recovered, vanished or expired ones, and any
	 * change is committed once. It then counts hosts for display and for notifications and sums
	 * each host's service counters.
	 */
	public void updateCounters() {
		// purge counters
		Arrays.fill(this.serviceCounter, 0);
		Arrays.fill(this.serviceCounter4Notif, 0);
		Arrays.fill(this.hostCounter, 0);
		Arrays.fill(this.hostCounter4Notif, 0);

		// calcuate counters
		if (temphosts != null) {
			if (UpdateService.getSilenceManager() != null) {
				boolean commitneeded = false;
				HashMap<String, SilenceDefinition> silences = UpdateService
						.getSilenceManager().getSilences(instancename);

				if (silences != null) {
					for (Host h : temphosts) {
						// for hosts
						String shortkey = h.hostname + '\0';

						if (silences.containsKey(shortkey)) {
							if (silences.get(shortkey).hasToBeRemoved(h)) {
								silences.remove(shortkey);
								commitneeded = true;
							} else
								h.silenced = true;
						}

						for (Service s : h.getServices()) {
							shortkey = h.hostname + '\0' + s.servicename;

							if (silences.containsKey(shortkey)) {
								if (silences.get(shortkey).hasToBeRemoved(s)) {
									silences.remove(shortkey);
									commitneeded = true;
								} else
									s.silenced = true;
							}
						}
					}

					// remove recovered, vanished or expired silences
					int now = (int) ((new Date()).getTime() / 1000);
					// Keys are collected and removed after the loop over silences.values(),
					// because removing entries during that loop would break the iteration.
					ArrayList<String> toremove = new ArrayList<String>();
					for (SilenceDefinition ss : silences.values()) {
						boolean removeit = false;
						Host h = getTempHostByName(ss.host);

						// Unless a silence is UNTIL_EXPIRATION_ONLY, it is dropped when its host
						// is up, when its service is gone or OK, or when its host is no longer
						// listed.
						if (ss.sticky != Constants.StickyTypes.UNTIL_EXPIRATION_ONLY && h != null) {
							if ("".equals(ss.service)) {
								if (h.state == Host.ST_UP)
									removeit = true;
							} else {
								Service s = h.getServiceByName(ss.service);
								if (s == null || s.i_status == Constants.ST_OK)
									removeit = true;
							}
						} else if (ss.sticky != Constants.StickyTypes.UNTIL_EXPIRATION_ONLY) {
							removeit = true;
						}

						// An until of 0 means the silence never expires on time; any other past
						// value removes it whatever its sticky type.
						if (ss.until != 0 && now > ss.until) {
							removeit = true;
						}

						if (removeit)
							toremove.add(ss.getShortKey());
					}
					for (String s : toremove) {
						silences.remove(s);
						commitneeded = true;
					}
				}

				if (commitneeded)
					try {
						UpdateService.getSilenceManager().commit();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}

			boolean changed = false;
			for (Host host : temphosts) {
				// A true result from the host's own counter update marks the silences for a commit
				// at the end.
				if (host.updateCounters(true))
					changed = true;

				// Cleared every round so that only hosts passing the test below carry it.
				host.triggeredNotif = false;

				// update 4 notif counters as well, including tier2, silences
				// and skip settings
				if (host.state > Host.ST_UP
						&&
						// host skip conditions
						(!UpdateService.skiphostack4notif || !host.ack)
						&& (!UpdateService.skiphostsched4notif || !host.sched)
						&& (!UpdateService.skiphostnotifdisabled4notif || !host.notifdisabled)
						&& (!UpdateService.skiphostflapping4notif || !host.isFlapping)
						&&
						// tier2 conditions
						(UpdateService.tier2_mode == false || host.durationInSec >= UpdateService.tier2_delay)
						&&
						// silenced
						host.silenced == false && host.inNotificationPeriod != 0
						&& (
						// check unreachable for host
								(host.state == Host.ST_UNREACHABLE && !UpdateService.skipunreachable)
								||
								// host down can always be a critical
								(host.state == Host.ST_DOWN && UpdateService.notifHostCrit
										.equals("never") == false))) {
					this.hostCounter4Notif[host.state]++;
					host.triggeredNotif = true;

					// Silences the host right away unless silencing is deferred until the alert is
					// opened; failures are ignored.
					if (UpdateService.autoSilence
							&& !UpdateService.autoSilenceOnOpen) {
						try {
							UpdateService.getSilenceManager().autoSilence(
									host);
							host.silenced = true;

							changed = true;
						} catch (Exception e) {
							// we can ignore it
						}
					}
				}

				// A notifying host always counts for display; any other host counts unless an
				// enabled skip setting matches its ack, downtime, disabled-notification or
				// flapping flag.
				if (host.triggeredNotif
						|| ((false == UpdateService.skiphostack || false == host.ack)
								&& (false == UpdateService.skiphostsched || false == host.sched)
								&& (false == UpdateService.skiphostnotifdisabled || false == host.notifdisabled)
								&& (false == UpdateService.skiphostflapping || false == host.isFlapping)
						)) {

					this.hostCounter[host.state]++;
				}

				// for services
				for (byte i = 0; i < 5; i++) {
					this.serviceCounter[i] += host.serviceCounter[i];
					this.serviceCounter4Notif[i] += host.serviceCounter4Notif[i];
				}
			}
			if (changed) {
				try {
					// A single commit covers both host counter changes and auto-silences.
					UpdateService.getSilenceManager().commit();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lists the published hosts, not the temporary list.
	 */
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append(String.format("Instance(%s)\n", this.instancename));
		for (Iterator<Host> i = this.iterator(); i.hasNext();) {
			Host h = i.next();
			strb.append(h.toString());
		}
		return strb.toString();
	}

	/**
	 * These counts read the published hosts, so they reflect the last successful swap.
	 */
	public int getHostCount() {
		return hosts.size();
	}

	public int getServiceCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.getServiceCount();
		}
		return result;
	}

	/**
	 * Each sum adds the host-level counter field of the same name.
	 */
	public int getServiceUnrecCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.UNREC;
		}
		return result;
	}

	public int getServiceOkCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.OK;
		}
		return result;
	}

	public int getServiceWarnCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.WARN;
		}
		return result;
	}

	public int getServiceCritCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.CRIT;
		}
		return result;
	}

	public int getServiceUnknCount() {
		int result = 0;
		for (Host h : hosts) {
			result += h.UNKN;
		}
		return result;
	}

	public ArrayList<Host> getHosts() {
		return hosts;
	}

	/**
	 * Linear search that returns the first name match; it needs temphosts to be non-null, so it
	 * only works before pivotHostLists.
	 */
	public Host getTempHostByName(String name) {

		for (Host h : temphosts) {
			if (h.hostname.equals(name))
				return h;
		}
		return null;
	}

	/**
	 * Same linear search over the published list.
	 */
	public Host getHostByName(String name) {

		for (Host h : hosts) {
			if (h.hostname.equals(name))
				return h;
		}
		return null;
	}

	/**
	 * @category HttpRequests
	 */
	public HttpRequestBase fillHttpRequestBase(HttpRequestBase http) {
		// setHeader replaces any earlier value, so calling this twice on one request adds no
		// duplicate.
		http.setHeader("User-Agent", "aNag/" + aNag.version);
		// Sends credentials without waiting for a challenge, as Base64 of "user:pass" in the
		// platform's default charset; "u:p" becomes "Basic dTpw".
		if (enableQuickAuth && username != null && password != null
				&& (type == InstanceType.ICINGA_NAGIOS_HTML || type == InstanceType.ICINGA_1_6_JSON || type == InstanceType.ICINGA2API)) {
			http.setHeader(
					"Authorization",
					"Basic "
							+ Base64.encodeBytes((username + ":" + password)
									.getBytes()));
		}
		// The containsHeader check keeps a second call from adding a second Accept-Encoding
		// header.
		if (!UpdateService.dont_accept_gzip)
			if (!http.containsHeader("Accept-Encoding")) {
				http.addHeader("Accept-Encoding", "gzip");
			}

		// Every request, including status fetches, carries cmd.cgi as its Referer.
		http.setHeader("Referer", String.format("%scmd.cgi", cgiurl));

		return http;
	}

	/**
	 * True only for ICINGA with at least two version parts and a major version above 1, or 1.6 and
	 * later. So 1.5 gives false, 1.6.1 true, 2.0 true, and a lone "2" false.
	 */
	public boolean supportExpireAck() {
		// icinga 1.6 or later
		if (runningSoftware == Constants.Software.ICINGA) {
			if (splittedVersion != null && splittedVersion.length >= 2) {
				// 2.x ??
				if (splittedVersion[0] > 1)
					return true;

				// >= 1.6
				if (splittedVersion[0] == 1 && splittedVersion[1] >= 6)
					return true;
			}
		}

		return false;
	}

	/**
	 * Posts a cancel command for one downtime, with cmd_typ chosen by whether the downtime has a
	 * service. The nagFormId fetch reuses cmd_typ and down_id to load the matching form. It
	 * returns the raw page without touching the local list; removeDowntimeById does that.
	 */
	public String removeDowntime(Downtime downtime)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException,
			JSONException {
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("down_id", Integer
				.toString(downtime.id)));
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		if (downtime.service == null) {
			parameters.add(new BasicNameValuePair("cmd_typ", "78"));
		} else {
			parameters.add(new BasicNameValuePair("cmd_typ", "79"));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * Removes entries from the local list only. It first removes, recursively, every downtime
	 * whose trigger_id is this id, then the entry itself. For A(1), B(2, triggered by 1) and C(3,
	 * triggered by 2), removing 1 removes C, then B, then A.
	 */
	public boolean removeDowntimeById(int id) {
		// null after a failed fetch: nothing to remove
		if (downtimes == null)
			return false;
		for (int i = 0; i < downtimes.size(); i++) {
			Downtime dt = downtimes.get(i);

			if (dt.trigger_id == id) {
				if (removeDowntimeById(dt.id)) {
					// loop again, from index 0 once i++ has run
					i = -1;
				}
			}
		}

		for (int i = 0; i < downtimes.size(); i++) {
			if (downtimes.get(i).id == id) {
				downtimes.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as removeDowntime for comments, sending com_id and a cmd_typ chosen by whether the
	 * comment has a service.
	 */
	public String removeComment(Comment comment)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("com_id", Integer
				.toString(comment.id)));
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		if (comment.service == null) {
			parameters.add(new BasicNameValuePair("cmd_typ", "2"));
		} else {
			parameters.add(new BasicNameValuePair("cmd_typ", "4"));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * Removes the first local entry with this id and leaves the server unchanged.
	 */
	public boolean removeCommentById(int id) {
		// null after a failed fetch: nothing to remove
		if (comments == null)
			return false;
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).id == id) {
				comments.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * For example "1d 2h 3m 4s" gives 86400 + 7200 + 180 + 4 = 93784. Text without a match gives
	 * 0, and a parse failure or null input gives -1 after printing the stack trace.
	 */
	public int durationStringToSec(String duration) {
		try {
			if (this.durationMatcher == null)
				this.durationMatcher = durationExtractor.matcher(duration);
			else
				this.durationMatcher.reset(duration);

			int secondat = 0;

			if (durationMatcher.find()) {
				secondat = secondat
						+ Integer.parseInt(durationMatcher.group(1))
						* 24
						* 3600;
				secondat = secondat
						+ Integer.parseInt(durationMatcher.group(2)) * 3600;
				secondat = secondat
						+ Integer.parseInt(durationMatcher.group(3)) * 60;
				secondat = secondat
						+ Integer.parseInt(durationMatcher.group(4));
			}
			return secondat;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Send a Post Request to CGI
	 * 
	 * @param parameters
	 * @return HTTP response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 * @throws java.text.ParseException
	 */
	public String PostCMD(ArrayList<NameValuePair> parameters)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException,
			java.text.ParseException {

		// With url null the nagFormId is added and the post goes to cmd.cgi.
		return PostCMD(parameters, null, null, null);
	}

	/**
	 * second flavor, adds the nagFormId when posting to cmd.cgi
	 * 
	 * @param parameters
	 * @param url
	 * @param host
	 * @param service
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 * @throws java.text.ParseException
	 */
	public String PostCMD(ArrayList<NameValuePair> parameters, String url,
			Host host, Service service) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException, java.text.ParseException {

		// With a url given, no nagFormId is added and the parameters are posted to that url as
		// they are.
		HttpClient client = getDefaultHttpClient();

		if (url == null) {
			this.addNagFormId(parameters, null);
		}

		String commitpage = (url == null) ? String.format("%scmd.cgi", this
				.cgiurl) : url;

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * Does nothing if a nagFormId is already present, and never adds one for ICINGA. Otherwise it
	 * reads the id from the given form html, or fetches the form when none is given. If no id is
	 * found, the parameters stay unchanged and the command goes out without one.
	 */
	protected void addNagFormId(ArrayList<NameValuePair> parameters,
			String response) {
		// 1. check if does not already defined
		for (NameValuePair nvp : parameters) {
			if ("nagFormId".equals(nvp.getName())) {
				return;
			}
		}

		// not done for icinga
		if (runningSoftware != Constants.Software.ICINGA) {
			// 2. if not already defined fetch it
			if (response == null) {
				response = fetchNagFormIdForm(parameters);
			}

			// 3. extract.
			if (response != null) {
				Matcher match = nagFormIdExtractor.matcher(response);
				if (match.find()) {
					parameters.add(new BasicNameValuePair("nagFormId", match.group(1)));
				}
			}
		}
	}

	/**
	 * Rebuilds the GET URL of the command's form from the same parameters. cmd_typ is required,
	 * other known keys are appended URL-encoded, and a repeated key uses its last value. For
	 * cmd_typ 34, host "a b" and service "x" the URL is cgiurl +
	 * "cmd.cgi?cmd_typ=34&host=a+b&service=x". Any failure returns null.
	 */
	private String fetchNagFormIdForm(ArrayList<NameValuePair> parameters) {

		String cmd_typ = null;
		String host = null;
		String service = null;
		String backend = null;
		String down_id = null;
		String com_id = null;

		for (NameValuePair param : parameters) {
			String key = param.getName();
			if ("cmd_typ".equals(key)) {
				cmd_typ = param.getValue();
			} else if ("host".equals(key)) {
				host = param.getValue();
			} else if ("service".equals(key)) {
				service = param.getValue();
			} else if ("backend".equals(key)) {
				backend = param.getValue();
			} else if ("down_id".equals(key)) {
				down_id = param.getValue();
			} else if ("com_id".equals(key)) {
				com_id = param.getValue();
			}
		}

		if (cmd_typ == null) {
			// unable to fetch
			return null;
		}
		String commitpage;
		try {
			StringBuilder builder = new StringBuilder(cgiurl);
			builder.append("cmd.cgi?cmd_typ=");
			builder.append(URLEncoder.encode(cmd_typ));
			if (host != null) {
				builder.append("&host=");
				builder.append(URLEncoder.encode(host));
			}
			if (service != null) {
				builder.append("&service=");
				builder.append(URLEncoder.encode(service));
			}
			if (backend != null) {
				builder.append("&backend=");
				builder.append(URLEncoder.encode(backend));
			}
			if (down_id != null) {
				builder.append("&down_id=");
				builder.append(URLEncoder.encode(down_id));
			}
			if (com_id != null) {
				builder.append("&com_id=");
				builder.append(URLEncoder.encode(com_id));
			}

			commitpage = builder.toString();

			HttpClient client = getDefaultHttpClient();
			HttpGet http = new HttpGet(commitpage);

			fillHttpRequestBase(http);
			return client.execute(http, new CompressedResponseHandler(),
					localContext);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 */
	public String recheck(Service s) throws ClientProtocolException,
			IOException, ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException,
			JSONException {
		// Works in two steps: it GETs the recheck form to read the server's prefilled start time,
		// then posts the command with that time.
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String formpage = String.format("%scmd.cgi?cmd_typ=7&host=%s&service=%s&force_check", cgiurl,
				URLEncoder.encode(s.parent.hostname), URLEncoder.encode(
						(s.service_description != null) ? s.service_description : s.servicename)
				);
		HttpGet httpreq = new HttpGet(formpage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		// A denial or CSRF page is returned as is, so the caller can pass it to
		// interpretCmdSubmitionResponse.
		if (html.contains("It appears as though you do not have permission to perform any commands")
				|| html.contains("Error: This appears to be a CSRF attack")) {
			return html;
		}

		Matcher match = timeExtractor.matcher(html);
		String servertime = null;
		// The first start input wins.
		while (match.find()) {
			if (match.group(1).equals("start")) {
				servertime = match.group(2);
				break;
			}
		}

		if (servertime == null) {
			throw new ParseException("Unable to retrieve server time");
		}

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("cmd_typ", "7"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		// The form html is passed in, so the nagFormId comes from it instead of a second fetch.
		this.addNagFormId(parameters, html);
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));
		parameters.add(new BasicNameValuePair("force_check", "on"));
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("start_time", servertime));

		// A second client still shares localContext, so session cookies carry over.
		HttpClient client2 = getDefaultHttpClient();
		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client2.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * 
	 * @param s
	 * @param comment
	 * @param forced
	 * @param broadcast
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendCustomNoficication(Service s, String comment,
			boolean forced, boolean broadcast)
					throws ClientProtocolException, IOException,
					KeyStoreException, NoSuchAlgorithmException,
					CertificateException, JSONException {
		// Posts a custom service notification; the broadcast and forced options are sent as "on"
		// only when set.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_typ", "160"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));

		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));

		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));

		if (broadcast) {
			parameters
			.add(new BasicNameValuePair("broadcast_notification", "on"));
		}
		if (forced) {
			parameters.add(new BasicNameValuePair("forced", "on"));
		}

		this.addNagFormId(parameters, null);

		HttpPost http = new HttpPost(String.format("%scmd.cgi", cgiurl));
		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @param comment
	 * @param persistent
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendComment(Service s, String comment, boolean persistent)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		// Posts a service comment, with persistent sent as "on" only when requested.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));

		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));

		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_typ", "3"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));

		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));
		if (persistent) {
			parameters.add(new BasicNameValuePair("persistent", "on"));
		}

		this.addNagFormId(parameters, null);

		HttpPost http = new HttpPost(String.format("%scmd.cgi", cgiurl));
		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * Classifies a command response by text markers in order: denial, date format, CSRF, then
	 * success phrases. Because denial is checked first, a page with both a denial and a success
	 * phrase counts as a failure. A page with no known marker yields false with the title "???".
	 * resp must not be null.
	 */
	public CmdSubmitionResult interpretCmdSubmitionResponse(String resp) {
		String result = null;
		String text = null;

		if (resp.contains("Sorry, but you are not authorized to commit the specified command")
				|| resp.contains("It appears as though you do not have permission to perform any commands")
				|| resp.contains("esta autorizado a confirmar este comando espec&iacute;fico.")
				|| resp.contains("Not Authorized")) {
			result = "Failed";
			text = "The server told you are not authorized to submit command";
			return new CmdSubmitionResult(false, result, text);
		} else if (resp.contains("date format couldn't be recognized correctly")) {
			result = "Failed";
			text = "The server did not recognized date format";
			return new CmdSubmitionResult(false, result, text);
		} else if (resp.contains("Error: This appears to be a CSRF attack")) {
			result = CSRF_TITLE;
			text = CSRF_MESSAGE;
			return new CmdSubmitionResult(false, result, text);
		} else if ((resp.contains("Your command request was successfully submitted to Nagios for processing"))
				|| resp.contains("Your command requests were successfully submitted to Icinga for processing")
				|| resp.contains("Sua requisi&ccedil;&atilde; de comando foi submetida com sucesso para o ITPMonitor para processamento")
				|| resp.contains("Your command request was successfully submitted to")
				|| resp.contains("Downtime submitted for")
				|| resp.contains("Acknowledgements submitted")) {
			result = "Success";
			text = "Command request was successfully submitted, "
					+ "please wait a bit before refreshing";

			return new CmdSubmitionResult(true, result, text);
		}

		result = "???";
		text = "The server responds but can't determine if things goes well";
		return new CmdSubmitionResult(false, result, text);
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ParseException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	/**
	 * Reads "current/total" from s.attempts into current_attempt and total_attempt; an empty or
	 * unreadable text leaves them as they are.
	 */
	public void parseAttempts(Service s) {
		// Only the first match is used: "2 / 3" gives 2 and 3, and "1/3 then 2/3" gives 1 and 3.
		Matcher m = attemptsExtractor.matcher(s.attempts);
		if (m.find()) {
			s.current_attempt = Short.parseShort(m.group(1));
			s.total_attempt = Short.parseShort(m.group(2));
		}
	}

	/**
	 * GETs the service downtime form. Unlike recheck, each start and end time match overwrites the
	 * last, so the last input wins. Trigger sources get "N/A" at index 0 only when at least one
	 * exists, so two sources give ["N/A", s1, s2]. A missing start time throws ParseException, and
	 * OpsPostURL keeps the last form action found.
	 */
	public DowntimeElements getDowntimeElements(Service s) throws ParseException, ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String formpage = String.format("%scmd.cgi?cmd_typ=56&host=%s&service=%s", cgiurl, URLEncoder.encode(s.parent.hostname),
				URLEncoder.encode((s.service_description != null) ? s.service_description : s.servicename));
		HttpGet httpreq = new HttpGet(formpage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		DowntimeElements ret = new DowntimeElements();

		// this is a good place to check some words
		if (html.contains("Do nothing with child hosts"))
			ret.hasChildHostProposal = true;

		Matcher match = timeExtractor.matcher(html);
		while (match.find()) {
			if (match.group(1).equals("start")) {
				ret.starttime = match.group(2);
			}
			if (match.group(1).equals("end")) {
				ret.endtime = match.group(2);
			}
		}

		// downtimes that can trigger this one
		match = triggeredbyExtractor.matcher(html);
		while (match.find()) {
			ret.triggersources.add(match.group(2));
		}
		// append a N/A if needed.
		if (ret.triggersources.size() != 0)
			ret.triggersources.add(0, "N/A");

		if (ret.starttime == null) {
			throw new ParseException("Unable to retrieve server time");
		}

		// now some opsview stunt
		if (html.contains("action=\"/state/")) {
			match = opsViewDTPostExtrator.matcher(html);
			while (match.find()) {
				ret.isOpsView = true;
				ret.OpsPostURL = match.group(1);
			}
		}

		return ret;
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String removeAck(Service s) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		// Posts the acknowledgement removal for one service and returns the raw page.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "52"));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * 
	 * @category Service_Command
	 * @param s
	 * @param comment
	 * @param notify
	 * @param persistent
	 * @param sticky
	 * @param endTime : human readable format. IMPORTANT: first call
	 *            getAckEndTime() to retrieve prefilled field of the server
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String setAck(Service s, String comment, boolean notify,
			boolean persistent, boolean sticky, String endTime)
					throws ClientProtocolException, IOException,
					KeyStoreException, NoSuchAlgorithmException,
					CertificateException, JSONException {
		// Posts the acknowledgement, adding end_time and use_ack_end_time only for a non-empty
		// endTime. If the reply holds a comment_form, a second post to getOpsBaseURL() +
		// "/status/service/acknowledge" sends the comment with ".auth_cookie" taken from the
		// auth_tkt cookie. The second page is returned in place of the first.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "34"));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));

		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));
		// if supported only 1.6
		if (endTime != null && (!endTime.equals(""))) {
			parameters.add(new BasicNameValuePair("end_time", endTime));
			parameters.add(new BasicNameValuePair("use_ack_end_time", "on"));
		}
		if (notify) {
			// <input type='checkbox' name='send_notification'
			// value='1' checked>
			parameters.add(new BasicNameValuePair("send_notification", "1"));
		}
		if (persistent) {
			// <input type='checkbox' name='persistent' checked>
			parameters.add(new BasicNameValuePair("persistent", "on"));
		}
		if (sticky) {
			// <input type='checkbox' name='sticky_ack' value='1'
			// checked>
			parameters.add(new BasicNameValuePair("sticky_ack", "1"));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		// ack operation
		String retpage = client.execute(http, new CompressedResponseHandler(),
				localContext);

		// check here if it's an opsview Acknowledge
		// avoiding a redirect, catch the form stuff and perform
		// this
		if (retpage.contains("<form id=\"comment_form\" name=\"comment_form\" method=\"post\">")) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("comment", comment));
			params.add(new BasicNameValuePair("submit", "Submit"));
			// The host and service name are URL-encoded here and encoded again by the form entity.
			// Host "a b" with service "c" gives a+b;c, which is sent as a%2Bb%3Bc.
			String str = java.net.URLEncoder.encode(s.parent.hostname)
					+ ";" + java.net.URLEncoder.encode(s.servicename);

			params.add(new BasicNameValuePair("service_selection", str));

			if (notify) {
				// <input type='checkbox' name='send_notification'
				// value='1' checked>
				params.add(new BasicNameValuePair("notify", "1"));
			}
			if (sticky) {
				params.add(new BasicNameValuePair("sticky", "1"));
			}

			// opsview needs auth_cookie parameter on these pages, lets fill it
			for (Cookie ck : cookieJar.getCookies()) {
				if (ck.getName().equals("auth_tkt")) {
					try {
						// The cookie value is URL-decoded before it is sent as a form field.
						String authtkt = java.net.URLDecoder.decode(
								ck.getValue(), "UTF-8");
						params.add(new BasicNameValuePair(".auth_cookie",
								authtkt));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

			// fetching second page.
			String ackComment = String.format("%s/status/service/acknowledge?"
					+ "host=%s&servicecheck=%s", this.getOpsBaseURL(),
					java.net.URLEncoder.encode(s.parent.hostname),
					java.net.URLEncoder.encode(s.servicename));
			HttpPost http2 = new HttpPost(ackComment);
			this.fillHttpRequestBase(http2);
			http2.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			retpage = client.execute(http2, new CompressedResponseHandler(),
					localContext);
			Log.d(Service.TAG, retpage);
		}

		return retpage;
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String enableNotif(Service s) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		// Same form as disableNotif but with a different cmd_typ; the response is returned raw.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "22"));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String disableNotif(Service s) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		// Differs from enableNotif only in cmd_typ.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "23"));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @param output
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendPassiveCheck(Service s, String output, int stateid)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		// Sends a passive result with stateid as a decimal plugin_state and empty performance
		// data.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "30"));
		// no perfdata will be sent
		parameters.add(new BasicNameValuePair("performance_data", ""));
		parameters.add(new BasicNameValuePair("plugin_output", output));
		parameters.add(new BasicNameValuePair("plugin_state", Integer
				.toString(stateid)));
		parameters.add(new BasicNameValuePair("host", s.parent.hostname4orders));
		if (s.parent.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", s.parent.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		parameters.add(new BasicNameValuePair("service",
				(s.service_description != null) ? s.service_description : s.servicename));
		this.addNagFormId(parameters, null);

		// post the command (easier way)
		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);

		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Service_Command
	 * @param s
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public CmdSubmitionResult getAckEndTime(Service s)
			throws ClientProtocolException, IOException, ParseException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Returns success with "end_time" as the title and the form's prefilled end time as the
		// text, meant to be passed to setAck. Denial, CSRF and a missing end time each return a
		// failure result instead; the first end input wins.
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String endtimepage = String.format("%scmd.cgi?cmd_typ=34&host=%s&service=%s",
				cgiurl, URLEncoder.encode(s.parent.hostname),
				URLEncoder.encode((s.service_description != null) ? s.service_description : s.servicename));
		HttpGet httpreq = new HttpGet(endtimepage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		if (html.contains("It appears as though you do not have permission to perform any commands")) {
			return new CmdSubmitionResult(false, "Error",
					"Server denied operation");
		}
		if (html.contains("Error: This appears to be a CSRF attack")) {
			return new CmdSubmitionResult(false, CSRF_TITLE, CSRF_MESSAGE);
		}

		Matcher match = timeExtractor.matcher(html);
		String servertime = null;
		while (match.find()) {
			if (match.group(1).equals("end")) {
				servertime = match.group(2);
				break;
			}
		}

		if (servertime == null) {
			return new CmdSubmitionResult(false, "Error",
					"Unable to retrieve server time");
		}
		return new CmdSubmitionResult(true, "end_time", servertime);
	}

	/**
	 * @category Host_Command
	 * @param host
	 * @param comment
	 * @param forced
	 * @param broadcast
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendCustomNoficication(Host host, String comment,
			boolean forced, boolean broadcast)
					throws ClientProtocolException, IOException,
					KeyStoreException, NoSuchAlgorithmException,
					CertificateException, JSONException {
		// Host version of the custom notification, with the same option handling and no service
		// field.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_typ", "159"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));

		parameters.add(new BasicNameValuePair("host", host.hostname4orders));
		if (host.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", host.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}

		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));

		if (broadcast) {
			parameters
			.add(new BasicNameValuePair("broadcast_notification", "on"));
		}
		if (forced) {
			parameters.add(new BasicNameValuePair("forced", "on"));
		}

		this.addNagFormId(parameters, null);

		HttpPost http = new HttpPost(String.format("%scmd.cgi", cgiurl));

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @param comment
	 * @param persistent
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendComment(Host h, String comment, boolean persistent)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {

		// Posts a host comment, with persistent sent as "on" only when requested.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_typ", "1"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));

		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}

		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));
		if (persistent) {
			parameters.add(new BasicNameValuePair("persistent", "on"));
		}

		this.addNagFormId(parameters, null);

		HttpPost http = new HttpPost(String.format("%scmd.cgi", cgiurl));
		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String removeAck(Host h) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, org.apache.http.ParseException, JSONException {
		// Posts the acknowledgement removal for a host.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "51"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String enableNotif(Host h) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		// Host notification switches; enableNotif and disableNotif differ only in cmd_typ.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "24"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String disableNotif(Host h) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "25"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public CmdSubmitionResult getAckEndTime(Host h)
			throws ClientProtocolException, IOException, ParseException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Same as the service version but reads the host acknowledgement form.
		HttpClient client = getDefaultHttpClient();
		// fetch server time
		String endtimepage = String.format("%scmd.cgi?cmd_typ=33&host=%s",
				cgiurl, java.net.URLEncoder.encode(h.hostname));
		HttpGet httpreq = new HttpGet(endtimepage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		if (html.contains("It appears as though you do not have permission to perform any commands")) {
			return new CmdSubmitionResult(false, "Error",
					"Server denied operation");
		}
		if (html.contains("Error: This appears to be a CSRF attack")) {
			return new CmdSubmitionResult(false, CSRF_TITLE, CSRF_MESSAGE);
		}

		Matcher match = timeExtractor.matcher(html);
		String servertime = null;
		while (match.find()) {
			if (match.group(1).equals("end")) {
				servertime = match.group(2);
				break;
			}
		}

		if (servertime == null) {
			return new CmdSubmitionResult(false, "Error",
					"Unable to retrieve server time");
		}
		return new CmdSubmitionResult(true, "end_time", servertime);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ParseException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String recheck(Host h) throws ClientProtocolException,
			IOException, ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException,
			JSONException {

		// Same two-step flow as the service recheck: read the form's start time, then post it back
		// with force_check.
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String formpage = String.format("%scmd.cgi?cmd_typ=96&host=%s&force_check",
				cgiurl, URLEncoder.encode(h.hostname));
		HttpGet httpreq = new HttpGet(formpage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		if (html.contains("It appears as though you do not have permission to perform any commands")
				|| html.contains("Error: This appears to be a CSRF attack")) {
			return html;
		}

		Matcher match = timeExtractor.matcher(html);
		String servertime = null;
		while (match.find()) {
			if (match.group(1).equals("start")) {
				servertime = match.group(2);
				break;
			}
		}

		if (servertime == null) {
			throw new ParseException("Unable to retrieve server time");
		}

		// SCHEDULE_FORCED_HOST_CHECK command
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("cmd_typ", "96"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));

		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, html);

		parameters.add(new BasicNameValuePair("force_check", "on"));
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("start_time", servertime));
		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * this will re-schedule all services for recheck
	 * 
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws ParseException
	 * @throws JSONException
	 */
	public String recheckall(Host h) throws ClientProtocolException,
			IOException, ParseException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException,
			JSONException {

		// Reads the start time from the host check form, then posts a different cmd_typ with that
		// time. The token comes from h.parent, which ParseServiceResponse sets to this instance.
		// The nagFormId is fetched with a GET built from cmd_typ 17, host and backend, because
		// null is passed here.
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String formpage = String.format("%scmd.cgi?cmd_typ=96&host=%s&force_check",
				cgiurl, URLEncoder.encode(h.hostname));
		HttpGet httpreq = new HttpGet(formpage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(),
				localContext);

		if (html.contains("It appears as though you do not have permission to perform any commands")
				|| html.contains("Error: This appears to be a CSRF attack")) {
			return html;
		}

		// now post the command parameters
		Matcher match = timeExtractor.matcher(html);
		String servertime = null;
		while (match.find()) {
			if (match.group(1).equals("start")) {
				servertime = match.group(2);
				break;
			}
		}

		if (servertime == null) {
			throw new ParseException("Unable to retrieve server time");
		}

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("cmd_typ", "17"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (h.parent.instanceToken != null) {
			parameters.add(new BasicNameValuePair("token",
					h.parent.instanceToken));
		}
		parameters.add(new BasicNameValuePair("force_check", "on"));
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("start_time", servertime));
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String enableAllNotif(Host h) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		// Host-wide notification switches; they differ only in cmd_typ.
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "28"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String disableAllNotif(Host h) throws ClientProtocolException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		HttpClient client = getDefaultHttpClient();
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "29"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * Returns the last match of Host.HostOrIPExtractor on the host's extinfo page. It gives an
	 * empty string when nothing matches and null after a request failure, which is only printed;
	 * client build errors propagate.
	 */
	public String getHostOrIP(Host h) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		HttpClient client = getDefaultHttpClient();

		String extinfopage = String.format("%sextinfo.cgi?type=1&host=%s",
				cgiurl, URLEncoder.encode(h.hostname));
		HttpGet httpreq = new HttpGet(extinfopage);
		fillHttpRequestBase(httpreq);
		CompressedResponseHandler reshandler = new CompressedResponseHandler();

		try {
			String html = client.execute(httpreq, reshandler, localContext);
			Matcher match = Host.HostOrIPExtractor.matcher(html);
			String hostorip = "";
			while (match.find()) {
				hostorip = match.group(1);
			}
			return hostorip;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String sendPassiveCheck(Host h, String output, int stateid)
			throws ClientProtocolException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		// Host version of the passive result, with its own cmd_typ and no service field.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "87"));
		// no perfdata will be sent
		parameters.add(new BasicNameValuePair("performance_data", ""));
		parameters.add(new BasicNameValuePair("plugin_output", output));
		parameters.add(new BasicNameValuePair("plugin_state", Integer
				.toString(stateid)));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));
		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", this.cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
		return client.execute(http, new CompressedResponseHandler(),
				localContext);
	}

	/**
	 * @category Host_Command
	 * @param h
	 * @return
	 * @throws ParseException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public DowntimeElements getDowntimeElements(Host h) throws ParseException, ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Same steps as the service version, using the host downtime form.
		HttpClient client = getDefaultHttpClient();

		// fetch server time
		String formpage = String.format("%scmd.cgi?cmd_typ=55&host=%s", cgiurl, URLEncoder.encode(h.hostname));
		HttpGet httpreq = new HttpGet(formpage);
		fillHttpRequestBase(httpreq);
		String html = client.execute(httpreq, new CompressedResponseHandler(), localContext);

		DowntimeElements ret = new DowntimeElements();

		// this is a good place to check some words
		if (html.contains("Do nothing with child hosts"))
			ret.hasChildHostProposal = true;

		Matcher match = timeExtractor.matcher(html);
		while (match.find()) {
			if (match.group(1).equals("start")) {
				ret.starttime = match.group(2);
			}
			if (match.group(1).equals("end")) {
				ret.endtime = match.group(2);
			}
		}

		// downtimes that can trigger this one
		match = triggeredbyExtractor.matcher(html);
		while (match.find()) {
			ret.triggersources.add(match.group(2));
		}
		// append a N/A if needed.
		if (ret.triggersources.size() != 0)
			ret.triggersources.add(0, "N/A");

		if (ret.starttime == null) {
			throw new ParseException("Unable to retrieve server time");
		}

		// now some opsview stunt
		if (html.contains("action=\"/state/")) {
			match = opsViewDTPostExtrator.matcher(html);
			while (match.find()) {
				ret.isOpsView = true;
				ret.OpsPostURL = match.group(1);
			}
		}

		return ret;
	}

	/**
	 * 
	 * @category Host_Command
	 * @param h
	 * @param comment
	 * @param notify
	 * @param persistent
	 * @param sticky
	 * @param endTime : human readable format. IMPORTANT: first call
	 *            getAckEndTime() to retrieve prefilled field of the server
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws JSONException
	 */
	public String setAck(Host h, String comment, boolean notify,
			boolean persistent, boolean sticky, String endTime)
					throws ClientProtocolException, IOException,
					KeyStoreException, NoSuchAlgorithmException,
					CertificateException, JSONException {
		// Host version of setAck. The optional second step sends host_selection and posts to the
		// acknowledge page with only the host in its URL.
		HttpClient client = getDefaultHttpClient();

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("btnSubmit", "Commit"));
		parameters.add(new BasicNameValuePair("cmd_mod", "2"));
		parameters.add(new BasicNameValuePair("cmd_typ", "33"));
		parameters.add(new BasicNameValuePair("host", h.hostname4orders));

		if (h.peer_key != null) {
			parameters.add(new BasicNameValuePair("backend", h.peer_key));
		}
		if (instanceToken != null) {
			parameters.add(new BasicNameValuePair("token", instanceToken));
		}

		parameters.add(new BasicNameValuePair("com_data", comment));
		parameters.add(new BasicNameValuePair("com_author", authorname));
		// if supported only 1.6
		if (endTime != null && (!endTime.equals(""))) {
			parameters.add(new BasicNameValuePair("end_time", endTime));
			parameters.add(new BasicNameValuePair("use_ack_end_time", "on"));
		}
		if (notify) {
			// <input type='checkbox' name='send_notification'
			// value='1' checked>
			parameters.add(new BasicNameValuePair("send_notification", "1"));
		}
		if (persistent) {
			// <input type='checkbox' name='persistent' checked>
			parameters.add(new BasicNameValuePair("persistent", "on"));
		}
		if (sticky) {
			// <input type='checkbox' name='sticky_ack' value='1'
			// checked>
			parameters.add(new BasicNameValuePair("sticky_ack", "1"));
		}
		this.addNagFormId(parameters, null);

		String commitpage = String.format("%scmd.cgi", cgiurl);

		HttpPost http = new HttpPost(commitpage);

		fillHttpRequestBase(http);
		http.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

		// ack operation
		String retpage = client.execute(http, new CompressedResponseHandler(),
				localContext);

		// check here if it's an opsview Acknowledge
		// avoiding a redirect, catch the form stuff and perform
		// this
		if (retpage.contains("<form id=\"comment_form\" name=\"comment_form\" method=\"post\">")) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("comment", comment));
			params.add(new BasicNameValuePair("submit", "Submit"));
			String str = java.net.URLEncoder.encode(h.hostname);

			params.add(new BasicNameValuePair("host_selection", str));

			if (notify) {
				// <input type='checkbox' name='send_notification'
				// value='1' checked>
				params.add(new BasicNameValuePair("notify", "1"));
			}
			if (sticky) {
				params.add(new BasicNameValuePair("sticky", "1"));
			}

			// opsview needs auth_cookie parameter on these pages, lets fill it
			for (Cookie ck : cookieJar.getCookies()) {
				if (ck.getName().equals("auth_tkt")) {
					try {
						String authtkt = java.net.URLDecoder.decode(
								ck.getValue(), "UTF-8");
						params.add(new BasicNameValuePair(".auth_cookie",
								authtkt));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

			// fetching second page.
			String ackComment = String.format("%s/status/service/acknowledge?"
					+ "host=%s", this.getOpsBaseURL(),
					java.net.URLEncoder.encode(h.hostname));
			HttpPost http2 = new HttpPost(ackComment);
			this.fillHttpRequestBase(http2);
			http2.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			retpage = client.execute(http2, new CompressedResponseHandler(),
					localContext);
		}

		return retpage;
	}

	/**
	 * Inverse of durationStringToSec: 93784 gives "1d 2h 3m 4s". A negative input yields negative
	 * parts, so -1 gives "0d 0h 0m -1s".
	 */
	protected String durationSecToString(int secondat) {
		return String.format("%1$sd %2$sh %3$sm %4$ss",
				secondat / (24 * 3600), secondat % (24 * 3600) / 3600,
				secondat % 3600 / 60, secondat % 60);
	}
}
