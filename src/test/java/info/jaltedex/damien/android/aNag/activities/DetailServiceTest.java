/*
 * Tests the service screen for service Load on web01 of a Thruk instance. open starts a
 * MonitoringServer, configures and loads the instance, then builds the service screen. The tests
 * check that commands change the server's model, that several kinds of refusal show distinct
 * result titles, and that the silence and browser items work.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Service;
import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/** The service screen's actions, here on a Thruk instance (token and backend in commands). */
@RunWith(RobolectricTestRunner.class)
public class DetailServiceTest {
	/**
	 * Set by open and stopped after each test.
	 */
	private MonitoringServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A null model uses the sample model file; otherwise the text is the model.
	 */
	private Activity open(String model) throws Exception {
		server = model == null ? StandIn.start(StandIn.SAMPLE_MODEL) : StandIn.startWith(model);
		StandIn.configure("mon", InstanceType.THRUK, server.url() + "/thruk/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		Intent intent = new Intent(AppHost.app(), DetailService.class).putExtra("instancename", "mon")
				.putExtra("hostname", "web01").putExtra("servicename", "Load");
		return Robolectric.buildActivity(DetailService.class, intent).setup().get();
	}

	/**
	 * Picks a menu item and returns the result dialog's title.
	 */
	private static String command(Activity screen, int item) throws InterruptedException {
		AppHost.menu(screen, item);
		return AppHost.resultTitle();
	}

	@Test
	public void commandsChangeTheServer() throws Exception {
		Activity screen = open(null);
		Model.Service load = server.model.hosts.get("web01").services.get("Load");

		AppHost.menu(screen, R.id.ack);
		AppHost.fillAndPress(R.id.dlg_ack_comment, "on it", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertTrue(load.ack);

		load.lastCheck = 0;
		Model.Service disk = server.model.hosts.get("web01").services.get("Disk");
		disk.lastCheck = 0;
		assertEquals("Success", command(screen, R.id.recheck));
		assertTrue(load.lastCheck > 0);
		// recheck_all_parent reaches the host's other services, so Disk is rechecked too.
		assertEquals("Success", command(screen, R.id.recheck_all_parent));
		assertTrue(disk.lastCheck > 0);

		// another service picked in the list: the menu acts on it
		Model.Service http = server.model.hosts.get("web01").services.get("HTTP");
		// Navigation positions are taken to follow UpdateService's order of web01's services, so
		// indexOf gives the entry to select.
		List<String> names = new ArrayList<>();
		for (Service s : UpdateService.getInstanceByName("mon").getHostByName("web01").getServices())
			names.add(s.servicename);
		((AppCompatActivity) screen).getSupportActionBar().setSelectedNavigationItem(names.indexOf("HTTP"));
		AppHost.idleMain();
		load.lastCheck = http.lastCheck = 0;
		assertEquals("Success", command(screen, R.id.recheck));
		assertTrue(http.lastCheck > 0);
		// Load keeps its zero, so the command went only to the picked service.
		assertEquals(0, load.lastCheck);
		((AppCompatActivity) screen).getSupportActionBar().setSelectedNavigationItem(names.indexOf("Load"));
		AppHost.idleMain();

		assertEquals("Success", command(screen, R.id.disable_notif));
		assertFalse(load.notifications);

		AppHost.menu(screen, R.id.custom_notif);
		AppHost.fillAndPress(R.id.dlg_cn_comment, "call me", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		// Service notifications are recorded as "host/service: user: comment".
		assertEquals("web01/Load: admin: call me", server.model.notifications.get(0));

		AppHost.menu(screen, R.id.add_comment);
		AppHost.fillAndPress(R.id.dlg_cn_comment, "cron job", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertEquals("cron job", server.model.comments.get(server.model.comments.size() - 1).text);

		AppHost.menu(screen, R.id.submit_passive);
		AppHost.fillAndPress(R.id.dlg_spc_comment, "load back to normal", R.id.dlg_spc_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertEquals(0, load.state);
	}

	@Test
	public void refusedCommandsShowTheFailure() throws Exception {
		Activity screen = open(null);
		server.model.usersWithoutView.add("admin");
		// Adding admin to usersWithoutView makes the server refuse the command, shown as "Failed".
		assertEquals("Failed", command(screen, R.id.recheck));
		server.model.usersWithoutView.clear();

		String token = server.userToken;
		// With the server expecting another token, the one the app sends no longer matches, and
		// the title names the CSRF check.
		server.userToken = "another session";
		assertEquals("Failed (CSRF)", command(screen, R.id.disable_notif));

		// The token is restored first, so the next answer differs only in the missing host.
		server.userToken = token;
		server.model.hosts.remove("web01"); // an answer the app cannot judge
		assertEquals("???", command(screen, R.id.disable_notif));
	}

	@Test
	public void silenceAndBrowser() throws Exception {
		Activity screen = open(null);
		AppHost.menu(screen, R.id.silence);
		AppHost.fillAndPress(0, null, R.id.dlg_spc_btn_ok);
		assertTrue(UpdateService.getInstanceByName("mon").getHostByName("web01").getServiceByName("Load").silenced);

		AppHost.menu(screen, R.id.openBrowser);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		// The browser intent targets the app itself, whose package is this test's package without
		// ".activities".
		assertEquals(getClass().getPackage().getName().replace(".activities", ""), browser.getPackage());
		// The URL is built from the instance's address plus the host and the service.
		assertEquals(server.url() + "/thruk/cgi-bin/extinfo.cgi?type=2&host=web01&service=Load", browser.getDataString());
		// The username travels as an extra beside the URL.
		assertEquals("admin", browser.getStringExtra("username"));
	}
}
