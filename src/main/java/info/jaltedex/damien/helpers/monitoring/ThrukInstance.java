/*
 * Connects to a Thruk web front end over HTTP, logs in when needed, and streams its JSON host and
 * service lists into Host and Service objects. performCustomAuth prepares a shared cookie context
 * and calls initPeerKeyMapping, which reads the HTML status page for peer aliases, a user token
 * and header counters, calling customAuth or eyesofnetworkauth once if that page cannot be read.
 * The host and service requests ask status.cgi for JSON, and ThrukResponseHandler parses the reply
 * while it is being read, so ParseServiceResponse gets only an empty string. Each parse runs pre,
 * then once per array element, then post, all sharing temphosts, hostCache and mPeerAliases.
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
import info.jaltedex.damien.android.misc.JSONTools;
import info.jaltedex.damien.android.misc.StringTools;
import info.jaltedex.damien.helpers.http.CompressedResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThrukInstance extends Instance {
    /**
     * Group 1 captures the single-quoted value given to user_token in page script, so "var
     * user_token = 'xyz';" yields xyz, which initPeerKeyMapping stores as instanceToken.
     */
    public static final Pattern TACTokenFinder = Pattern.compile("var user_token\\s+=\\s+'([^']+)';");
    /**
     * Maps a peer key to the alias shown before host names. It is refilled from initial_backends
     * on the status page, and the parse methods add numbered aliases for unknown keys. Its size
     * decides whether host names get a prefix at all.
     */
    private HashMap<String, String> mPeerAliases = new HashMap<>();
    /**
     * Looks up a Host by its displayed name, so every service row of the same host attaches to one
     * object. It is set in preParseService and reset to null in postParseService.
     */
    HashMap<String, Host> hostCache = null;
    /**
     * Set when parseHost appends a host, so postParseHost sorts and shrinks the list only when it
     * changed.
     */
    boolean hostlistmodified = false;
    /**
     * Per-row flag in parseHost telling whether the current host object was built for this row
     * rather than found in temphosts.
     */
    boolean created = false;


    /**
     * Marks the instance as JSON-speaking and of THRUK type; getHostRequest reads usejson when it
     * decides on the hard-state flag.
     */
    protected ThrukInstance(String name) {
        super(name);
        this.usejson = true;
        this.type = Consts.InstanceType.THRUK;
    }


    /**
     * Turns enableQuickAuth off before each update, so every call to the base Update runs with it
     * disabled.
     */
    @Override
    public boolean Update() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        this.enableQuickAuth = false;
        return super.Update();
    }

    /**
     * Returns null for a peer key that has no alias yet.
     */
    public String getPeerAlias(String peerKey) {
        return mPeerAliases.get(peerKey);
    }

    public int getPeerAliasCount() {
        return mPeerAliases.size();
    }


    /**
     * Zeroes every header counter first, so figures from an earlier page do not survive if parsing
     * the header fails this time. The context and cookie store are made only once and then kept,
     * so session cookies from a login persist across later requests.
     */
    @Override
    protected void performCustomAuth() {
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
        if (this.localContext == null) {
            this.localContext = new BasicHttpContext();
            this.cookieJar = new BasicCookieStore();
            this.localContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieJar);
        }

        initPeerKeyMapping(false);

    }

    /**
     * Fetches the login page, then posts the form fields login, password and submit. Both requests
     * use this.localContext, so any cookie the server sets lands in cookieJar even though two
     * client objects are used. Errors from the GET propagate to the caller, while errors from the
     * POST are kept in lastException and not rethrown.
     */
    protected void customAuth() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        DefaultHttpClient client = getDefaultHttpClient();

        if (this.localContext == null) {
            this.localContext = new BasicHttpContext();
            this.cookieJar = new BasicCookieStore();
            this.localContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieJar);
        }
        CompressedResponseHandler crh = new CompressedResponseHandler(true);
        // The response body is discarded; the call matters only for what it leaves in the cookie
        // store.
        client.execute(
                fillHttpRequestBase(new HttpGet(this.cgiurl + "login.cgi")), crh,
                this.localContext);

        // Set auth for cookie instance
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        DefaultHttpClient localhttpclient = getDefaultHttpClient();
        params.add(new BasicNameValuePair("login", this.username));
        params.add(new BasicNameValuePair("password", this.password));
        params.add(new BasicNameValuePair("submit", "Login"));
        HttpPost postRequest = new HttpPost(this.cgiurl + "login.cgi");
        fillHttpRequestBase(postRequest);

        // If UTF-8 encoding is reported unsupported, the trace is printed and the POST is sent
        // without a form body.
        try {
            postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        CompressedResponseHandler handler1 = new CompressedResponseHandler(true);
        try {
            localhttpclient.execute(postRequest, handler1, this.localContext);
        } catch (ClientProtocolException e) {
            this.lastException = e;
            e.printStackTrace();
        } catch (IOException e) {
            this.lastException = e;
            e.printStackTrace();
        }
    }

    @Override
    protected HttpRequestBase getServiceRequest() {
        // The serviceprops bit that requests hard states only is applied whenever onlyHard is set.
        int options = this.onlyHard ? Constants.serviceprops.HARD_STATE : 0;

        String options_string =
                String.format("%sstatus.cgi?" +
                                "style=servicedetail&embedded&" +
                                "limit=0&" +
                                "serviceprops=%d%s%s%s%s",
                        cgiurl,
                        options,
                        (onlyFaulty ? "&servicestatustypes=29" : ""),
                        "&view_mode=json",
                        "".equals(hostgroupParameter) && runningSoftware == Constants.Software.NAGIOS ? "&hostgroup=all" : hostgroupParameter,
                        servicegroupParameter
                );

        return fillHttpRequestBase(new HttpGet(options_string));
    }

    /**
     * Builds the matching hostdetail URL. The hard-state bit is set only when usejson is false,
     * and the constructor sets it true, so hostprops stays 0 unless usejson changes later. For
     * JSON, hard-only filtering instead happens in parseHost through state_type.
     */
    @Override
    protected HttpRequestBase getHostRequest() {
        int options = 0;
        if (this.onlyHard && !this.usejson && !this.exposeStateType) {
            options = Constants.hostprops.HARD_STATE;
        }
        String options_string =
                String.format(
                        "%sstatus.cgi?" +
                                "limit=0&" +
                                "style=hostdetail" +
                                "&noheader" +
                                "&embedded" +
                                "&hostprops=%d" +
                                "%s" +
                                "%s" +
                                "%s",
                        cgiurl,
                        options,
                        (onlyFaulty ? "&hoststatustypes=13" : ""),
                        "&view_mode=json",
                        "".equals(hostgroupParameter) && runningSoftware == Constants.Software.NAGIOS ? "&hostgroup=all" : hostgroupParameter
                );

        return fillHttpRequestBase(new HttpGet(options_string));
    }

    /**
     * The timestamp and problem are cleared before fetching, so readers can tell an update is
     * under way. The reply is an object with optional "host" and "service" arrays, and each
     * element becomes a Downtime. On any caught error the partial list is emptied and the
     * exception kept. In that case downtimes is still replaced and stamped, so a failed fetch
     * leaves an empty list with a fresh date.
     */
    @Override
    protected void fetchDownTimes() {
        String res;
        ArrayList<Downtime> tmpDowntimes = new ArrayList<>();
        this.downtimesLastUpdate = null;
        this.lastDowntimeProblem = null;
        try {
            HttpRequestBase request = fillHttpRequestBase(new HttpGet(this.cgiurl
                    + "extinfo.cgi?type=6&view_mode=json"));
            res = HttpFetch(request, this.httpRetryCount, this.httpRetrySleep * 1000);

            JSONObject json = new JSONObject(res);
            String[] dtTypes = {"host", "service"};
            for (String dtType : dtTypes) {
                if (json.has(dtType)) {
                    JSONArray dtArray = json.getJSONArray(dtType);
                    int countDTs = dtArray.length();
                    for (int i = 0; i < countDTs; i++) {
                        tmpDowntimes.add(Downtime.fromThrukJSONObject(dtArray.getJSONObject(i), this));
                    }
                }
            }
            tmpDowntimes.trimToSize();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (IOException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (JSONException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        } catch (CertificateException e) {
            e.printStackTrace();
            this.lastDowntimeProblem = e;
            tmpDowntimes.clear();
        }

        this.downtimes = tmpDowntimes;
        this.downtimesLastUpdate = new Date();
    }

    /**
     * Follows the same steps as fetchDownTimes with extinfo type 3, building Comment objects.
     * Caught errors leave an empty comment list, the exception in lastCommentProblem and a fresh
     * commentLastUpdate.
     */
    @Override
    protected void fetchComments() {
        String res;
        ArrayList<Comment> tmpComments = new ArrayList<>();
        this.commentLastUpdate = null;
        this.lastCommentProblem = null;
        try {
            HttpRequestBase request = fillHttpRequestBase(new HttpGet(this.cgiurl
                    + "extinfo.cgi?type=3&view_mode=json"));
            res = HttpFetch(request, this.httpRetryCount, this.httpRetrySleep * 1000);

            JSONObject json = new JSONObject(res);
            String[] dtTypes = {"host", "service"};
            for (String dtType : dtTypes) {
                if (json.has(dtType)) {
                    JSONArray dtArray = json.getJSONArray(dtType);
                    int countCMNTs = dtArray.length();
                    for (int i = 0; i < countCMNTs; i++) {
                        tmpComments.add(Comment.fromThrukJSONObject(dtArray.getJSONObject(i), this));
                    }
                }
            }
            tmpComments.trimToSize();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (IOException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (JSONException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        } catch (CertificateException e) {
            e.printStackTrace();
            this.lastCommentProblem = e;
            tmpComments.clear();
        }

        this.comments = tmpComments;
        this.commentLastUpdate = new Date();
    }

    /**
     * authRetry limits authentication to one attempt. On the first pass, a login form in the page
     * leads to customAuth and a ClientProtocolException leads to eyesofnetworkauth, and each is
     * followed by one call with authRetry true. That second call never authenticates again. Every
     * exception is caught and printed, so the caller continues with whatever aliases and counters
     * were already set.
     */
    protected void initPeerKeyMapping(boolean authRetry) {
        try {
            boolean errorPing = false;
            // Stays empty when the fetch throws, so neither the login check nor the
            // initial_backends search can match it.
            String reponse = "";

            try {
                reponse = HttpFetch(fillHttpRequestBase(new HttpGet(this.cgiurl + "status.cgi?style=hostdetail&hostprops=1024&hoststatustypes=1")), this.httpRetryCount, this.httpRetrySleep * 1000, new CompressedResponseHandler(true));
            } catch (ClientProtocolException e) {
                errorPing = true;
            }

            // Tests have to fail on first pass to be retried
            if (!authRetry) {
                if (reponse.contains("action=\"login.cgi\"")) {
                    customAuth();
                    initPeerKeyMapping(true);
                    return;
                } else if (errorPing) {
                    eyesofnetworkauth();
                    initPeerKeyMapping(true);
                    return;
                }
            }
            final String INITIAL_BACKENDS_START = "var initial_backends = ";
            final String SCRIPT_STOP = "\n";
            final String INITIAL_BACKEND_STOP = ";";


            // Takes the object literal after "var initial_backends = " up to the last semicolon
            // before the next newline. For the line var initial_backends =
            // {"ab":{"name":"site1"}}; it parses {"ab":{"name":"site1"}} and maps ab to site1.
            int startIndex = reponse.indexOf(INITIAL_BACKENDS_START);
            if (startIndex == -1) {
                Log.d(TAG, "Unable to get peer_key / instance mapping");
            } else {
                int splitIndex = reponse.indexOf(SCRIPT_STOP, startIndex);

                String InitialBackend = reponse.substring(startIndex + INITIAL_BACKENDS_START.length(),
                        reponse.lastIndexOf(INITIAL_BACKEND_STOP, splitIndex));

                JSONObject initialMap = new JSONObject(InitialBackend);

                // The map is cleared only after the literal parses, so a malformed literal keeps
                // the previous aliases.
                mPeerAliases.clear();
                Iterator<String> it = initialMap.keys();
                while (it.hasNext()) {
                    String peerKey = it.next();
                    JSONObject peerProperties = initialMap.getJSONObject(peerKey);
                    mPeerAliases.put(peerKey, peerProperties.getString("name"));
                }

                Matcher matcher = TACTokenFinder.matcher(reponse);
                if (matcher.find()) {
                    this.instanceToken = matcher.group(1);
                }
                // Footer link text naming Thruk 3 selects the v3 table layout; any other page goes
                // to the inherited ExtractHeaderInfo.
                if (reponse.contains("<a class=\"link\" href='http://www.thruk.org' target='_blank'>Thruk 3.")) {
                    ExtractHeaderInfoThrukv3(reponse);
                } else {
                    ExtractHeaderInfo(reponse);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads the status totals from the page header. The host row has four cells whose class starts
     * with w-1/4, read as up, down, unreachable and pending. The service row has five cells whose
     * class starts with w-1/5, read as ok, warning, unknown, critical and pending. A cell text of
     * "&nbsp;3 / 12" captures 12, and a plain "12" also gives 12. Only the first matching row of
     * each kind is used. fhHeaderFound stays true only when both rows match.
     */
    protected void ExtractHeaderInfoThrukv3(String responseStr) {
        String Regex_Host_Err = "<TR>\r?\n?\\s*"
                + "<TD CLASS='w-1/4[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/4[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/4[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/4[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "</TR>";
        Pattern Pattern_Host_Err = Pattern.compile(Regex_Host_Err, Pattern.CASE_INSENSITIVE);

        String Regex_Service_Err = "<TR>\r?\n?\\s*"
                + "<TD CLASS='w-1/5[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/5[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/5[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/5[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "<TD CLASS='w-1/5[^']*'><a href='[^']+'>(?:&nbsp;\\d+ / )?(\\d+)(?:&nbsp;)?</a></TD>\r?\n?\\s*"
                + "</TR>";

        Pattern Pattern_Service_Err = Pattern.compile(Regex_Service_Err, Pattern.CASE_INSENSITIVE);
        this.fhHeaderFound = true;
        this.fhHostTotal = 0;
        this.fhHostPending = 0;
        this.fhHostUnreachable = 0;
        this.fhHostDown = 0;
        this.fhHostUp = 0;
        Matcher HostMatcher = Pattern_Host_Err.matcher(responseStr);
        if (HostMatcher.find()) {
            this.fhHostUp = Integer.parseInt(HostMatcher.group(1));
            this.fhHostDown = Integer.parseInt(HostMatcher.group(2));
            this.fhHostUnreachable = Integer.parseInt(HostMatcher.group(3));
            this.fhHostPending = Integer.parseInt(HostMatcher.group(4));
            // The total is the sum of the captured cells: 10 up, 1 down, 0 unreachable and 2
            // pending give 13.
            this.fhHostTotal = fhHostUp
                    + fhHostDown
                    + fhHostUnreachable
                    + fhHostPending;
        } else {
            this.fhHeaderFound = false;
        }

        this.fhServiceTotal = 0;
        this.fhServicePending = 0;
        this.fhServiceCritical = 0;
        this.fhServiceUnknown = 0;
        this.fhServiceWarning = 0;
        this.fhServiceOk = 0;

        Matcher ServiceMatcher = Pattern_Service_Err.matcher(responseStr);
        if (ServiceMatcher.find()) {
            this.fhServiceOk = Integer.parseInt(ServiceMatcher.group(1));
            this.fhServiceWarning = Integer.parseInt(ServiceMatcher.group(2));
            this.fhServiceUnknown = Integer.parseInt(ServiceMatcher.group(3));
            this.fhServiceCritical = Integer.parseInt(ServiceMatcher.group(4));
            this.fhServicePending = Integer.parseInt(ServiceMatcher.group(5));
            this.fhServiceTotal = fhServiceOk
                    + fhServiceWarning
                    + fhServiceUnknown
                    + fhServiceCritical
                    + fhServicePending;
        } else {
            this.fhHeaderFound = false;
        }
    }

    /**
     * false makes the shared handler run the service parse path.
     */
    @Override
    protected CompressedResponseHandler getServiceResponseHandler() {
        return new ThrukResponseHandler(false);
    }

    /**
     * true makes the shared handler run the host parse path.
     */
    @Override
    public CompressedResponseHandler getHostResponseHandler() {
        return new ThrukResponseHandler(true);
    }


    /**
     * A service fetch starts a new host list, so hosts are rebuilt from the service rows each
     * time.
     */
    private void preParseService() {
        temphosts = new ArrayList<>();
        hostCache = new HashMap<>();
    }

    /**
     * The display name is the host name when fewer than two aliases are known. Otherwise it is
     * alias, space, host name, so alias site1 and host web give "site1 web". An unknown peer key
     * gets the next number as its alias: with two aliases known it gets "3.". The host is built
     * from the host_ fields of its first service row only.
     */
    private void parseService(JSONObject service) throws JSONException {
        String temphostname;
        String parsedPeerKey = service.getString("peer_key");
        if (mPeerAliases.size() < 2) {
            temphostname = service.getString(service.has("host") ? "host" : "host_name");
        } else {
            if (!mPeerAliases.containsKey(parsedPeerKey)) {
                mPeerAliases.put(parsedPeerKey, Integer.toString(mPeerAliases
                        .size() + 1) + ".");
            }
            temphostname = mPeerAliases.get(parsedPeerKey) + " "
                    + service.getString(service.has("host") ? "host" : "host_name");
        }
        Host parsedHost;
        if (!hostCache.containsKey(temphostname)) {
            parsedHost = new Host(temphostname, service.getString(service.has("host") ? "host" : "host_name"));
            parsedHost.parent = this;
            parsedHost.peer_key = parsedPeerKey;
            // A filtered host is still cached, so its later rows find it, but it is never added to
            // temphosts.
            if (!UpdateService.filters.matchHost(parsedHost)) {
                temphosts.add(parsedHost);
            }
            // With extendedFetch set, the host's state fields are not taken from service rows
            // here.
            if (!extendedFetch) {
                parsedHost.ack = service.getInt("host_acknowledged") == 1;
                parsedHost.sched = service.getInt("host_scheduled_downtime_depth") != 0;
                parsedHost.notifdisabled = service.getInt("host_notifications_enabled") == 0;
                // is_flapping may come as 0/1 or as a JSON boolean, so a failed integer read falls
                // back to a boolean read.
                try {
                    parsedHost.isFlapping = (service.getInt("host_is_flapping") == 1);
                } catch (JSONException e) {
                    parsedHost.isFlapping = service.getBoolean("host_is_flapping");
                }
                // Seconds since the last state change: at now 1000000 and a change at 999400 this
                // gives 600.
                parsedHost.durationInSec = (int) (System.currentTimeMillis() / 1000) - service.getInt("host_last_state_change");
                parsedHost.duration = durationSecToString(parsedHost.durationInSec);
                parsedHost.statusInfo = service.getString("host_plugin_output");
                parsedHost.hasPNP = JSON4PNP4Nagios(service);

                // map the monitoring state to the internal host state, unknown values keep the current one
                switch (service.getInt("host_state")) {
                    case 0:
                        parsedHost.state = Host.ST_UP;
                        break;
                    case 1:
                        parsedHost.state = Host.ST_DOWN;
                        break;
                    case 2:
                        parsedHost.state = Host.ST_UNREACHABLE;
                        break;
                }

                // A host that has never been checked is forced to pending, which
                // overrides the mapping above.
                if (service.getInt("host_has_been_checked") == 0) {
                    parsedHost.state = Host.ST_PENDING;
                }
                if (service.has("host_state_type"))
                    parsedHost.state_type = (byte) service.getInt("host_state_type");
            }

            hostCache.put(temphostname, parsedHost);
        } else {
            parsedHost = hostCache.get(temphostname);
        }

        // Filtered services return before they are attached, so their other fields are never read.
        Service parsedService = new Service(service.getString("display_name"));
        parsedService.service_description = service.optString("description", null);
        parsedService.message = service.getString("plugin_output");
        if (UpdateService.filters.matchService(parsedService) || UpdateService.filters.matchMessage(parsedService))
            return;

        parsedHost.AddService(parsedService);

        parsedService.ack = service.getInt("acknowledged") == 1;
        parsedService.sched = service.getInt("scheduled_downtime_depth") != 0;
        parsedService.notifdisabled = service.getInt("notifications_enabled") == 0;
        try {
            parsedService.isFlapping = (service.getInt("is_flapping") == 1);
        } catch (JSONException e) {
            parsedService.isFlapping = service.getBoolean("is_flapping");
        }

        // -1 marks that the reply carried no in_notification_period.
        parsedService.inNotificationPeriod = service.optInt("in_notification_period", -1);

        // state is used directly as an index into NAMES_STATUS. Values out of its range throw. A
        // last_check of 0 means the service was never checked and gives PENDING.
        parsedService.status = Constants.NAMES_STATUS[service.getInt("state")];
        if (service.getInt("last_check") == 0) {
            parsedService.status = Constants.NAMES_STATUS[Constants.ST_PEND];
        }
        // The L suffix makes the product long; 1700000000 seconds times 1000 would overflow an
        // int, whose maximum is 2147483647.
        parsedService.lastcheck = aNag.ISODateFormat.format(service.getInt("last_check") * 1000L);
        // The later of last_state_change and last_state_change_order, missing counting as 0, marks
        // when the duration starts.
        parsedService.durationInSec = (int) (System.currentTimeMillis() / 1000) - Math
                .max(service.getInt("last_state_change"),
                        service.optInt("last_state_change_order", 0));
        parsedService.duration = durationSecToString(parsedService.durationInSec);
        // Shows current over maximum attempts, such as "2/3".
        parsedService.attempts = service.getString("current_attempt") + "/" + service.getString("max_check_attempts");
        parsedService.peer_key = service.getString("peer_key");
        parsedService.hasPNP = JSON4PNP4Nagios(service);
        if (service.has("state_type"))
            parsedService.state_type = (byte) service.getInt("state_type");
        parsedService.updateCounters();
        this.parseAttempts(parsedService);
    }

    /**
     * Runs once after every service row, so each host's counters cover all its attached services.
     * Dropping hostCache frees the lookup, and setting lastOkDate and lastUpdateStatus marks this
     * pass as a success.
     */
    private void postParseService() {
        hostCache = null;
        Collections.sort(temphosts);
        this.temphosts.trimToSize();
        this.lastOkDate = new Date();
        this.lastUpdateStatus = true;

        for (Host host : temphosts) {
            host.updateCounters();
            host.shrink();
        }
    }


    /**
     * temphosts is not cleared, so host rows merge into hosts already built by the service pass.
     */
    private void preParseHost() {
        hostlistmodified = false;
        created = false;
    }

    /**
     * The display name is built as in parseService, but it falls back to display_name rather than
     * host_name. An existing entry in temphosts is updated in place; otherwise a new Host is made
     * and appended only if it passes the filter checks.
     */
    private void parseHost(JSONObject parsedObject) throws JSONException {
        Host parsedHost;

        String temphostname;
        String parsedPeerKey = parsedObject.getString("peer_key");
        if (mPeerAliases.size() < 2) {
            temphostname = parsedObject.getString(parsedObject.has("host") ? "host" : "display_name");
        } else {
            if (!mPeerAliases.containsKey(parsedPeerKey)) {
                mPeerAliases.put(parsedPeerKey, Integer.toString(mPeerAliases
                        .size() + 1) + ".");
            }
            temphostname = mPeerAliases.get(parsedPeerKey) + " "
                    + parsedObject.getString(parsedObject.has("host") ? "host" : "display_name");
        }
        if ((parsedHost = getTempHostByName(temphostname)) == null) {
            parsedHost = new Host(temphostname, parsedObject.getString(parsedObject.has("host") ? "host" : "display_name"));
            parsedHost.peer_key = parsedPeerKey;
            created = true;
        } else
            created = false;

        parsedHost.ack = parsedObject.getInt("acknowledged") == 1;
        parsedHost.sched = parsedObject.getInt("scheduled_downtime_depth") != 0;
        parsedHost.notifdisabled = parsedObject.getInt("notifications_enabled") == 0;
        try {
            parsedHost.isFlapping = (parsedObject.getInt("is_flapping") == 1);
        } catch (JSONException e) {
            parsedHost.isFlapping = parsedObject.getBoolean("is_flapping");
        }
        parsedHost.inNotificationPeriod = parsedObject.optInt("in_notification_period", -1);

        // The L suffix keeps the millisecond value from overflowing an int, as in parseService.
        parsedHost.lastCheck = aNag.ISODateFormat.format(parsedObject.getInt("last_check") * 1000L);
        parsedHost.durationInSec = (int) (System.currentTimeMillis() / 1000) - Math
                .max(parsedObject.getInt("last_state_change"),
                        parsedObject.optInt("last_state_change_order", 0));
        parsedHost.duration = durationSecToString(parsedHost.durationInSec);
        parsedHost.statusInfo = parsedObject.getString("plugin_output");
        parsedHost.hasPNP = JSON4PNP4Nagios(parsedObject);

        // map the monitoring state to the internal host state, unknown values keep the current one
        switch (parsedObject.getInt("state")) {
            case 0:
                parsedHost.state = Host.ST_UP;
                break;
            case 1:
                parsedHost.state = Host.ST_DOWN;
                break;
            case 2:
                parsedHost.state = Host.ST_UNREACHABLE;
                break;
        }

        // A host that has never been checked is forced to pending.
        if (parsedObject.getInt("last_check") == 0) {
            parsedHost.state = Host.ST_PENDING;
        }

        if (parsedObject.has("state_type"))
            parsedHost.state_type = (byte) parsedObject.getInt("state_type");

        // Filtered hosts, and under onlyHard hosts whose state type is not HARD, are not appended.
        // A host that already existed has had its fields updated by this point.
        if (UpdateService.filters.matchHost(parsedHost)
                || (this.onlyHard && !parsedHost.state_type.equals(Constants.StateType.HARD_STATE))) {
            created = false;
            return;
        }

        // Only new hosts are appended and given this instance as parent; found hosts are already
        // in the list.
        if (created) {
            temphosts.add(parsedHost);
            parsedHost.parent = this;
            hostlistmodified = true;
        }
    }

    /**
     * Sorting and shrinking are skipped when no host was appended, so the service-pass order is
     * kept.
     */
    private void postParseHost() {
        if (hostlistmodified) {
            Collections.sort(temphosts);
            temphosts.trimToSize();
            for (Host host : temphosts) {
                host.updateCounters();
                host.shrink();
            }
        }
    }

    /**
     * The real parse has already run inside ThrukResponseHandler while the body streamed, so the
     * string is not read. This only makes sure the list exists.
     */
    @Override
    protected boolean ParseServiceResponse(String response) {
        if (this.temphosts == null) {
            this.temphosts = new ArrayList<>();
        }
        return true;
    }

    /**
     * Overrides the body-to-string step so the JSON array is parsed as it streams instead of being
     * buffered. Both paths return an empty string.
     */
    class ThrukResponseHandler extends CompressedResponseHandler {

        public final String TAG = ThrukResponseHandler.class.getName();


        private boolean mIsHost;

        public ThrukResponseHandler(boolean isHost) {
            super(true);
            this.mIsHost = isHost;
        }

        @Override
        protected String textEntityToString(HttpEntity entity)
                throws org.apache.http.ParseException, IOException, IllegalStateException {
            // JSONException is wrapped in IllegalStateException, keeping the original as its
            // cause.
            try {
                InputStream instream = entity.getContent();

                parseInputStream(instream);


            } catch (JSONException e) {
                throw new IllegalStateException("Error in json parsing: "
                        + e.getMessage(), e);
            }
            return "";
        }

        @Override
        protected String gzipEntityToString(HttpEntity gzipEntity)
                throws IllegalStateException, IOException {

            // The raw stream is closed after a successful parse; the GZIP wrapper only
            // decompresses it.
            InputStream input = gzipEntity.getContent();
            GZIPInputStream rst = new GZIPInputStream(input);
            try {

                parseInputStream(rst);


            } catch (JSONException e) {
                throw new IllegalStateException("Error in json parsing: "
                        + e.getMessage(), e);
            }
            if (input != null) {
                input.close();
            }
            return "";
        }

        /**
         * The reply must be a top-level JSON array, or an IOException naming the first token is
         * thrown. Each element is turned into a JSONObject and given to the host or service
         * parser. The post step runs only after the whole array is read, so an exception midway
         * leaves hostCache set and temphosts unsorted.
         */
        private void parseInputStream(InputStream instream) throws JsonParseException, IOException, JSONException {
            int index = 0;
            if (!this.mIsHost) {
                preParseService();
            } else {
                preParseHost();
            }

            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(instream);

            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new IOException(String.format("JSON Array expected, got %s instead", parser.getCurrentToken()));
            }

            while (parser.nextToken() != JsonToken.END_ARRAY) {

                JSONObject parsedObject = JSONTools.deserializeJSONObject(parser);

                if (!this.mIsHost) {
                    parseService(parsedObject);
                } else {
                    parseHost(parsedObject);
                }
                // With aNag.DEBUG set, an entry count is logged after each 1000 rows.
                index++;
                // Log progress every 1000 entries
                if (index % 1000 == 0 && aNag.DEBUG)
                    Log.d(TAG, String.format("parsed %s entries", index));
            }


            if (!this.mIsHost) {
                postParseService();
            } else {
                postParseHost();
            }
        }

    }

    /**
     * Host rows are merged straight into temphosts by parseHost, so there is nothing left to
     * combine here.
     */
    @Override
    protected void ConsolidateWithHostResponse(String response) {
        // nothing to consolidate
    }

    /**
     * Returns true when action_url points at a pnp or pnp4nagios index.php. The first such URL
     * also sets PNPBaseUrl while it is still empty. The query is cut off, so
     * "pnp/index.php?host=a" becomes "pnp/index.php", which is appended to cgiurl. A URL starting
     * with http is used as is. One starting with a slash is joined to the part of cgiurl before
     * the position nthOccurrence finds for the slash with n of 2.
     */
    private Boolean JSON4PNP4Nagios(JSONObject service) {
        Boolean enabled = false;
        if (service.has("action_url")) {
            String action_url = service.optString("action_url", "");
            if (action_url.contains("pnp/index.php") || action_url.contains("pnp4nagios/index.php")) {
                enabled = true;
                if ("".equals(PNPBaseUrl)) {
                    if (action_url.contains("?")) {
                        action_url = new String(action_url.substring(0, action_url.indexOf("?")));
                    }

                    if (action_url.startsWith("/")) {
                        PNPBaseUrl = this.cgiurl.substring(0, StringTools.nthOccurrence(this.cgiurl, '/', 2)) + action_url;
                    } else if (action_url.startsWith("http")) {
                        PNPBaseUrl = action_url;
                    } else {
                        PNPBaseUrl = this.cgiurl + action_url;
                    }

                }
            }
        }

        return enabled;
    }
}
