/*
 * Opens the host screen for one instance backed by a MonitoringServer loaded with the sample
 * model, then checks its menu. It covers commands that must change the server's model, the
 * navigation choice surviving updates, local silencing, and the activities that other items start.
 * open configures, launches and waits for an update before building the screen, so the instance
 * has been fetched before the screen opens.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/** The host screen's actions reach the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailHostTest {
	/**
	 * Set by open and stopped after each test.
	 */
	private MonitoringServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private Activity open(InstanceType type, String path, String host) throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", type, server.url() + path, "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		// The extras name the configured instance and the host to show.
		Intent intent = new Intent(AppHost.app(), DetailHost.class).putExtra("instancename", "mon").putExtra("hostname", host);
		return Robolectric.buildActivity(DetailHost.class, intent).setup().get();
	}

	/**
	 * Picks a menu item and returns the result dialog's title.
	 */
	private String command(Activity screen, int item) throws InterruptedException {
		AppHost.menu(screen, item);
		return AppHost.resultTitle();
	}

	@Test
	public void commandsChangeTheServer() throws Exception {
		Activity screen = open(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/", "db01");
		// The server's own host object; the assertions read it after each command to see the
		// server's state.
		Model.Host db = server.model.hosts.get("db01");

		AppHost.menu(screen, R.id.ack);
		AppHost.fillAndPress(R.id.dlg_ack_comment, "on it", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertTrue(db.ack);
		assertEquals("on it", server.model.comments.get(server.model.comments.size() - 1).text);

		// With the host already acknowledged, the item asks to remove the acknowledgement; no
		// result title is read, so waitUntil polls until the server clears the flag.
		AppHost.menu(screen, R.id.ack);
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> !db.ack);
		assertFalse(db.ack);

		// lastCheck is reset to 0 so a value above 0 proves the recheck reached the server.
		db.lastCheck = 0;
		server.model.hosts.get("db01").services.get("MySQL").lastCheck = 0;
		assertEquals("Success", command(screen, R.id.recheck));
		assertTrue(db.lastCheck > 0);
		// The all_ items act on the host's services, here MySQL.
		assertEquals("Success", command(screen, R.id.all_recheck));
		assertTrue(db.services.get("MySQL").lastCheck > 0);

		assertEquals("Success", command(screen, R.id.disable_notif));
		assertFalse(db.notifications);
		assertEquals("Success", command(screen, R.id.all_disable_notif));
		assertFalse(db.services.get("MySQL").notifications);
		assertEquals("Success", command(screen, R.id.all_enable_notif));
		assertTrue(db.services.get("MySQL").notifications);

		AppHost.menu(screen, R.id.custom_notif);
		AppHost.fillAndPress(R.id.dlg_cn_comment, "call me", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		// The server records a custom notification as "host: user: comment".
		assertEquals("db01: admin: call me", server.model.notifications.get(0));

		AppHost.menu(screen, R.id.add_comment);
		AppHost.fillAndPress(R.id.dlg_cn_comment, "disk ordered", R.id.dlg_cn_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertEquals("disk ordered", server.model.comments.get(server.model.comments.size() - 1).text);

		AppHost.menu(screen, R.id.submit_passive);
		AppHost.fillAndPress(R.id.dlg_spc_comment, "back up", R.id.dlg_spc_btn_ok);
		assertEquals("Success", AppHost.resultTitle());
		assertEquals(0, db.state);
		assertEquals("back up", db.output);
	}

	@Test
	public void updatesKeepThePickedHostThenCloseWithTheInstance() throws Exception {
		DetailHost screen = (DetailHost) open(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/", "web01");
		ActionBar bar = screen.getSupportActionBar();
		// The entry other than the current one is picked: 1 if 0 is selected, 0 otherwise. Keeping
		// it therefore proves the update did not reset the selection.
		int picked = bar.getSelectedNavigationIndex() == 0 ? 1 : 0;
		bar.setSelectedNavigationItem(picked);
		AppHost.idleMain();
		screen.onUpdateServiceUpdated(null);
		assertEquals(picked, bar.getSelectedNavigationIndex());

		// the instance is deleted; the next update closes the screen
		StandIn.prefs().edit().remove("Server__mon__name").commit();
		AppHost.launch();
		AppHost.awaitUpdate();
		screen.onUpdateServiceUpdated(null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void silenceAndOtherScreens() throws Exception {
		Activity screen = open(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/", "web01");

		AppHost.menu(screen, R.id.silence);
		// until expiration only, with no duration: the dialog warns that it never ends
		((Spinner) AppHost.dialog().findViewById(R.id.dropdown_stickytype)).setSelection(2);
		// Idling lets the spinner's selection reach its listener before the warning is checked.
		AppHost.idleMain();
		TextView warning = AppHost.dialog().findViewById(R.id.warning_message);
		assertEquals(View.GONE, warning.getVisibility());
		((EditText) AppHost.dialog().findViewById(R.id.et_minutes)).setText("0");
		// Setting the text alone shows the warning, with no idling.
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertTrue(warning.getText().toString().contains("never ends"));
		AppHost.fillAndPress(0, null, R.id.dlg_spc_btn_ok);
		// Silencing is checked on the host object that UpdateService holds.
		assertTrue(UpdateService.getInstanceByName("mon").getHostByName("web01").silenced);
		// A second silence on a silenced host lifts it, with no dialog.
		AppHost.menu(screen, R.id.silence);
		assertFalse(UpdateService.getInstanceByName("mon").getHostByName("web01").silenced);

		AppHost.menu(screen, R.id.set_downtime);
		// getNextStartedActivity takes each intent off the queue, so each check reads the intent
		// of the item just chosen.
		Intent downtime = shadowOf(screen).getNextStartedActivity();
		assertEquals(Downtime.class.getName(), downtime.getComponent().getClassName());
		assertEquals("web01", downtime.getStringExtra("host"));
		AppHost.menu(screen, R.id.show_comments);
		assertEquals(ListComments.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		AppHost.menu(screen, R.id.show_downtimes);
		assertEquals(ListDowntimes.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		AppHost.menu(screen, R.id.pnpgraph);
		Intent graph = shadowOf(screen).getNextStartedActivity();
		assertEquals(PnPGraphs.class.getName(), graph.getComponent().getClassName());
		// For the host's own graph the service extra is "_HOST_".
		assertEquals("_HOST_", graph.getStringExtra("service"));
	}
}
