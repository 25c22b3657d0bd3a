/*
 * Part of the stand-in monitoring server: the Icinga 2 REST API (v1/objects/*, v1/actions/*) over
 * the Model, with the filter expressions the app sends (==, !=, <, >, "x" in y.groups, && and ||).
 */
package standin.monitoring;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Serves the Icinga 2 REST paths v1/objects/<type> and v1/actions/<name> from the shared Model,
 * taking the verb from X-HTTP-Method-Override when present and the filter from the JSON body or
 * else the query string. Every read and change happens inside synchronized(model). Filters here
 * cover only a small grammar: && splits before ||, parentheses are stripped rather than grouped,
 * filter_vars is never read, and any other expression throws IllegalArgumentException, where
 * Icinga 2 evaluates its full expression language.
 */
class Icinga2Api {
	private final Model model;

	Icinga2Api(Model model) {
		this.model = model;
	}

	private static Reply json(int code, Object body) {
		return new Reply(code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String status) throws JSONException {
		return json(code, new JSONObject().put("error", code).put("status", status));
	}

	Reply handle(Request r) throws JSONException {
		JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
		String override = r.exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		String method = override != null ? override : r.method;
		String filter = body.has("filter") ? body.getString("filter") : r.get("filter");
		String[] path = r.path.substring("/v1/".length()).split("/");
		synchronized (model) {
			if (path[0].equals("objects") && method.equals("GET"))
				return json(200, new JSONObject().put("results", list(path[1], filter, r.params.get("attrs"))));
			if (path[0].equals("objects") && method.equals("POST"))
				return modify(path[1], filter, body.getJSONObject("attrs"));
			if (path[0].equals("actions"))
				return action(path[1], body, filter);
		}
		return error(404, "The requested path is not known.");
	}

	private static Map<String, Object> vars(Checked c) {
		Map<String, Object> v = new HashMap<>();
		Host h = c instanceof Service ? ((Service) c).host : (Host) c;
		v.put("host.name", h.name);
		v.put("host.state", (double) h.state);
		v.put("host.groups", h.groups);
		if (c instanceof Service) {
			v.put("service.name", c.name);
			v.put("service.state", (double) c.state);
			v.put("service.groups", c.groups);
		}
		return v;
	}

	private List<Checked> targets(String type, String filter) {
		List<Checked> all = new ArrayList<>();
		// Any type name other than Host or hosts is treated as services, whereas Icinga 2 rejects
		// unknown object types.
		if (type.equalsIgnoreCase("Host") || type.equals("hosts"))
			all.addAll(model.hosts.values());
		else
			all.addAll(model.allServices());
		List<Checked> matched = new ArrayList<>();
		for (Checked c : all)
			if (matches(filter, vars(c)))
				matched.add(c);
		return matched;
	}

	private static final Pattern IN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s+in\\s+([\\w.]+)");
	private static final Pattern COMPARE = Pattern.compile("([\\w.]+)\\s*(==|!=|<|>)\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?[\\d.]+)");

	/** Evaluates a filter: clauses joined by &&, each a || of comparisons. */
	static boolean matches(String filter, Map<String, Object> vars) {
		if (filter == null || filter.trim().isEmpty())
			return true;
		for (String clause : filter.split("&&")) {
			boolean any = false;
			for (String atom : clause.split("\\|\\|")) {
				atom = atom.trim().replaceAll("^\\(+|\\)+$", "").trim();
				Matcher in = IN.matcher(atom), cmp = COMPARE.matcher(atom);
				if (in.matches()) {
					Object groups = vars.get(in.group(2));
					any |= groups instanceof List && ((List<?>) groups).contains(unquote("\"" + in.group(1) + "\""));
				} else if (cmp.matches()) {
					Object value = vars.get(cmp.group(1));
					String literal = cmp.group(3);
					int order = literal.startsWith("\"") ? (value == null ? -1 : String.valueOf(value).compareTo(unquote(literal)))
							: Double.compare(value == null ? 0 : (Double) value, Double.parseDouble(literal));
					switch (cmp.group(2)) {
						case "==": any |= order == 0; break;
						case "!=": any |= order != 0; break;
						case "<": any |= order < 0; break;
						default: any |= order > 0;
					}
				} else {
					throw new IllegalArgumentException("Unsupported filter: " + atom);
				}
			}
			if (!any)
				return false;
		}
		return true;
	}

	private static String unquote(String literal) {
		return literal.substring(1, literal.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
	}

	/** The objects of a type; attrs, when the request names some, holds only those (as Icinga 2 answers). */
	private JSONArray list(String type, String filter, List<String> wanted) throws JSONException {
		JSONArray results = new JSONArray();
		if (type.equals("downtimes")) {
			for (Downtime d : model.downtimes) {
				Map<String, Object> v = new HashMap<>();
				v.put("downtime.start_time", (double) d.start);
				v.put("downtime.end_time", (double) d.end);
				v.put("host.name", d.host);
				if (matches(filter, v))
					results.put(object("Downtime", downtimeName(d), new JSONObject().put("legacy_id", d.id).put("__name", downtimeName(d))
							.put("host_name", d.host).put("service_name", d.service == null ? "" : d.service).put("entry_time", d.entryTime)
							.put("author", d.author).put("comment", d.comment).put("start_time", d.start).put("end_time", d.end)
							.put("fixed", d.fixed).put("duration", d.duration).put("triggered_by", d.triggeredBy == 0 ? "" : Integer.toString(d.triggeredBy))));
			}
		} else if (type.equals("comments")) {
			// Comments come back unfiltered here, although Icinga 2 applies the request's filter
			// to comments too.
			for (Comment c : model.comments)
				results.put(object("Comment", commentName(c), new JSONObject().put("legacy_id", c.id).put("__name", commentName(c))
						.put("host_name", c.host).put("service_name", c.service == null ? "" : c.service).put("entry_time", c.entryTime)
						.put("author", c.author).put("text", c.text).put("entry_type", 1).put("expire_time", 0)));
		} else {
			for (Checked c : targets(type, filter)) {
				boolean service = c instanceof Service;
				Host host = service ? ((Service) c).host : (Host) c;
				JSONObject attrs = new JSONObject().put("name", c.name).put("display_name", c.display).put("state", (double) c.state)
						.put("state_type", c.hard ? 1.0 : 0.0).put("acknowledgement", c.ack ? 1.0 : 0.0)
						.put("enable_notifications", c.notifications).put("flapping", c.flapping).put("last_check", (double) c.lastCheck)
						.put("last_state_change", (double) c.lastStateChange).put("check_attempt", (double) c.attempt)
						.put("max_check_attempts", (double) c.maxAttempts)
						.put("last_check_result", new JSONObject().put("output", c.output).put("exit_status", (double) c.state))
						.put("groups", new JSONArray(c.groups));
				if (c.pnp)
					attrs.put("action_url", "/pnp4nagios/index.php/graph?host=" + CgiPages.url(host.name) + "&srv=" + (service ? CgiPages.url(c.name) : "_HOST_"));
				if (service)
					attrs.put("host_name", host.name);
				if (wanted != null) {
					JSONObject only = new JSONObject();
					for (String key : wanted)
						if (attrs.has(key))
							only.put(key, attrs.get(key));
					attrs = only;
				}
				JSONObject o = object(service ? "Service" : "Host", service ? host.name + "!" + c.name : c.name, attrs);
				if (service) {
					o.put("joins", new JSONObject().put("host", new JSONObject().put("display_name", host.name).put("groups", new JSONArray(host.groups))));
				}
				results.put(o);
			}
		}
		return results;
	}

	private static JSONObject object(String type, String name, JSONObject attrs) throws JSONException {
		return new JSONObject().put("name", name).put("type", type).put("attrs", attrs).put("joins", new JSONObject()).put("meta", new JSONObject());
	}

	private static String downtimeName(Downtime d) {
		return d.host + (d.service == null ? "" : "!" + d.service) + "!standin-" + d.id;
	}

	private static String commentName(Comment c) {
		return c.host + (c.service == null ? "" : "!" + c.service) + "!standin-" + c.id;
	}

	private static String name(Checked c) {
		return c instanceof Service ? ((Service) c).host.name + "!" + c.name : c.name;
	}

	private Reply modify(String type, String filter, JSONObject attrs) throws JSONException {
		List<Checked> targets = targets(type, filter);
		if (targets.isEmpty())
			return error(404, "No objects found.");
		JSONArray results = new JSONArray();
		for (Checked c : targets) {
			// Only enable_notifications is applied, and other attributes are dropped, unlike
			// Icinga 2, which sets any writable attribute. Each matched object is still reported
			// as "Attributes updated."
			if (attrs.has("enable_notifications"))
				c.notifications = attrs.getBoolean("enable_notifications");
			results.put(new JSONObject().put("code", 200.0).put("status", "Attributes updated.").put("name", name(c)));
		}
		return json(200, new JSONObject().put("results", results));
	}

	private Reply action(String action, JSONObject body, String filter) throws JSONException {
		JSONArray results = new JSONArray();
		if (action.equals("remove-downtime") || action.equals("remove-comment")) {
			boolean downtime = action.equals("remove-downtime");
			// Removal matches only the exact name given in the downtime or comment field and
			// ignores type and filter, whereas Icinga 2 selects the objects to remove by type and
			// filter.
			String target = body.getString(downtime ? "downtime" : "comment");
			boolean removed = downtime ? model.downtimes.removeIf(d -> downtimeName(d).equals(target))
					: model.comments.removeIf(c -> commentName(c).equals(target));
			if (!removed)
				return error(404, "No objects found.");
			results.put(new JSONObject().put("code", 200.0).put("status", "Successfully removed " + target + "."));
			return json(200, new JSONObject().put("results", results));
		}
		List<Checked> targets = targets(body.optString("type", "Service"), filter);
		if (targets.isEmpty())
			return error(404, "No objects found.");
		for (Checked c : targets) {
			String host = c instanceof Service ? ((Service) c).host.name : c.name;
			String service = c instanceof Service ? c.name : null;
			int code = 200;
			String status;
			switch (action) {
				case "reschedule-check":
					model.recheck(c);
					status = "Successfully rescheduled check for object '" + name(c) + "'.";
					break;
				case "send-custom-notification":
					model.notify(c, body.optString("author"), body.optString("comment"));
					status = "Successfully sent custom notification for object '" + name(c) + "'.";
					break;
				case "acknowledge-problem":
					if (c.state == 0) {
						code = 409;
						status = "Object '" + name(c) + "' is not in a problem state.";
					} else {
						c.ack = true;
						model.addComment(host, service, body.optString("author"), body.optString("comment"), true);
						status = "Successfully acknowledged problem for object '" + name(c) + "'.";
					}
					break;
				case "remove-acknowledgement":
					c.ack = false;
					status = "Successfully removed acknowledgement for object '" + name(c) + "'.";
					break;
				case "process-check-result":
					model.checkResult(c, body.getInt("exit_status"), body.optString("plugin_output"));
					status = "Successfully processed check result for object '" + name(c) + "'.";
					break;
				case "add-comment":
					// A missing author or comment becomes an empty string here, where Icinga 2
					// requires both parameters for this action, for acknowledge-problem and for
					// schedule-downtime.
					model.addComment(host, service, body.optString("author"), body.optString("comment"), true);
					status = "Successfully added comment for object '" + name(c) + "'.";
					break;
				case "schedule-downtime":
					model.addDowntime(host, service, body.optString("author"), body.optString("comment"), body.getLong("start_time"),
							body.getLong("end_time"), body.optBoolean("fixed", true), body.optLong("duration", 0), 0);
					status = "Successfully scheduled downtime for object '" + name(c) + "'.";
					break;
				default:
					return error(404, "Action '" + action + "' does not exist.");
			}
			results.put(new JSONObject().put("code", (double) code).put("status", status));
		}
		return json(200, new JSONObject().put("results", results));
	}
}
