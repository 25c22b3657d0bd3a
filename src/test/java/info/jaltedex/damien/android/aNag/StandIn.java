/*
 * Prepares what the app's tests talk to: a MonitoringServer started from a model file or text, one
 * monitored instance written into the app's preferences under the keys the instance screen uses,
 * and PKCS12 stores for TLS tests. configure must run before the app reads its instances, and
 * keyStore opens the files that keys() makes, with the password keys() sets.
 */
package info.jaltedex.damien.android.aNag;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.StringReader;

import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/**
 * Starts the monitoring stand-in and configures instances the way the instance screen stores them.
 */
public final class StandIn {
	public static final String SAMPLE_MODEL = "stubs/standin/monitoring/sample-model.txt";

	private StandIn() {
	}

	public static MonitoringServer start(String modelPath) throws IOException {
		return new MonitoringServer(Model.read(modelPath), 0).start();
	}

	public static MonitoringServer startWith(String modelText) throws IOException {
		return new MonitoringServer(Model.read(new StringReader(modelText)), 0).start();
	}

	public static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
	}

	/** One instance, as PreferenceInstance saves it; no retry pause, so failures show at once. */
	public static void configure(String name, Consts.InstanceType type, String url, String user, String password) {
		// Keys follow Server__<name>__<field>, so name "mon" gives "Server__mon__url"; commit
		// writes synchronously, so the app sees the instance as soon as this returns.
		prefs().edit()
				.putString("Server__" + name + "__name", name)
				.putInt("Server__" + name + "__type", type.getValue())
				.putString("Server__" + name + "__url", url)
				.putString("Server__" + name + "__username", user)
				.putString("Server__" + name + "__password", password)
				.putBoolean("Server__" + name + "__enabled", true)
				.putString("http_retrySleep", "0")
				.commit();
	}

	/**
	 * Makes (once) with the JDK's keytool: server.p12 (self-signed, for localhost), client.p12 and
	 * trust.p12 holding the client's certificate; all with password "secret". Returns the folder.
	 */
	public static File keys() throws IOException, InterruptedException {
		File dir = new File("target/test-keys");
		// trust.p12 comes from the last keytool call and any earlier failure throws, so its
		// presence means all the stores already exist.
		if (new File(dir, "trust.p12").exists())
			return dir;
		dir.mkdirs();
		// The localhost SAN lets hostname checks pass when the app connects to the local server.
		keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "3650", "-storetype", "PKCS12", "-keystore", "server.p12", "-storepass", "secret", "-keypass", "secret");
		keytool(dir, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=admin", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", "client.p12", "-storepass", "secret", "-keypass", "secret");
		// Exported first because the import below reads client.cer from dir.
		keytool(dir, "-exportcert", "-alias", "client", "-keystore", "client.p12", "-storepass", "secret", "-file", "client.cer");
		keytool(dir, "-importcert", "-noprompt", "-alias", "client", "-file", "client.cer", "-storetype", "PKCS12",
				"-keystore", "trust.p12", "-storepass", "secret");
		return dir;
	}

	private static void keytool(File dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		// Running in dir makes the relative store and certificate names resolve there; inheritIO
		// sends keytool's output to the test log.
		Process p = new ProcessBuilder(command).directory(dir).inheritIO().start();
		// A nonzero exit stops the setup and names the command that failed.
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + command);
	}

	public static KeyStore keyStore(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			// Same password that keys() gives every store.
			ks.load(in, "secret".toCharArray());
		}
		return ks;
	}
}
