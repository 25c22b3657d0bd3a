/*
 * Checks that each way an update can fail leaves lastUpdateStatus false and a specific
 * lastFailedMessage on the instance, and that a later good update sets the status back to true.
 * MODEL holds a full user, a guest flagged noview, login rules for the Opsview and Thruk paths,
 * and a down host with one critical service. launch starts that server, configures mon and returns
 * Main, so a test can refresh after changing a preference or the server's model. instance reads
 * mon through UpdateService's lookup.
 */
package info.jaltedex.damien.helpers.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import standin.monitoring.MonitoringServer;

/**
 * The failures an update reports on its instance, and the next good update recovering.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateErrorsTest {
	private static final String MODEL = "user name=admin password=secret\nuser name=guest password=guest noview\n"
			+ "auth path=/ops mode=opsview\nauth path=/thruk mode=thruk\n"
			+ "host name=web01 state=DOWN output=\"PING CRITICAL\"\nservice host=web01 name=HTTP state=CRITICAL output=\"down\"\n";
	private MonitoringServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private Activity launch(InstanceType type, String path, String user, String password) throws Exception {
		server = StandIn.startWith(MODEL);
		StandIn.configure("mon", type, server.url() + path, user, password);
		Activity main = AppHost.launch().get();
		AppHost.awaitUpdate();
		return main;
	}

	private static Instance instance() {
		return UpdateService.getInstanceByName("mon");
	}

	@Test
	public void serverDown() throws Exception {
		// The server is started only to obtain a URL and is stopped at once, so the update meets a
		// refused connection at that address.
		server = StandIn.startWith(MODEL);
		String url = server.url();
		server.stop();
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, url + "/nagios/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		assertFalse(instance().lastUpdateStatus);
		assertTrue(instance().lastFailedMessage, instance().lastFailedMessage.contains("refused"));
		// Set to null so that the @After hook does not stop the already stopped server a second
		// time.
		server = null;
	}

	@Test
	public void wrongCredentialsThenFixed() throws Exception {
		Activity main = launch(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/", "admin", "wrong");
		assertFalse(instance().lastUpdateStatus);
		assertTrue(instance().lastFailedMessage, instance().lastFailedMessage.contains("Unauthorized"));

		// The correct password is stored under mon's preference key. Refreshing Main then runs a
		// new update, which must succeed and read web01's state as 2.
		StandIn.prefs().edit().putString("Server__mon__password", "secret").commit();
		AppHost.refresh(main);
		assertTrue(instance().lastUpdateStatus);
		assertEquals(2, instance().getHostByName("web01").state);
	}

	@Test
	public void formLoginPasswordMismatch() throws Exception {
		launch(InstanceType.OPSVIEW, "/ops/cgi-bin/", "admin", "wrong");
		assertFalse(instance().lastUpdateStatus);
		assertEquals("Opsview says: Username or password mismatch", instance().lastFailedMessage);
		// Stopped here because the second launch replaces server, which leaves @After to stop only
		// the Thruk one.
		server.stop();

		// Thruk's login page is no JSON: Main's row shows the whole message, "<" included, and its date
		Activity main = launch(InstanceType.THRUK, "/thruk/cgi-bin/", "admin", "wrong");
		ListView list = main.findViewById(R.id.simplelistview);
		int position = 0;
		// The list can hold items other than instances ahead of the row for mon, so this loop
		// walks to the first Instance.
		while (!(list.getAdapter().getItem(position) instanceof Instance))
			position++;
		String row = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.secondLine)).getText().toString();
		// The row is "Error: " plus the message with every run of whitespace reduced to one space,
		// then the failure date in aNag.ISODateFormat in parentheses. For example, "a\n  b" shows
		// as "a b".
		assertEquals("Error: " + instance().lastFailedMessage.replaceAll("\\s+", " ") + " ("
				+ aNag.ISODateFormat.format(instance().lastFailedDate) + ")", row);
		assertTrue(row, row.contains("('<'"));
	}

	@Test
	public void outdatedStatusThenRecovered() throws Exception {
		server = StandIn.startWith(MODEL);
		server.model.daemonState = "outdated";
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		Activity main = AppHost.launch().get();
		AppHost.awaitUpdate();
		assertFalse(instance().lastUpdateStatus);
		assertEquals("Error: Monitoring software seems down", instance().lastFailedMessage);

		// With the state set back to ok, a refresh must succeed.
		server.model.daemonState = "ok";
		AppHost.refresh(main);
		assertTrue(instance().lastUpdateStatus);
	}

	@Test
	public void outdatedIcingaJsonStatus() throws Exception {
		server = StandIn.startWith(MODEL);
		server.model.daemonState = "outdated";
		StandIn.configure("mon", InstanceType.ICINGA_1_6_JSON, server.url() + "/icinga/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		assertFalse(instance().lastUpdateStatus);
		assertTrue(instance().lastFailedMessage, instance().lastFailedMessage.contains("status file is 3600 sec. old"));
	}

	@Test
	public void tooShortUrlFailsOnlyItsInstance() throws Exception {
		server = StandIn.startWith(MODEL);
		// abc is not a usable URL. The bad instance fails, while mon, updated in the same run,
		// must still succeed.
		StandIn.configure("bad", InstanceType.ICINGA_NAGIOS_HTML, "abc", "admin", "secret");
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		assertFalse(UpdateService.getInstanceByName("bad").lastUpdateStatus);
		assertTrue(instance().lastUpdateStatus);
	}

	@Test
	public void noPermissionToView() throws Exception {
		// The guest user, flagged noview in MODEL, must get the app's no-permission message.
		launch(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/", "guest", "guest");
		assertFalse(instance().lastUpdateStatus);
		assertEquals("It seems you're not allowed to access services/hosts informations", instance().lastFailedMessage);
	}
}
