/*
 * Checks what Main does with its list rows and menu, with one ICINGA_NAGIOS_HTML instance "mon"
 * served by a MonitoringServer started from StandIn.SAMPLE_MODEL. launch() must run first in each
 * test. It starts the server, configures the instance, launches Main, waits for the first update,
 * then idles the main looper for 100 ms so the list has laid out its child views. position() finds
 * the first row holding an item of a given class, and tap() clicks that row and returns the next
 * activity Main started. Effects on the server are checked through the request lines it records.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;
import standin.monitoring.MonitoringServer;

/** Main's own actions. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private MonitoringServer server;
	private Activity main;
	private ListView list;

	@After
	public void stopServer() {
		server.stop();
	}

	private void launch() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		main = AppHost.launch().get();
		AppHost.awaitUpdate();
		list = main.findViewById(R.id.simplelistview);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Throws AssertionError naming the class when no row's item is an instance of it.
	 */
	private int position(Class<?> type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (type.isInstance(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("no " + type.getSimpleName() + " row");
	}

	private Intent tap(Class<?> type) {
		shadowOf(list).performItemClick(position(type));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void tapOpensTheDetailScreens() throws Exception {
		launch();
		Intent instance = tap(Instance.class);
		assertEquals(DetailInstance.class.getName(), instance.getComponent().getClassName());
		assertEquals("mon", instance.getStringExtra("instancename"));

		Intent host = tap(Host.class);
		assertEquals(DetailHost.class.getName(), host.getComponent().getClassName());
		assertEquals("db01", host.getStringExtra("hostname"));

		// Read before tapping, so the extras can be compared with the service that row holds.
		Service service = (Service) list.getAdapter().getItem(position(Service.class));
		Intent detail = tap(Service.class);
		assertEquals(DetailService.class.getName(), detail.getComponent().getClassName());
		assertEquals("mon", detail.getStringExtra("instancename"));
		assertEquals(service.parent.hostname, detail.getStringExtra("hostname"));
		assertEquals(service.servicename, detail.getStringExtra("servicename"));
	}

	@Test
	public void swipeRunsTheConfiguredActionOnTheServer() throws Exception {
		// Set before launch so the preference is already in place when Main starts.
		StandIn.prefs().edit().putString("swipe_action_right", "recheck").commit();
		launch();
		int position = position(Service.class);
		// getChildAt counts from the first visible row, hence the subtraction from the adapter
		// position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A rightward drag across the middle of the row: down at x 10, move to 120 after 20 ms, up
		// at 250 after 40 ms, 240 px in all.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 250, y, 0));

		// Polls the recorded requests every 20 ms, for up to 10 s, until a POST to cmd.cgi shows
		// up.
		long end = System.currentTimeMillis() + 10000;
		while (!server.requests.stream().anyMatch(r -> r.startsWith("POST /nagios/cgi-bin/cmd.cgi")) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The first Service row is Load on web01. Its recheck shows as a GET of cmd.cgi for that
		// service plus a POST.
		assertTrue(server.requests.contains("GET /nagios/cgi-bin/cmd.cgi?cmd_typ=7&host=web01&service=Load&force_check"));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /nagios/cgi-bin/cmd.cgi")));
	}

	@Test
	public void refreshAsksTheServiceForAnUpdate() throws Exception {
		launch();
		// Counts service detail requests before and after the refresh; any rise shows that a new
		// fetch took place.
		long before = server.requests.stream().filter(r -> r.contains("style=servicedetail")).count();
		AppHost.refresh(main);
		assertTrue(server.requests.stream().filter(r -> r.contains("style=servicedetail")).count() > before);
	}

	@Test
	public void quitStopsTheServiceAndItsAlarm() throws Exception {
		// A 300 s auto update makes exactly one alarm be scheduled.
		StandIn.prefs().edit().putString("autoUpdateInSec", "300").commit();
		launch();
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		shadowOf(main).clickMenuItem(R.id.quit);
		AppHost.idleMain();
		assertTrue(main.isFinishing());
		// Quitting finishes Main, stops the service by itself, clears the alarm and stores
		// wasKilled as true.
		assertTrue(shadowOf(AppHost.deliverServiceStarts()).isStoppedBySelf());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(StandIn.prefs().getBoolean("wasKilled", false));
	}

	@Test
	public void silenceCommitRefreshesTheList() throws Exception {
		launch();
		// A one-element array, so the anonymous observer can set the flag.
		final boolean[] changed = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		});
		Host host = (Host) list.getAdapter().getItem(position(Host.class));
		// Committing an auto-silence on the first host must notify the adapter once the main
		// looper runs, without finishing Main.
		UpdateService.getSilenceManager().autoSilence(host);
		UpdateService.getSilenceManager().commit();
		AppHost.idleMain();
		assertTrue(changed[0]);
		assertFalse(main.isFinishing());
	}
}
