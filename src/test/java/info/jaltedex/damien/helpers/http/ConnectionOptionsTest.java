package info.jaltedex.damien.helpers.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Instance;
import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/**
 * NTLM, client certificate, insecure certificate and gzip reach the stand-in through
 * CreateHttpClient, JCIFSEngine and CompressedResponseHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionOptionsTest {
	/**
	 * One user, an auth rule putting paths under /ntlm behind NTLM, and a single down host with
	 * one critical service: enough for an update to succeed or fail.
	 */
	private static final String MODEL = "user name=admin password=secret\nauth path=/ntlm mode=ntlm\n"
			+ "host name=web01 state=DOWN output=\"PING CRITICAL\"\nservice host=web01 name=HTTP state=CRITICAL output=\"down\"\n";
	private MonitoringServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private Instance update() throws Exception {
		AppHost.launch();
		AppHost.awaitUpdate();
		return UpdateService.getInstanceByName("mon");
	}

	/**
	 * Serves TLS with the server.p12 key store. When a client certificate is required, trust.p12
	 * is passed as the trust store; otherwise null is passed.
	 */
	private MonitoringServer https(boolean requireClientCertificate) throws Exception {
		File keys = StandIn.keys();
		return new MonitoringServer(Model.read(new StringReader(MODEL)), 0, StandIn.keyStore(new File(keys, "server.p12")), "secret",
				requireClientCertificate ? StandIn.keyStore(new File(keys, "trust.p12")) : null).start();
	}

	@Test
	public void ntlmChallengeIsAnsweredWithTheUser() throws Exception {
		server = StandIn.startWith(MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/ntlm/nagios/cgi-bin/", "admin", "secret");
		Instance instance = update();
		assertTrue(instance.lastFailedMessage, instance.lastUpdateStatus);
		assertTrue(instance.getHostByName("web01") != null);
	}

	@Test
	public void ntlmRefusesAWrongPassword() throws Exception {
		server = StandIn.startWith(MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/ntlm/nagios/cgi-bin/", "admin", "wrong");
		Instance instance = update();
		assertFalse(instance.lastUpdateStatus);
		// The NTLM refusal must surface as a message containing the HTTP status 401.
		assertTrue(instance.lastFailedMessage, instance.lastFailedMessage.contains("401"));
	}

	@Test
	public void gzipAnswersAreReadAndNoted() throws Exception {
		server = StandIn.startWith(MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		Instance instance = update();
		assertTrue(instance.lastUpdateStatus);
		assertTrue(instance.compressedResponse);
	}

	@Test
	public void selfSignedServerNeedsTheInsecureOption() throws Exception {
		server = https(false);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		// Without the insecure-certificate preference, the self-signed server makes the update
		// fail. The same update, run again after Server__mon__insecurecert is set, must succeed.
		assertFalse(update().lastUpdateStatus);

		StandIn.prefs().edit().putBoolean("Server__mon__insecurecert", true).commit();
		Instance instance = update();
		assertTrue(instance.lastFailedMessage, instance.lastUpdateStatus);
	}

	@Test
	public void clientCertificateIsPresented() throws Exception {
		server = https(true);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		StandIn.prefs().edit().putBoolean("Server__mon__insecurecert", true).commit();
		// Insecure certificates are allowed first so that only the missing client certificate
		// fails this update. Then the path to client.p12 and its password are stored under mon's
		// preference keys, and the next update must succeed.
		assertFalse(update().lastUpdateStatus);

		StandIn.prefs().edit().putString("Server__mon__certificate", new File(StandIn.keys(), "client.p12").getAbsolutePath())
				.putString("Server__mon__certpasswd", "secret").commit();
		Instance instance = update();
		assertTrue(instance.lastFailedMessage, instance.lastUpdateStatus);
	}
}
