/*
 * Stand-in monitoring server (the real ones command other machines and are not rebuilt): a plain
 * HTTP(S) server on 127.0.0.1 that answers, from its Model, the requests the app's Instance
 * classes make of Nagios/Icinga classic CGIs (HTML), Icinga 1.6 (JSON CGIs), Opsview,
 * EyesOfNetwork, Thruk and the Icinga 2 API, and applies the commands it receives to the model.
 * Authentication per path prefix (Model "auth" lines): Basic or NTLM challenges, or the form
 * logins of Opsview (/login, cookie auth_tkt), EyesOfNetwork (/login.php) and Thruk (login.cgi).
 */
package standin.monitoring;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

public class MonitoringServer {
	public final Model model;
	private final HttpServer server;
	private final String scheme;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
	/** The NTLM challenge sent on each client connection, by the client's address and port. */
	private final Map<String, byte[]> ntlmChallenges = Collections.synchronizedMap(new HashMap<>());
	final Set<String> formIds = Collections.synchronizedSet(new HashSet<>());
	/** Thruk's CSRF token, handed out in its pages and required in its commands. */
	public String userToken = hex(8);
	/** Requests received, as "METHOD path?query", for checks. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** A plain HTTP server on 127.0.0.1; port 0 takes a free one. */
	public MonitoringServer(Model model, int port) throws IOException {
		this(model, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), "http");
	}

	/**
	 * An HTTPS server with the given key; with trustedClients, a client certificate signed by
	 * one of them is required.
	 */
	public MonitoringServer(Model model, int port, KeyStore serverKey, String password, KeyStore trustedClients)
			throws IOException, java.security.GeneralSecurityException {
		this(model, HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0), "https");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKey, password.toCharArray());
		TrustManagerFactory tmf = null;
		if (trustedClients != null) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustedClients);
		}
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		final boolean needClientAuth = trustedClients != null;
		((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				// TLS 1.2: the client certificate is then asked for during the handshake
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setProtocols(new String[] { "TLSv1.2" });
				ssl.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(ssl);
			}
		});
	}

	private MonitoringServer(Model model, HttpServer server, String scheme) {
		this.model = model;
		this.server = server;
		this.scheme = scheme;
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "monitoring-standin");
			t.setDaemon(true);
			return t;
		}));
	}

	public MonitoringServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Base URL of the server, e.g. http://localhost:1234 */
	public String url() {
		return scheme + "://localhost:" + server.getAddress().getPort();
	}

	/** A request as the handlers see it. */
	static class Request {
		HttpExchange exchange;
		String method, path, body = "";
		Map<String, List<String>> params = new LinkedHashMap<>();
		String user;

		String get(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0);
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? Collections.emptyList() : v;
		}

		boolean has(String name) {
			return params.containsKey(name);
		}
	}

	/** An answer. */
	static class Reply {
		int code = 200;
		String type = "text/html; charset=UTF-8";
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Reply(String body) {
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request();
			r.exchange = exchange;
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(r.method + " " + r.path + (query == null ? "" : "?" + query));
			parseParams(query, r.params);
			r.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
				parseParams(r.body, r.params);
			send(exchange, route(r));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
		} finally {
			exchange.close();
		}
	}

	private Reply route(Request r) throws Exception {
		Reply login = login(r);
		if (login != null)
			return login;
		Reply refused = authenticate(r);
		if (refused != null)
			return refused;

		if (r.path.startsWith("/v1/"))
			return new Icinga2Api(model).handle(r);
		if (r.path.contains("/pnp4nagios/index.php"))
			return new Reply(200, "image/png", Graphs.png(model, r.get("host"), r.get("srv")));

		CgiPages pages = new CgiPages(this, r);
		if (model.usersWithoutView.contains(r.user))
			return new Reply(r.path.endsWith("/cmd.cgi")
					? "<P><DIV CLASS='errorMessage'>It appears as though you do not have permission to perform any commands.</DIV></P>"
					: "<P><DIV CLASS='errorMessage'>It appears as though you do not have permission to view information for any of the hosts you requested...</DIV></P>");
		if (r.path.endsWith("/status.cgi"))
			return pages.status();
		if (r.path.endsWith("/tac.cgi"))
			return pages.tac();
		if (r.path.endsWith("/extinfo.cgi"))
			return pages.extinfo();
		if (r.path.endsWith("/cmd.cgi"))
			return r.method.equals("POST") ? pages.command() : pages.commandForm();
		return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private String mode(String path) {
		String mode = "basic";
		int longest = -1;
		for (Map.Entry<String, String> e : model.authModes.entrySet())
			if (path.startsWith(e.getKey()) && e.getKey().length() > longest) {
				mode = e.getValue();
				longest = e.getKey().length();
			}
		return mode;
	}

	private boolean validUser(String user, String password) {
		return user != null && password != null && password.equals(model.users.get(user));
	}

	private Reply newSession(Request r, String location, String user) {
		String session = hex(16);
		sessions.add(session + ":" + user);
		// The auth_tkt value here is a random token looked up in this server's own session set,
		// and those sessions never expire. Apache's mod_auth_tkt instead issues a ticket that
		// carries a digest, a timestamp and the user. Thruk's own login sets a cookie named
		// thruk_auth, but this stub gives every form login, Thruk's included, the same auth_tkt
		// cookie.
		return new Reply(302, "text/html", new byte[0]).header("Set-Cookie", "auth_tkt=" + session + "; Path=/")
				.header("Location", location);
	}

	/** The form logins; null for any other request. */
	private Reply login(Request r) {
		if (!r.method.equals("POST") && !r.path.endsWith("/login.cgi"))
			return null;
		if (r.path.endsWith("/login")) { // Opsview
			if (validUser(r.get("login_username"), r.get("login_password")))
				return newSession(r, r.path.substring(0, r.path.length() - "login".length()), r.get("login_username"));
			return new Reply(loginPage("opsview", true)).header("Set-Cookie", "auth_tkt=refused; Path=/");
		}
		if (r.path.equals("/login.php")) { // EyesOfNetwork
			if (validUser(r.get("login"), r.get("mdp")))
				return newSession(r, "/", r.get("login"));
			return new Reply(401, "text/html", "<html><body>Bad login or password</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		if (r.path.endsWith("/login.cgi")) { // Thruk
			if (r.method.equals("POST") && validUser(r.get("login"), r.get("password")))
				return newSession(r, "status.cgi", r.get("login"));
			return new Reply(loginPage("thruk", false));
		}
		return null;
	}

	private static String loginPage(String mode, boolean mismatch) {
		if (mode.equals("opsview"))
			return "<html><head><title>Opsview login page</title></head><body>"
					+ (mismatch ? "<p class='error'>Username or password mismatch</p>" : "")
					+ "<form method=\"post\" action=\"login\"><input name=\"login_username\"><input name=\"login_password\" type=\"password\"></form></body></html>";
		return "<html><head><title>Thruk login</title></head><body><form method=\"POST\" action=\"login.cgi\">"
				+ "<input name=\"login\"><input name=\"password\" type=\"password\"><input type=\"submit\" name=\"submit\" value=\"Login\"></form></body></html>";
	}

	/** Null when the request may go on, else the refusal. */
	private Reply authenticate(Request r) throws IOException, GeneralSecurityException {
		Headers h = r.exchange.getRequestHeaders();
		String cookies = h.getFirst("Cookie");
		String failedLogin = null;
		if (cookies != null)
			for (String cookie : cookies.split(";\\s*")) {
				if (!cookie.startsWith("auth_tkt="))
					continue;
				String value = cookie.substring("auth_tkt=".length());
				synchronized (sessions) {
					for (String s : sessions)
						if (s.startsWith(value + ":")) {
							r.user = s.substring(value.length() + 1);
							return null;
						}
				}
				failedLogin = value;
			}

		String mode = mode(r.path);
		String authorization = h.getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ") && !mode.equals("ntlm")) {
			String[] userPass = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			if (userPass.length == 2 && validUser(userPass[0], userPass[1])) {
				r.user = userPass[0];
				return null;
			}
		}
		switch (mode) {
			case "opsview":
				return new Reply(loginPage(mode, failedLogin != null));
			case "thruk":
				return new Reply(loginPage(mode, false));
			case "eon":
				return new Reply(401, "text/html", "<html><body>Please log in</body></html>".getBytes(StandardCharsets.UTF_8));
			case "ntlm":
				if (authorization != null && authorization.startsWith("NTLM ")) {
					byte[] message = Base64.getDecoder().decode(authorization.substring(5).trim());
					String connection = r.exchange.getRemoteAddress().toString();
					// Only the type byte at offset 8 is read. The NTLMSSP signature in the first
					// eight bytes is never checked, and any message whose type byte is not 1 is
					// parsed as a type 3 response. In the NTLM protocol, by contrast, every
					// message starts with that signature and carries its own message type.
					if (message[8] == 1) {
						byte[] challenge = new byte[8];
						random.nextBytes(challenge);
						ntlmChallenges.put(connection, challenge);
						Type2Message type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE, challenge, null);
						return unauthorized("NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
					}
					Type3Message type3 = new Type3Message(message);
					byte[] challenge = ntlmChallenges.remove(connection);
					// Only an NTLMv2 response can pass this check, because validNtlmv2 compares an
					// HMAC-MD5 over the challenge and the response's tail. A 24-byte NTLMv1
					// response is not built that way, so it is refused here even though the NTLM
					// protocol defines it.
					if (challenge != null && validNtlmv2(type3, challenge)) {
						r.user = type3.getUser();
						return null;
					}
				}
				return unauthorized("NTLM");
			default:
				return unauthorized("Basic realm=\"Nagios Access\"");
		}
	}

	/**
	 * Whether the NTLMv2 response (what jcifs sends) was made from the model's password for its
	 * user: its first 16 bytes are the HMAC-MD5, keyed with the NTLMv2 hash of the user's password,
	 * of the challenge and the rest of the response.
	 */
	private boolean validNtlmv2(Type3Message type3, byte[] challenge) throws GeneralSecurityException {
		String password = model.users.get(type3.getUser());
		byte[] response = type3.getNTResponse();
		if (password == null || response == null || response.length <= 16)
			return false;
		Mac hmac = Mac.getInstance("HmacMD5");
		hmac.init(new SecretKeySpec(NtlmPasswordAuthentication.nTOWFv2(type3.getDomain(), type3.getUser(), password), "HmacMD5"));
		hmac.update(challenge);
		hmac.update(response, 16, response.length - 16);
		return MessageDigest.isEqual(hmac.doFinal(), Arrays.copyOf(response, 16));
	}

	private static Reply unauthorized(String challenge) {
		return new Reply(401, "text/html",
				"<html><head><title>401 Unauthorized</title></head><body><h1>Unauthorized</h1></body></html>".getBytes(StandardCharsets.UTF_8))
				.header("WWW-Authenticate", challenge);
	}

	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", reply.type);
		for (Map.Entry<String, String> e : reply.headers.entrySet())
			headers.add(e.getKey(), e.getValue());
		byte[] body = reply.body;
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip") && body.length > 0) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			headers.set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
	}

	private static void parseParams(String encoded, Map<String, List<String>> params) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
