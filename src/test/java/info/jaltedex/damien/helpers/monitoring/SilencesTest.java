/*
 * Tests silences through the app's own screens: silencing Load from DetailService's menu,
 * relaunching to see the silence read back from the file named SilenceManager.filename, turning it
 * off again, and auto-silence both on demand and during an update. Every call to load relaunches
 * the app and waits for an update, so each call is a fresh start that reads persisted state.
 * loadScreen opens the detail screen for mon, web01 and Load. stopServer calls stop without a null
 * check, so each test must start a server.
 */
package info.jaltedex.damien.helpers.monitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.activities.DetailService;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import standin.monitoring.MonitoringServer;

/** Silences are kept across a restart of the service, removed on request, and set by auto-silence. */
@RunWith(RobolectricTestRunner.class)
public class SilencesTest {
	private MonitoringServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private static Service load() throws Exception {
		AppHost.launch();
		AppHost.awaitUpdate();
		return UpdateService.getInstanceByName("mon").getHostByName("web01").getServiceByName("Load");
	}

	/**
	 * Opens DetailService with the instance, host and service names as extras, run through setup
	 * so that its options menu exists.
	 */
	private static Activity loadScreen() {
		Intent intent = new Intent(AppHost.app(), DetailService.class).putExtra("instancename", "mon")
				.putExtra("hostname", "web01").putExtra("servicename", "Load");
		return Robolectric.buildActivity(DetailService.class, intent).setup().get();
	}

	@Test
	public void silenceIsKeptAcrossARestartUntilRemoved() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		assertTrue(load().triggeredNotif);

		// The silence menu item opens a dialog, and its OK button is pressed to confirm.
		AppHost.menu(loadScreen(), R.id.silence);
		AppHost.fillAndPress(0, null, R.id.dlg_spc_btn_ok);
		// a line cut short by an interrupted write is passed over
		Files.write(new File(AppHost.app().getFilesDir(), SilenceManager.filename).toPath(),
				"mon\tweb01\tHTTP\t0\t1\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		// After the restart, Load must be silenced and so no longer trigger a notification, which
		// also shows that the appended short line did not stop the file from loading.
		Service restarted = load();
		assertTrue(restarted.silenced);
		assertFalse(restarted.triggeredNotif);

		// On a service that is already silenced, the same menu item removes the silence without
		// any dialog being confirmed, and the next start must find it gone.
		AppHost.menu(loadScreen(), R.id.silence);
		assertFalse(load().silenced);
	}

	@Test
	public void autoSilenceSilencesWhatNotified() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		load();
		// Records every service that triggered a notification on the first update as a
		// hostname/servicename key.
		List<String> notified = new ArrayList<>();
		for (Host h : UpdateService.getInstanceByName("mon").getHosts())
			for (Service s : h.getServices())
				if (s.triggeredNotif)
					notified.add(h.hostname + "/" + s.servicename);
		assertFalse(notified.isEmpty());

		// autoSilence is called directly. After a relaunch, every recorded service must be
		// silenced.
		aNag.app.autoSilence();
		load();
		for (Host h : UpdateService.getInstanceByName("mon").getHosts())
			for (Service s : h.getServices())
				if (notified.contains(h.hostname + "/" + s.servicename))
					assertTrue(s.servicename, s.silenced);
	}

	/** The alert notification's text, "" without one. */
	private static String alert() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = shadowOf(nm).getNotification(UpdateService.NOTIFICATION_LED_ID);
		// String.valueOf turns a missing text into "null" rather than "".
		return alert == null ? "" : String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void autoSilenceAtUpdateAlertsOnceAndIsKept() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		// With autoSilence on, the first update both notifies and silences. Load must have
		// triggeredNotif and silenced together, and the alert text must count 2 critical services.
		StandIn.prefs().edit().putBoolean("autoSilence", true).commit();
		Service first = load();
		assertTrue(first.triggeredNotif);
		assertTrue(first.silenced);
		assertTrue(alert(), alert().contains("2 critical services"));

		// a new start reads the silences back: no alert for them again
		Service restarted = load();
		assertTrue(restarted.silenced);
		assertFalse(restarted.triggeredNotif);
		// alert() gives "" when no alert is shown, and that also passes, since "" contains no
		// "critical".
		assertFalse(alert(), alert().contains("critical"));
	}
}
