/*
 * Stand-in for a monitoring server's state (Nagios, Icinga, Opsview, EyesOfNetwork, Thruk and
 * Icinga 2 command other machines, so none is rebuilt): hosts, services, comments, downtimes and
 * the accepted users, read from a small text file, changed by the commands the server receives.
 *
 * File format, one object a line, "key=value" pairs (double quotes around values with spaces),
 * bare words are flags, '#' starts a comment:
 *   user name=admin password=secret [noview]
 *   auth path=/ops mode=opsview          (basic, ntlm, opsview, eon or thruk; default basic)
 *   daemon state=outdated                (ok, outdated or down)
 *   host name=web01 state=UP output="PING OK" [address=...] [groups=a,b] [ack] [flapping] [notifoff] [soft] [pnp]
 *   service host=web01 name=HTTP state=WARNING output="slow" [attempts=1/3] [groups=...] [display=...] [flags as for hosts]
 *   comment host=web01 [service=HTTP] author=admin text="looking into it"
 *   downtime host=web01 [service=HTTP] author=admin comment="patching" start=-3600 end=7200 [flexible]
 * Downtime times are seconds relative to the time the file is read.
 */
package standin.monitoring;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Model {
	public static final String[] HOST_STATES = { "UP", "DOWN", "UNREACHABLE" };
	public static final String[] SERVICE_STATES = { "OK", "WARNING", "CRITICAL", "UNKNOWN" };

	/** What hosts and services have in common. */
	public static class Checked {
		public String name, display, output = "";
		public int state;
		public boolean ack, flapping, notifications = true, hard = true, pnp;
		public int attempt = 1, maxAttempts = 3;
		public long lastCheck = now(), lastStateChange = now() - 3600;
		public List<String> groups = new ArrayList<>();
	}

	public static class Host extends Checked {
		public String address = "127.0.0.1";
		public final Map<String, Service> services = new LinkedHashMap<>();
	}

	public static class Service extends Checked {
		public Host host;
	}

	public static class Comment {
		public int id;
		public String host, service, author, text;
		public long entryTime = now();
		public boolean persistent = true;
	}

	public static class Downtime {
		public int id, triggeredBy;
		public String host, service, author, comment;
		public long entryTime = now(), start, end, duration;
		public boolean fixed = true;
	}

	public final Map<String, Host> hosts = new LinkedHashMap<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<Downtime> downtimes = new ArrayList<>();
	/** Custom notifications sent, as "host[/service]: author: text". */
	public final List<String> notifications = new ArrayList<>();
	public final Map<String, String> users = new LinkedHashMap<>();
	public final List<String> usersWithoutView = new ArrayList<>();
	/** Path prefix to authentication mode. */
	public final Map<String, String> authModes = new LinkedHashMap<>();
	public String daemonState = "ok";
	private int nextId = 1;

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static Model read(String path) throws IOException {
		try (Reader reader = new FileReader(path)) {
			return read(reader);
		}
	}

	private static final Pattern TOKEN = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S+))|(\\S+)");

	public static synchronized Model read(Reader reader) throws IOException {
		Model model = new Model();
		BufferedReader lines = new BufferedReader(reader);
		String line;
		while ((line = lines.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			Map<String, String> values = new LinkedHashMap<>();
			List<String> flags = new ArrayList<>();
			Matcher m = TOKEN.matcher(line);
			m.find();
			String kind = m.group(4);
			while (m.find()) {
				if (m.group(4) != null)
					flags.add(m.group(4));
				else
					values.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
			}
			model.add(kind, values, flags);
		}
		return model;
	}

	private void add(String kind, Map<String, String> v, List<String> flags) {
		switch (kind) {
			case "user":
				users.put(v.get("name"), v.get("password"));
				if (flags.contains("noview"))
					usersWithoutView.add(v.get("name"));
				break;
			case "auth":
				authModes.put(v.get("path"), v.get("mode"));
				break;
			case "daemon":
				daemonState = v.get("state");
				break;
			case "host": {
				Host h = new Host();
				h.state = Arrays.asList(HOST_STATES).indexOf(v.getOrDefault("state", "UP"));
				h.address = v.getOrDefault("address", h.address);
				fill(h, v, flags);
				hosts.put(h.name, h);
				break;
			}
			case "service": {
				Service s = new Service();
				s.host = hosts.get(v.get("host"));
				s.state = Arrays.asList(SERVICE_STATES).indexOf(v.getOrDefault("state", "OK"));
				fill(s, v, flags);
				s.host.services.put(s.name, s);
				break;
			}
			case "comment":
				addComment(v.get("host"), v.get("service"), v.get("author"), v.get("text"), true);
				break;
			case "downtime":
				addDowntime(v.get("host"), v.get("service"), v.get("author"), v.get("comment"),
						now() + Long.parseLong(v.get("start")), now() + Long.parseLong(v.get("end")),
						!flags.contains("flexible"), 0, 0);
				break;
			default:
				throw new IllegalArgumentException("Unknown model line: " + kind);
		}
	}

	private static void fill(Checked c, Map<String, String> v, List<String> flags) {
		c.name = v.get("name");
		c.display = v.getOrDefault("display", c.name);
		c.output = v.getOrDefault("output", "");
		if (v.containsKey("attempts")) {
			String[] a = v.get("attempts").split("/");
			c.attempt = Integer.parseInt(a[0]);
			c.maxAttempts = Integer.parseInt(a[1]);
		}
		if (v.containsKey("groups"))
			c.groups.addAll(Arrays.asList(v.get("groups").split(",")));
		c.ack = flags.contains("ack");
		c.flapping = flags.contains("flapping");
		c.notifications = !flags.contains("notifoff");
		c.hard = !flags.contains("soft");
		c.pnp = flags.contains("pnp");
	}

	/** The host, or one of its services when service is not null. */
	public synchronized Checked find(String host, String service) {
		Host h = hosts.get(host);
		if (h == null || service == null)
			return h;
		return h.services.get(service);
	}

	/**
	 * A flexible downtime counts here as active over its whole start to end window, unlike Nagios
	 * and Icinga, where it starts only when the object enters a problem state and then lasts its
	 * duration.
	 */
	public synchronized boolean inDowntime(String host, String service) {
		long now = now();
		for (Downtime d : downtimes)
			if (d.host.equals(host) && (service == null ? d.service == null : service.equals(d.service))
					&& d.start <= now && now < d.end)
				return true;
		return false;
	}

	public synchronized boolean inDowntime(Checked c) {
		return c instanceof Service ? inDowntime(((Service) c).host.name, c.name) : inDowntime(c.name, null);
	}

	public synchronized Comment addComment(String host, String service, String author, String text, boolean persistent) {
		Comment c = new Comment();
		c.id = nextId++;
		c.host = host;
		c.service = service;
		c.author = author;
		c.text = text;
		c.persistent = persistent;
		comments.add(c);
		return c;
	}

	public synchronized Downtime addDowntime(String host, String service, String author, String comment, long start,
			long end, boolean fixed, long duration, int triggeredBy) {
		Downtime d = new Downtime();
		d.id = nextId++;
		d.host = host;
		d.service = service;
		d.author = author;
		d.comment = comment;
		d.start = start;
		d.end = end;
		d.fixed = fixed;
		d.duration = fixed ? end - start : duration;
		d.triggeredBy = triggeredBy;
		downtimes.add(d);
		return d;
	}

	public synchronized boolean removeComment(int id) {
		return comments.removeIf(c -> c.id == id);
	}

	public synchronized boolean removeDowntime(int id) {
		return downtimes.removeIf(d -> d.id == id);
	}

	/** A check result: passive, or the outcome of a recheck. */
	public synchronized void checkResult(Checked c, int state, String output) {
		// Acknowledgements clear only on state 0, as sticky ones do in Nagios; a non-sticky one
		// there also clears on any other state change.
		if (state != c.state)
			c.lastStateChange = now();
		if (state == 0)
			c.ack = false;
		c.state = state;
		c.output = output;
		c.lastCheck = now();
	}

	/**
	 * Only the check time moves; unlike a real server, no check runs, so state and output stay as
	 * they were.
	 */
	public synchronized void recheck(Checked c) {
		c.lastCheck = now();
	}

	public synchronized void notify(Checked c, String author, String text) {
		String target = c instanceof Service ? ((Service) c).host.name + "/" + c.name : c.name;
		notifications.add(target + ": " + author + ": " + text);
	}

	public synchronized List<Service> allServices() {
		List<Service> all = new ArrayList<>();
		for (Host h : hosts.values())
			all.addAll(h.services.values());
		return all;
	}
}
