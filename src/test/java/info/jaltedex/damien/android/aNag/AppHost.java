package info.jaltedex.damien.android.aNag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import info.jaltedex.damien.android.aNag.services.UpdateService;

/**
 * Does under Robolectric what Android does for the app: starts the launcher activity, delivers
 * started services and binds them.
 */
public final class AppHost {
	/**
	 * Static, so each launch resets it, as a new process would.
	 */
	private static ServiceController<UpdateService> service;
	private static int startId;

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the LAUNCHER activity the way the home screen does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		// a new process: no update yet
		service = null;
		deviceDefaults();
		UpdateService.updateDate = null;
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, launch);
		// Only create here; start and resume follow once the service is bound.
		controller.create();
		// As on Android, the service is created and bound before its start command runs
		createService();
		controller.start().resume().visible();
		idleMain();
		// Starts asked for in onCreate are delivered only now, after the screen is visible.
		deliverServiceStarts();
		idleMain();
		return controller;
	}

	/** What a device answers and Robolectric does not: background data is always on since Android 4. */
	public static void deviceDefaults() {
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		// and a device has its primary shared storage
		java.io.File storage = android.os.Environment.getExternalStorageDirectory();
		shadowOf(app().getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(new android.os.storage.StorageVolume(
				"emulated;0", storage, storage, "Internal shared storage", true, false, true, false, false, 0,
				android.os.Process.myUserHandle(), null, null, android.os.Environment.MEDIA_MOUNTED));
	}

	/** Runs the service starts the app asked for, creating and binding the service on the first one. */
	public static UpdateService deliverServiceStarts() {
		ShadowApplication shadow = shadowOf(app());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			// Starts of other services are dropped.
			if (!intent.getComponent().getClassName().equals(UpdateService.class.getName()))
				continue;
			// Robolectric also lists each bindService here; a screen's bind carries no extras and
			// starts nothing on Android
			if (intent.getExtras() == null && !shadow.getBoundServiceConnections().isEmpty())
				continue;
			createService();
			// Each start gets a new start id, as on Android.
			service.withIntent(intent).startCommand(0, ++startId);
		}
		return service == null ? null : service.get();
	}

	/** Creates the service, as Android does for the first screen that binds to it. */
	public static void createService() {
		// A service built for an earlier test's application is replaced.
		if (service != null && service.get().getApplication() == app())
			return;
		Intent intent = new Intent(app(), UpdateService.class);
		service = Robolectric.buildService(UpdateService.class, intent).create();
		// Makes bindService from the screens reach this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpdateService.class),
				service.get().onBind(intent));
	}

	/** Waits for the running update to end, handing the service's messages to the screens. */
	public static void awaitUpdate() throws InterruptedException {
		// At most 60 s; a test that needs the update done must check the state afterwards.
		long end = System.currentTimeMillis() + 60000;
		do {
			Thread.sleep(50);
			idleMain();
		} while ((UpdateService.isUpdating() || !UpdateService.hasUpdated() || updateThreadAlive()) && System.currentTimeMillis() < end);
		// A last pass hands over messages posted as the thread ended.
		Thread.sleep(50);
		idleMain();
	}

	/** The service's update thread, which publishes the notifications after the update. */
	private static boolean updateThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("UpdateServiceBackgroundThread") && t.isAlive())
				return true;
		return false;
	}

	/** Taps Main's refresh item and waits for the update it asks for. */
	public static void refresh(Activity main) throws InterruptedException {
		UpdateService.updateDate = null;
		shadowOf(main).clickMenuItem(R.id.refresh);
		awaitUpdate();
	}

	/** Waits (10 s at most) for work on other threads, handing their results to the screens. */
	public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Returns silently after 10 s even when the condition is still false.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idleMain();
		}
	}

	/** Picks an options menu item of a screen. */
	public static void menu(Activity screen, int item) {
		shadowOf(screen).clickMenuItem(item);
		idleMain();
	}

	/** The dialog shown last. */
	public static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** Types into a field of the dialog shown last and presses one of its buttons. */
	public static void fillAndPress(int field, String text, int button) {
		android.app.Dialog d = dialog();
		// A field of 0 only presses the button.
		if (field != 0)
			((android.widget.EditText) d.findViewById(field)).setText(text);
		d.findViewById(button).performClick();
		idleMain();
	}

	/** Types into a field of a screen and presses one of its buttons. */
	public static void fillAndPressIn(Activity screen, int field, String text, int button) {
		((android.widget.EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
		idleMain();
	}

	/** The title of the result dialog shown last, which is then closed. */
	public static String resultTitle() throws InterruptedException {
		waitUntil(() -> dialog() instanceof androidx.appcompat.app.AlertDialog && dialog().isShowing());
		String title = ((android.widget.TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
		// Closed so a later wait does not take it for a new result dialog.
		dialog().dismiss();
		return title;
	}

	public static void idleMain() {
		// Runs the tasks queued on the main looper, which Robolectric does not run by itself.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
