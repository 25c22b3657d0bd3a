/*
 * Robolectric tests of the app's background work against a MonitoringServer built from the sample
 * model: the notifications an update raises, which alarm firings lead to a fetch, the home-screen
 * widgets and their buttons, receiver cleanup when UpdateService is destroyed, and the boot
 * receiver. launch starts the server, points an instance named mon at it, starts the app and waits
 * for the first update. Tests then read results through UpdateService's static lookups. A fetch is
 * detected by counting the server's logged service-detail requests before and after an action. The
 * @After hook stops the server only when a test started one.
 */
package info.jaltedex.damien.android.aNag.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.Widget1x1Provider;
import info.jaltedex.damien.android.aNag.Widget2x1Provider;
import info.jaltedex.damien.android.aNag.Widget3x1Provider;
import info.jaltedex.damien.android.aNag.Widget4x1Provider;
import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.aNagBroadcastReceiver;
import info.jaltedex.damien.android.misc.DaysOfTheWeek;
import info.jaltedex.damien.helpers.monitoring.Service;
import standin.monitoring.MonitoringServer;

/** Notifications, alarm and quiet periods, widgets, boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private MonitoringServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Order matters: the server must be running before configure, because the instance URL is
	 * built from server.url(), and the instance must be configured before AppHost.launch so the
	 * first update reads it.
	 */
	private void launch() throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
	}

	/**
	 * Looks the service up by name on every call instead of keeping the object, so each check goes
	 * through UpdateService's current instance.
	 */
	private static Service load() {
		return UpdateService.getInstanceByName("mon").getHostByName("web01").getServiceByName("Load");
	}

	@Test
	public void notificationsAfterAnUpdateWithProblems() throws Exception {
		launch();
		// Two notifications must exist: the status one under NOTIFICATION_ID and the alert under
		// NOTIFICATION_LED_ID on the critical channel. Tapping either opens Main.
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification status = shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID);
		Notification alert = shadowOf(nm).getNotification(UpdateService.NOTIFICATION_LED_ID);
		assertNotNull(status);
		assertNotNull(alert);
		assertEquals("CRITICAL_NOTIFICATION_CHANNEL", alert.getChannelId());
		assertEquals(Main.class.getName(), shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Main.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());

		assertTrue(load().triggeredNotif);
		// Dismissing the alert fires its delete intent. Once the main looper has run, the Load
		// service that triggered it must be marked silenced.
		alert.deleteIntent.send();
		AppHost.idleMain();
		assertTrue(load().silenced);
	}

	/**
	 * Counts logged requests for the service-detail page. A rise in this count after an action
	 * shows that the service fetched the server.
	 */
	private int servicePages() {
		return (int) server.requests.stream().filter(r -> r.contains("style=servicedetail")).count();
	}

	/**
	 * Clears updateDate, sends the next scheduled alarm's PendingIntent and idles the main looper
	 * to deliver it. The short sleep lets the update begin before waitUntil polls isUpdating;
	 * without it, waitUntil could pass at once because no update had started yet.
	 */
	private void fireAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		UpdateService.updateDate = null;
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		AppHost.idleMain();
		Thread.sleep(200);
		AppHost.waitUntil(() -> !UpdateService.isUpdating());
	}

	/**
	 * Formats the wall-clock time shifted by the given minutes. At 14:30, hhmm(-60) gives "13:30"
	 * and hhmm(60) gives "15:30"; near midnight it wraps, so 23:30 plus 60 gives "00:30".
	 */
	private static String hhmm(int minutesFromNow) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
	}

	/** Whether the alarm, fired now, makes the service fetch the server. */
	private boolean alarmUpdates() throws Exception {
		int pages = servicePages();
		fireAlarm();
		return servicePages() > pages;
	}

	@Test
	public void alarmUpdatesOutsideQuietPeriods() throws Exception {
		// A five-minute auto-update period is stored before launch so that an alarm is scheduled
		// for fireAlarm to find.
		StandIn.prefs().edit().putString("autoUpdateInSec", "300").commit();
		launch();
		assertTrue(alarmUpdates());

		// quiet hours around now
		StandIn.prefs().edit().putBoolean("quiethours_enabled", true).putString("quiethours_start", hhmm(-60))
				.putString("quiethours_end", hhmm(60)).commit();
		assertFalse(alarmUpdates());

		// the same hours the other way round span midnight and leave now out
		StandIn.prefs().edit().putString("quiethours_start", hhmm(60)).putString("quiethours_end", hhmm(-60)).commit();
		// The start is one hour ahead and the end one hour behind. At 14:30 that is 15:30 to
		// 13:30, a period running through midnight that leaves 14:30 outside, so the alarm fetches
		// again.
		assertTrue(alarmUpdates());

		// a quiet day
		String today = DaysOfTheWeek.constToString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		// DaysOfTheWeek turns Calendar's day constant into the suffix of today's quietday_ key.
		// The inverted hours above are still stored, so the quiet day alone blocks this fetch.
		StandIn.prefs().edit().putBoolean("quietday_" + today, true).commit();
		assertFalse(alarmUpdates());

		// Wi-Fi only, on a mobile network then on Wi-Fi
		StandIn.prefs().edit().remove("quietday_" + today).putBoolean("onlyWifiAutoUpdate", true).commit();
		// The quiet day is removed so that only the Wi-Fi rule decides. A connected mobile network
		// must give no fetch, and connected Wi-Fi must give one.
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(alarmUpdates());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(alarmUpdates());

		// background data off
		shadowOf(cm).setBackgroundDataSetting(false);
		// Wi-Fi is still the active network, so the background data setting alone stops this
		// fetch.
		assertFalse(alarmUpdates());
	}

	@Test
	public void widgetShowsTheStatusAndItsButtonsWork() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
		// The 2x1 widget exists before the app runs, so its refresh button is pressed while
		// UpdateService is not running.
		int id = shadowOf(widgets).createWidget(Widget2x1Provider.class, R.layout.widget_2x1);

		// refresh with the service not running: a forced start
		shadowOf(widgets).getViewFor(id).findViewById(R.id.refreshbtn).performClick();
		AppHost.idleMain();
		Intent start = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("forced", false));

		launch();
		View view = shadowOf(widgets).getViewFor(id);
		// After the single instance mon has updated successfully, the label must include "1 ok / 0
		// failed".
		assertTrue(((TextView) view.findViewById(R.id.bellowIcon)).getText().toString().contains("1 ok / 0 failed"));
		// the other sizes, added after the update, draw the same state
		int down = UpdateService.icondId;
		for (Class<? extends android.appwidget.AppWidgetProvider> size : java.util.Arrays.asList(Widget1x1Provider.class, Widget3x1Provider.class, Widget4x1Provider.class)) {
			View other = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(size, R.layout.widget_1x1));
			assertEquals(down, shadowOf(((android.widget.ImageView) other.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		}

		// Clicking the widget body must open Main.
		view.findViewById(R.id.widgetll).performClick();
		AppHost.idleMain();
		assertEquals(Main.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

		// the service redrew the widget; its refresh button still asks for an update
		int pages = servicePages();
		UpdateService.updateDate = null;
		view.findViewById(R.id.refreshbtn).performClick();
		AppHost.idleMain();
		// The service start caused by the click is delivered and the update awaited; only then can
		// the service-detail request count be compared.
		AppHost.deliverServiceStarts();
		AppHost.awaitUpdate();
		assertTrue(servicePages() > pages);
	}

	@Test
	public void destroyedServiceLeavesNoReceiver() {
		AppHost.deviceDefaults();
		// The number of registered receivers must be the same after UpdateService is created and
		// destroyed, so every receiver it registered during its life was unregistered.
		int before = shadowOf(AppHost.app()).getRegisteredReceivers().size();
		Robolectric.buildService(UpdateService.class).create().destroy();
		assertEquals(before, shadowOf(AppHost.app()).getRegisteredReceivers().size());
	}

	@Test
	public void bootStartsTheServiceUnlessTheUserQuit() {
		AppHost.deviceDefaults();
		// With wasKilled set, boot must start nothing even though auto-update is on.
		StandIn.prefs().edit().putString("autoUpdateInSec", "300").putBoolean("wasKilled", true).commit();
		new aNagBroadcastReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(AppHost.app()).getNextStartedService());

		StandIn.prefs().edit().remove("wasKilled").commit();
		// a Notify My Android broadcast without its url is ignored
		new aNagBroadcastReceiver().onReceive(AppHost.app(), new Intent(aNagBroadcastReceiver.NMA_NEW_NOTIF));
		assertNull(shadowOf(AppHost.app()).getNextStartedService());
		// This time the boot broadcast goes through the context, limited to the app's package,
		// instead of a direct onReceive call. It must start UpdateService, and wasKilled, removed
		// above, must not be set again.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.app().getPackageName()));
		AppHost.idleMain();
		assertEquals(UpdateService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		assertFalse(StandIn.prefs().getBoolean("wasKilled", false));
	}
}
