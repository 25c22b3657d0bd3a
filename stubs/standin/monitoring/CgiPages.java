/*
 * Part of the stand-in monitoring server: the classic CGIs (status.cgi, tac.cgi, extinfo.cgi,
 * cmd.cgi) as HTML (Nagios 4 layout, Thruk 3 header page), Icinga 1.6 JSON (jsonoutput) and Thruk
 * JSON (view_mode=json), all computed from the Model; cmd.cgi POSTs change the Model.
 */
package standin.monitoring;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.monitoring.Model.Checked;
import standin.monitoring.Model.Comment;
import standin.monitoring.Model.Downtime;
import standin.monitoring.Model.Host;
import standin.monitoring.Model.Service;
import standin.monitoring.MonitoringServer.Reply;
import standin.monitoring.MonitoringServer.Request;

class CgiPages {
	static final String SUCCESS = "<P><DIV CLASS='infoMessage'>Your command request was successfully submitted to Nagios for processing.<BR><BR>"
			+ "Note: It may take a while before the command is actually processed.<BR><BR></DIV></P>";
	private static final String JSON_VERSION = "1.11.0";
	private final MonitoringServer server;
	private final Model model;
	private final Request r;
	private final boolean json, thruk;

	CgiPages(MonitoringServer server, Request r) {
		this.server = server;
		this.model = server.model;
		this.r = r;
		this.json = r.has("jsonoutput");
		this.thruk = r.path.contains("/thruk/");
	}

	static String date(long epoch) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epoch * 1000));
	}

	static String duration(long seconds) {
		return String.format("%dd %dh %dm %ds", seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	static String url(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private Reply daemonError() {
		if (model.daemonState.equals("down"))
			return new Reply("<P><DIV CLASS='errorMessage'>Error: Could not read host and service status information!</DIV></P>");
		return null;
	}

	private boolean outdated() {
		return model.daemonState.equals("outdated");
	}

	private int bits(String param, int all) {
		String v = r.get(param);
		return v == null ? all : Integer.parseInt(v);
	}

	// status.cgi bit values: services PENDING 1, OK 2, WARNING 4, UNKNOWN 8, CRITICAL 16; hosts PENDING 1, UP 2, DOWN 4, UNREACHABLE 8
	private static final int[] SERVICE_BITS = { 2, 4, 16, 8 };
	/**
	 * No model state maps to the PENDING bit, 1, so a pending host or service is never listed.
	 * Nagios lists objects that have not yet been checked as pending.
	 */
	private static final int[] HOST_BITS = { 2, 4, 8 };

	private boolean inGroups(Checked c, String param) {
		List<String> wanted = new ArrayList<>(r.all(param));
		wanted.remove("all");
		if (wanted.isEmpty())
			return true;
		for (String g : wanted)
			if (c.groups.contains(g))
				return true;
		return false;
	}

	private List<Service> services() {
		List<Service> list = new ArrayList<>();
		int types = bits("servicestatustypes", 31);
		// Of the props bits, only the hard-state bit, 262144, is applied here. Nagios status.cgi
		// also filters on the other property bits, such as acknowledged or in downtime.
		boolean hardOnly = (bits("serviceprops", 0) & 262144) != 0;
		for (Service s : model.allServices())
			if ((types & SERVICE_BITS[s.state]) != 0 && (!hardOnly || s.hard) && inGroups(s.host, "hostgroup") && inGroups(s, "servicegroup"))
				list.add(s);
		return list;
	}

	private List<Host> hosts() {
		List<Host> list = new ArrayList<>();
		int types = bits("hoststatustypes", 15);
		boolean hardOnly = (bits("hostprops", 0) & 262144) != 0;
		for (Host h : model.hosts.values())
			if ((types & HOST_BITS[h.state]) != 0 && (!hardOnly || h.hard) && inGroups(h, "hostgroup"))
				list.add(h);
		return list;
	}

	Reply status() throws JSONException {
		Reply error = daemonError();
		if (error != null)
			return error;
		boolean hostDetail = "hostdetail".equals(r.get("style"));
		if (r.has("view_mode"))
			return jsonReply(hostDetail ? thrukHosts() : thrukServices());
		if (thruk && "1024".equals(r.get("hostprops")))
			return new Reply(thrukHeaderPage());
		if (json)
			return jsonReply(hostDetail ? icingaHosts() : icingaServices());
		return new Reply(hostDetail ? htmlHosts() : htmlServices());
	}

	private static Reply jsonReply(Object json) {
		return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private int[] hostTotals() {
		int[] t = new int[4];
		for (Host h : model.hosts.values())
			t[h.state]++;
		return t;
	}

	/**
	 * Hosts are never pending here, so the fourth host total stays 0. Services are moved from the
	 * model order ok, warning, critical, unknown to the page order ok, warning, unknown, critical,
	 * pending: a critical service (2) lands in slot 3, and pending stays 0.
	 */
	private int[] serviceTotals() {
		int[] t = new int[5];
		for (Service s : model.allServices())
			t[new int[] { 0, 1, 3, 2 }[s.state]]++; // ok, warning, unknown, critical, pending
		return t;
	}

	private String htmlHeader() {
		StringBuilder p = new StringBuilder("<html><head><title>Current Network Status</title></head><body>\n");
		p.append("<table class='infoBox'><tr><td>Current Network Status<br>Nagios&reg; Core&trade; 4.4.6 - <A HREF='https://www.nagios.org'>www.nagios.org</A><br>");
		if (outdated())
			p.append("<DIV CLASS='infoBoxBadProcStatus'>Warning: Status data OUTDATED!</DIV>");
		p.append("</td></tr></table>\n<table class='hostTotals'>\n<TR>\n");
		for (int n : hostTotals())
			p.append("<TD CLASS='hostTotals'>").append(n).append("</TD>\n");
		p.append("</TR>\n</table>\n<table class='serviceTotals'>\n<TR>\n");
		for (int n : serviceTotals())
			p.append("<TD CLASS='serviceTotals'>").append(n).append("</TD>\n");
		return p.append("</TR>\n</table>\n").toString();
	}

	private String hostCell(Host h) {
		String css = h.state == 1 ? "statusHOSTDOWN" : h.state == 2 ? "statusHOSTUNREACHABLE" : "statusEven";
		StringBuilder icons = new StringBuilder();
		if (h.ack)
			icons.append(icon("This host problem has been acknowledged"));
		if (model.inDowntime(h))
			icons.append(icon("This host is currently in a period of scheduled downtime"));
		if (!h.notifications)
			icons.append(icon("Notifications for this host have been disabled"));
		if (h.flapping)
			icons.append(icon("This host is flapping between states"));
		if (h.pnp)
			icons.append("<TD><A HREF='/pnp4nagios/index.php/graph?host=").append(url(h.name)).append("&srv=_HOST_'>graph</A></TD>");
		return "<TD CLASS='" + css + "'><TABLE BORDER=0 WIDTH='100%' CELLSPACING=0 CELLPADDING=0><TR><TD ALIGN=LEFT><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD ALIGN=LEFT valign=center CLASS='"
				+ css + "'><A HREF='extinfo.cgi?type=1&host=" + url(h.name) + "' title='" + html(h.address) + "'>" + html(h.name)
				+ "</A></TD></TR></TABLE></TD><TD ALIGN=RIGHT valign=center><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>" + icons
				+ "</TR></TABLE></TD></TR></TABLE></TD>\n";
	}

	private static String icon(String text) {
		return "<TD><IMG SRC='/nagios/images/flag.gif' ALT='" + text + "' TITLE='" + text + "'></TD>";
	}

	private String htmlServices() {
		StringBuilder p = new StringBuilder(htmlHeader()).append("<table class='status'>\n");
		Host last = null;
		for (Service s : services()) {
			String state = Model.SERVICE_STATES[s.state];
			p.append("<TR>\n").append(s.host == last ? "<TD></TD>\n" : hostCell(s.host));
			last = s.host;
			StringBuilder icons = new StringBuilder();
			if (s.ack)
				icons.append(icon("This service problem has been acknowledged"));
			if (model.inDowntime(s))
				icons.append(icon("This service is currently in a period of scheduled downtime"));
			if (!s.notifications)
				icons.append(icon("Notifications for this service have been disabled"));
			if (s.flapping)
				icons.append(icon("This service is flapping between states"));
			if (s.pnp)
				icons.append("<TD><A HREF='/pnp4nagios/index.php/graph?host=").append(url(s.host.name)).append("&srv=").append(url(s.name)).append("'>graph</A></TD>");
			String bg = "statusBG" + state;
			p.append("<TD CLASS='").append(bg).append("'><TABLE BORDER=0 WIDTH='100%' CELLSPACING=0 CELLPADDING=0><TR><TD ALIGN=LEFT><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD ALIGN=LEFT valign=center CLASS='")
					.append(bg).append("'><A HREF='extinfo.cgi?type=2&host=").append(url(s.host.name)).append("&service=").append(url(s.name))
					.append("'>").append(html(s.name)).append("</A></TD></TR></TABLE></TD>\n<TD ALIGN=RIGHT CLASS='").append(bg)
					.append("'><TABLE BORDER=0 cellspacing=0 cellpadding=0><TR>").append(icons).append("</TR></TABLE></TD></TR></TABLE></TD>\n")
					.append("<TD CLASS='status").append(state).append("'>").append(state).append("</TD>\n")
					.append("<TD CLASS='").append(bg).append("' nowrap>").append(date(s.lastCheck)).append("</TD>\n")
					.append("<TD CLASS='").append(bg).append("' nowrap>").append(duration(Model.now() - s.lastStateChange)).append("</TD>\n")
					.append("<TD CLASS='").append(bg).append("'>").append(s.attempt).append("/").append(s.maxAttempts).append("</TD>\n")
					.append("<TD CLASS='").append(bg).append("' valign='center'>").append(html(s.output)).append("</TD>\n</TR>\n");
		}
		return p.append("</table>\n</body></html>").toString();
	}

	/**
	 * This host list has no status header with totals, unlike Nagios status.cgi, which shows them
	 * above both the host and the service lists.
	 */
	private String htmlHosts() {
		StringBuilder p = new StringBuilder("<html><body><table class='status'>\n");
		for (Host h : hosts()) {
			String state = Model.HOST_STATES[h.state];
			String css = "statusHOST" + state;
			p.append("<TR>\n").append(hostCell(h))
					.append("<TD CLASS='").append(css).append("'>").append(state).append("</TD>\n")
					.append("<TD CLASS='").append(css).append("' nowrap>").append(date(h.lastCheck)).append("</TD>\n")
					.append("<TD CLASS='").append(css).append("' nowrap>").append(duration(Model.now() - h.lastStateChange)).append("</TD>\n")
					.append("<TD CLASS='").append(css).append("' valign='center'>").append(html(h.output)).append("</TD>\n</TR>\n");
		}
		return p.append("</table>\n</body></html>").toString();
	}

	private JSONObject icingaEnvelope(String key, String listKey, JSONArray list) throws JSONException {
		JSONObject o = new JSONObject().put("cgi_json_version", JSON_VERSION);
		// The status data age is fixed, 3600 seconds when the model is outdated and 5 otherwise,
		// where Icinga reports the real age of its status data.
		o.put("icinga_status", new JSONObject().put("status_data_age", outdated() ? 3600 : 5).put("status_update_interval", 10));
		return o.put(key, new JSONObject().put(listKey, list));
	}

	private JSONObject icingaCommon(Checked c, String state) throws JSONException {
		return new JSONObject().put("status", state).put("last_check", date(c.lastCheck))
				.put("duration", duration(Model.now() - c.lastStateChange)).put("attempts", c.attempt + "/" + c.maxAttempts)
				.put("state_type", c.hard ? "HARD" : "SOFT").put("is_flapping", c.flapping)
				.put("in_scheduled_downtime", model.inDowntime(c)).put("has_been_acknowledged", c.ack)
				.put("notifications_enabled", c.notifications).put("status_information", c.output);
	}

	private JSONObject icingaServices() throws JSONException {
		JSONArray list = new JSONArray();
		for (Service s : services()) {
			JSONObject o = icingaCommon(s, Model.SERVICE_STATES[s.state]).put("host_name", s.host.name)
					.put("service_description", s.name).put("service_display_name", s.name);
			if (s.pnp)
				o.put("action_url", "/pnp4nagios/index.php/graph?host=" + url(s.host.name) + "&srv=" + url(s.name));
			list.put(o);
		}
		return icingaEnvelope("status", "service_status", list);
	}

	private JSONObject icingaHosts() throws JSONException {
		JSONArray list = new JSONArray();
		for (Host h : hosts())
			list.put(icingaCommon(h, Model.HOST_STATES[h.state]).put("host_name", h.name));
		return icingaEnvelope("status", "host_status", list);
	}

	Reply tac() throws JSONException {
		Reply error = daemonError();
		if (error != null)
			return error;
		int[] h = hostTotals(), s = serviceTotals();
		// hosts_pending and services_pending are always 0, since no model state is pending.
		JSONObject overview = new JSONObject().put("total_hosts", model.hosts.size()).put("hosts_up", h[0]).put("hosts_down", h[1])
				.put("hosts_unreachable", h[2]).put("hosts_pending", 0).put("total_services", model.allServices().size())
				.put("services_ok", s[0]).put("services_warning", s[1]).put("services_unknown", s[2])
				.put("services_critical", s[3]).put("services_pending", 0);
		return jsonReply(new JSONObject().put("cgi_json_version", JSON_VERSION).put("tac", new JSONObject().put("tac_overview", overview)));
	}

	private String thrukHeaderPage() {
		int[] h = hostTotals(), s = serviceTotals();
		StringBuilder p = new StringBuilder("<html><head><script>\nvar initial_backends = {\"standin\":{\"name\":\"standin\",\"state\":0}};\n")
				.append("var user_token = '").append(server.userToken).append("';\n</script></head><body>\n")
				.append("<a class=\"link\" href='http://www.thruk.org' target='_blank'>Thruk 3.10</a>\n<table>\n<TR>\n");
		for (int i = 0; i < 4; i++)
			p.append("<TD CLASS='w-1/4'><a href='status.cgi?hoststatustypes=").append(1 << i).append("'>").append(i < 3 ? h[i] : 0).append("</a></TD>\n");
		p.append("</TR>\n<TR>\n");
		for (int i = 0; i < 5; i++)
			p.append("<TD CLASS='w-1/5'><a href='status.cgi?servicestatustypes=").append(1 << i).append("'>").append(s[i]).append("</a></TD>\n");
		return p.append("</TR>\n</table></body></html>").toString();
	}

	private JSONObject thrukCommon(Checked c, int state) throws JSONException {
		// has_been_checked is always 1 and peer_key is always standin, the single backend, where
		// Thruk reports these per object and per backend.
		JSONObject o = new JSONObject().put("peer_key", "standin").put("state", state).put("state_type", c.hard ? 1 : 0)
				.put("has_been_checked", 1).put("last_check", c.lastCheck).put("last_state_change", c.lastStateChange)
				.put("plugin_output", c.output).put("acknowledged", c.ack ? 1 : 0)
				.put("scheduled_downtime_depth", model.inDowntime(c) ? 1 : 0).put("notifications_enabled", c.notifications ? 1 : 0)
				.put("is_flapping", c.flapping ? 1 : 0).put("current_attempt", c.attempt).put("max_check_attempts", c.maxAttempts);
		return o;
	}

	private JSONArray thrukServices() throws JSONException {
		JSONArray list = new JSONArray();
		for (Service s : services()) {
			JSONObject o = thrukCommon(s, s.state).put("host_name", s.host.name).put("description", s.name).put("display_name", s.name);
			if (s.pnp)
				o.put("action_url", "/pnp4nagios/index.php/graph?host=" + url(s.host.name) + "&srv=" + url(s.name));
			list.put(o);
		}
		return list;
	}

	private JSONArray thrukHosts() throws JSONException {
		JSONArray list = new JSONArray();
		for (Host h : hosts())
			list.put(thrukCommon(h, h.state).put("name", h.name).put("display_name", h.name));
		return list;
	}

	Reply extinfo() throws JSONException {
		String type = r.get("type");
		// The host page gives only the name and the address, where the Nagios host information
		// page also shows state, status details and comments.
		if ("1".equals(type)) {
			Host h = model.hosts.get(r.get("host"));
			if (h == null)
				return new Reply("<DIV CLASS='errorMessage'>Error: This host does not exist</DIV>");
			return new Reply("<TABLE><TR><TD><DIV CLASS='data'>" + html(h.name) + "</DIV></TD></TR><TR><TD><DIV CLASS='data'>"
					+ html(h.address) + "</DIV></TD></TR></TABLE>");
		}
		// Any type other than 1 or 6 gets the comment list. A service page (type 2) therefore
		// returns the comment table instead of the service details that Nagios gives.
		boolean downtimes = "6".equals(type);
		if (r.has("view_mode")) {
			JSONArray hostList = new JSONArray(), serviceList = new JSONArray();
			synchronized (model) {
				if (downtimes)
					for (Downtime d : model.downtimes)
						(d.service == null ? hostList : serviceList).put(new JSONObject().put("id", d.id).put("peer_key", "standin")
								.put("host_name", d.host).put("service_description", d.service == null ? "" : d.service)
								.put("entry_time", d.entryTime).put("start_time", d.start).put("end_time", d.end).put("author", d.author)
								.put("comment", d.comment).put("fixed", d.fixed ? 1 : 0).put("duration", d.duration).put("triggered_by", d.triggeredBy));
				else
					for (Comment c : model.comments)
						(c.service == null ? hostList : serviceList).put(new JSONObject().put("id", c.id).put("peer_key", "standin")
								.put("host_name", c.host).put("service_description", c.service == null ? "" : c.service)
								.put("entry_time", c.entryTime).put("author", c.author).put("comment", c.text)
								.put("persistent", c.persistent ? "1" : "0").put("type", "1").put("expire", "0"));
			}
			return jsonReply(new JSONObject().put("host", hostList).put("service", serviceList));
		}
		if (json) {
			JSONArray hostList = new JSONArray(), serviceList = new JSONArray();
			synchronized (model) {
				if (downtimes)
					for (Downtime d : model.downtimes) {
						JSONObject o = new JSONObject().put("downtime_id", d.id).put("host_name", d.host).put("entry_time", date(d.entryTime))
								.put("author", d.author).put("comment", d.comment).put("start_time", date(d.start)).put("end_time", date(d.end))
								.put("type", d.fixed ? "Fixed" : "Flexible").put("duration", duration(d.duration))
								.put("trigger_id", d.triggeredBy == 0 ? "null" : Integer.toString(d.triggeredBy));
						(d.service == null ? hostList : serviceList).put(d.service == null ? o : o.put("service_description", d.service));
					}
				else
					for (Comment c : model.comments) {
						// Every comment is reported as a User comment that never expires,
						// including comments added by an acknowledgement, where Icinga types each
						// comment by its source.
						JSONObject o = new JSONObject().put("comment_id", c.id).put("host_name", c.host).put("entry_time", date(c.entryTime))
								.put("author", c.author).put("comment", c.text).put("persistent", c.persistent ? "Yes" : "No")
								.put("comment_type", "User").put("expires", "N/A");
						(c.service == null ? hostList : serviceList).put(c.service == null ? o : o.put("service_description", c.service));
					}
			}
			String prefix = downtimes ? "downtimes" : "comments";
			return jsonReply(new JSONObject().put("cgi_json_version", JSON_VERSION).put("extinfo",
					new JSONObject().put("host_" + prefix, hostList).put("service_" + prefix, serviceList)));
		}
		StringBuilder p = new StringBuilder("<html><body><table class='").append(downtimes ? "downtime" : "comment").append("'>\n");
		String css = downtimes ? "downtimeOdd" : "commentOdd";
		synchronized (model) {
			if (downtimes)
				for (Downtime d : model.downtimes)
					p.append(row(css, d.host, d.service, date(d.entryTime), d.author, d.comment, date(d.start), date(d.end),
							d.fixed ? "Fixed" : "Flexible", duration(d.duration), Integer.toString(d.id),
							d.triggeredBy == 0 ? "N/A" : Integer.toString(d.triggeredBy)));
			else
				for (Comment c : model.comments)
					p.append(row(css, c.host, c.service, date(c.entryTime), c.author, c.text, Integer.toString(c.id),
							c.persistent ? "Yes" : "No", "User", "N/A"));
		}
		return new Reply(p.append("</table></body></html>").toString());
	}

	private static String row(String css, String host, String service, String... cells) {
		StringBuilder p = new StringBuilder("<tr CLASS='").append(css).append("'>\n<td CLASS='").append(css)
				.append("'><A HREF='extinfo.cgi?type=1&host=").append(url(host)).append("'>").append(html(host)).append("</A></td>\n");
		if (service != null)
			p.append("<td CLASS='").append(css).append("'><A HREF='extinfo.cgi?type=2&host=").append(url(host)).append("&service=")
					.append(url(service)).append("'>").append(html(service)).append("</A></td>\n");
		for (String cell : cells)
			p.append("<td CLASS='").append(css).append("'>").append(html(cell)).append("</td>\n");
		return p.append("</tr>\n").toString();
	}

	/** GET cmd.cgi: the command form, with its times, form id and trigger choices. */
	Reply commandForm() {
		int cmd = Integer.parseInt(r.get("cmd_typ"));
		String formId = server.hex(4);
		server.formIds.add(formId);
		long now = Model.now();
		// The form carries only the command type, the form id, the two times and, for downtimes,
		// the trigger choices, where the Nagios forms also hold fields such as author and comment.
		StringBuilder p = new StringBuilder("<html><body><form method='post' action='cmd.cgi'>\n")
				.append("<INPUT TYPE='HIDDEN' NAME='cmd_typ' VALUE='").append(cmd).append("'>\n")
				.append("<INPUT TYPE='hidden' NAME='nagFormId' VALUE='").append(formId).append("'>\n")
				.append("<tr><td>Start Time:</td><td><INPUT TYPE='TEXT' NAME='start_time' VALUE='").append(date(now)).append("' SIZE=25></td></tr>\n")
				.append("<tr><td>End Time:</td><td><INPUT TYPE='TEXT' NAME='end_time' VALUE='").append(date(now + (cmd == 33 || cmd == 34 ? 86400 : 7200)))
				.append("' SIZE=25></td></tr>\n");
		if (cmd == 55 || cmd == 56) {
			p.append("<select name='trigger'><option value='0'>N/A</option>\n");
			synchronized (model) {
				for (Downtime d : model.downtimes)
					p.append("<option value='").append(d.id).append("'>ID: ").append(d.id)
							.append(d.service == null ? ", Host '" + d.host + "'" : ", Service '" + d.service + "' on host '" + d.host + "'")
							.append(" starting @ ").append(date(d.start)).append("</option>\n");
			}
			p.append("</select>\n");
			// Host downtime offers only "Do nothing with child hosts", where Nagios also offers
			// triggered and non-triggered downtime for child hosts.
			if (cmd == 55)
				p.append("<select name='childoptions'><option value='0'>Do nothing with child hosts</option></select>\n");
		}
		return new Reply(p.append("</form></body></html>").toString());
	}

	/** POST cmd.cgi: applies the command to the model. */
	Reply command() {
		String formId = r.get("nagFormId");
		if ((formId != null && !server.formIds.remove(formId)) || (thruk && !server.userToken.equals(r.get("token"))))
			return new Reply("<P><DIV CLASS='errorMessage'>Error: This appears to be a CSRF attack! The command wasn't submitted.</DIV></P>");
		int cmd = Integer.parseInt(r.get("cmd_typ"));
		String author = r.get("com_author") != null ? r.get("com_author") : r.user;
		String text = r.get("com_data");
		synchronized (model) {
			if (cmd == 2 || cmd == 4)
				return done(model.removeComment(Integer.parseInt(r.get("com_id"))));
			if (cmd == 78 || cmd == 79)
				return done(model.removeDowntime(Integer.parseInt(r.get("down_id"))));
			boolean forService = cmd == 3 || cmd == 7 || cmd == 22 || cmd == 23 || cmd == 30 || cmd == 34 || cmd == 52
					|| cmd == 56 || cmd == 160;
			Checked target = model.find(r.get("host"), forService ? r.get("service") : null);
			if (target == null)
				return new Reply("<P><DIV CLASS='errorMessage'>Error: No such host or service</DIV></P>");
			Host host = model.hosts.get(r.get("host"));
			switch (cmd) {
				case 1: case 3:
					model.addComment(r.get("host"), forService ? target.name : null, author, text, "on".equals(r.get("persistent")));
					break;
				case 7: case 96:
					model.recheck(target);
					break;
				case 17:
					for (Service s : host.services.values())
						model.recheck(s);
					break;
				case 22: case 24: case 23: case 25:
					target.notifications = cmd == 22 || cmd == 24;
					break;
				case 28: case 29:
					for (Service s : host.services.values())
						s.notifications = cmd == 28;
					break;
				case 30: case 87:
					model.checkResult(target, Integer.parseInt(r.get("plugin_state")), r.get("plugin_output"));
					break;
				case 33: case 34:
					target.ack = true;
					model.addComment(r.get("host"), forService ? target.name : null, author, text, "on".equals(r.get("persistent")));
					break;
				case 51: case 52:
					target.ack = false;
					break;
				case 55: case 56:
					try {
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						long start = f.parse(r.get("start_time")).getTime() / 1000, end = f.parse(r.get("end_time")).getTime() / 1000;
						boolean fixed = "1".equals(r.get("fixed"));
						long duration = fixed ? 0 : Long.parseLong(r.get("hours")) * 3600 + Long.parseLong(r.get("minutes")) * 60;
						int trigger = r.get("trigger") == null ? 0 : Integer.parseInt(r.get("trigger"));
						model.addDowntime(r.get("host"), forService ? target.name : null, author, text, start, end, fixed, duration, trigger);
					} catch (ParseException | NullPointerException e) {
						return new Reply("<P><DIV CLASS='errorMessage'>Error: The date format couldn't be recognized correctly.</DIV></P>");
					}
					break;
				case 159: case 160:
					model.notify(target, author, text);
					break;
				default:
					return new Reply("<P><DIV CLASS='errorMessage'>Error: Unknown command</DIV></P>");
			}
		}
		return done(true);
	}

	private static Reply done(boolean found) {
		return new Reply(found ? SUCCESS : "<P><DIV CLASS='errorMessage'>Error: No such comment or downtime</DIV></P>");
	}
}
