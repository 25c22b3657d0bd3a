/*
 * Runs updates of the configured monitoring servers in the background and turns the results into
 * status notifications, sound, vibration and home-screen widgets. Update requests come as
 * broadcasts, alarms, WorkManager work or Messenger messages from bound clients, and most of them
 * pass through startBackgroundUpdate, which starts a thread that runs UpdateAll. UpdateAll
 * rebuilds the Instance list from the "Server__" preferences when that list is marked stale,
 * updates every instance in turn or in parallel, and then calls PublishNotification.
 * PublishNotification sums the per-instance counters with updateInternalCounters before it renders
 * anything. Much of the state is static (filter flags, widget lines, the running instance), so
 * activities and widgets can read it without binding; that state is filled in only after onCreate
 * has run.
 */
package info.jaltedex.damien.android.aNag.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import info.jaltedex.damien.android.aNag.Consts;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.Widget1x1Provider;
import info.jaltedex.damien.android.aNag.Widget2x1Provider;
import info.jaltedex.damien.android.aNag.Widget3x1Provider;
import info.jaltedex.damien.android.aNag.Widget4x1Provider;
import info.jaltedex.damien.android.aNag.WidgetBase;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.aNagBroadcastReceiver;
import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.activities.Preferences;
import info.jaltedex.damien.android.misc.ArrayTools;
import info.jaltedex.damien.android.misc.DaysOfTheWeek;
import info.jaltedex.damien.helpers.monitoring.Constants;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.PatternFilterHolder;
import info.jaltedex.damien.helpers.monitoring.SilenceManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

/**
 * The service registers itself in the static instance field in onCreate and clears it in
 * onDestroy. The static accessors, the worker and the broadcast receiver all reach the service
 * through that field.
 */
public class UpdateService extends Service {
	private final static String TAG = "info.jaltedex.damien.android.aNag.services.UpdateService";

	/**
	 * Set only through startUpdating, under the class lock, and cleared near the end of UpdateAll.
	 * Other threads read it without the lock as a quick early exit, and startUpdating re-checks it
	 * before a run begins.
	 */
	private static boolean isUpdating;

	/* Multithreading update mode */
	public static boolean useMultiThreadUpdate = true;

	/**
	 * Non-null only between onCreate and onDestroy. UpdateWorker.doWork calls UpdateAll through
	 * this field without a null check, so the service must exist before that work runs.
	 */
	private static UpdateService instance;
	/**
	 * Null until the first UpdateAll builds it and null again after onDestroy. It is rebuilt
	 * whenever instanceListUpToDate is false; getInstances hands out shallow copies of it.
	 */
	private ArrayList<Instance> instancelist = null;

	/**
	 * Holds the most recent thread started by startBackgroundUpdate; each new start overwrites the
	 * reference. MSG_FORCEABORT and onDestroy interrupt it.
	 */
	private Thread backgroundThread;
	private SharedPreferences sharedPrefs = null;
	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly. The field is
	 * also needed to unregister the listener in onDestroy.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = null;
	/**
	 * Registered in onCreate for the update, background-data, wifi-state, external-notification
	 * and shutdown actions, and unregistered in onDestroy.
	 */
	private UpdateServiceReciever updateServiceReciever = null;
	/**
	 * A second receiver registered for the external notification, the dismissal and the update
	 * actions, so INTENT_UPDATE reaches both receivers.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Set in onCreate and used for the background-data setting and the active-network checks.
	 */
	private ConnectivityManager mCM = null;

	/**
	 * Holds the notifLevel (0 to 3) of the last publish, so that a drop back to 0 is still posted
	 * when skipUpdateNotif is on.
	 */
	private int previousNotificationLevel = 0;
	/**
	 * Holds the failed-instance count of the last publish. It starts at -1, so a first publish
	 * with zero failures counts as a recovery: with notification_updateSuccessAfterFailure on, the
	 * first clean update plays the recovery sound.
	 */
	private int previousUpdateFailed = -1;
	/**
	 * Priority applied to the main status notification each time it is posted. The listener
	 * recomputes it from the notification_priority preference.
	 */
	public static int notifPrio = NotificationCompat.PRIORITY_DEFAULT;
	/**
	 * Priority of the separate LED and alert notification, taken from led_notification_priority.
	 */
	public static int ledNotifPrio = NotificationCompat.PRIORITY_HIGH;

	/**
	 * Manager handles are looked up lazily on first use and then reused across publishes.
	 */
	private static TelephonyManager telephonyManager = null;
	private static AudioManager audioManager = null;
	/**
	 * Null means no forced alarm volume is waiting to be restored. When set, it holds the alarm
	 * stream volume from before a forced sound.
	 */
	private static Integer originalAlarmVolume;
	/**
	 * The player of the current forced-volume sound; its completion callback resets this field to
	 * null.
	 */
	private static MediaPlayer mediaPlayer = null;

	// Filtering
	public static PatternFilterHolder filters = null;
	/**
	 * Updated by the preference listener; this class only stores it.
	 */
	public static boolean dont_accept_gzip = false;
	/**
	 * tier2_mode and tier2_delay come from the listener; tier2_delay is read as an int preference.
	 */
	public static boolean tier2_mode = false;
	public static int tier2_delay = 0;
	public static boolean autoSilence = false; // actual autoMute feature
	/**
	 * Parsed from a string preference with Byte.parseByte, so a non-numeric value throws inside
	 * the listener.
	 */
	public static byte autoSilenceSticky = 0;
	public static int autoSilenceDuration = 0; // auto mute duration
	public static boolean autoSilenceOnOpen = false;
	/**
	 * These eight flags come from the filter_detail_* preferences, which default to false. They
	 * shape detail lists; textForLongNotif reads the host variants when it decides which hosts to
	 * list.
	 */
	public static boolean skipack = false;
	public static boolean skipsched = false;
	public static boolean skipnotifdisabled = false;
	public static boolean skipflapping = false;
	public static boolean skiphostack = false;
	public static boolean skiphostsched = false;
	public static boolean skiphostnotifdisabled = false;
	public static boolean skiphostflapping = false;
	/**
	 * These flags come from the filter_* preferences. Defaults are true except for the two
	 * flapping flags, and they shape what counts toward notifications.
	 */
	public static boolean skipack4notif = true;
	public static boolean skipsched4notif = true;
	public static boolean skipnotifdisabled4notif = true;
	public static boolean skipflapping4notif = false;
	public static boolean skiphostack4notif = true;
	public static boolean skiphostsched4notif = true;
	public static boolean skiphostnotifdisabled4notif = true;
	public static boolean skiphostflapping4notif = false;
	/**
	 * True only when filter_detail_unreach is on and the host criterion is not "unreachable";
	 * UpdateFiltersFromPrefs recomputes it.
	 */
	public static boolean skipunreachable = true;
	/**
	 * Holds 5 only until UpdateFiltersFromPrefs in onCreate replaces it with the 0 to 4 value from
	 * stringPolicyToNaturalOrder.
	 */
	public static byte natOrderTreshold = 5;
	public static String notifHostCrit = "down";
	/**
	 * The seven submission flags below are copied from preferences of the same name by the
	 * listener.
	 */
	public static boolean skipAckSubmitProgression = false;
	public static boolean skipRecheckSubmitProgression = false;
	public static boolean skipDowntimeSubmitProgression = false;
	public static boolean skipCommentSubmitProgression = false;
	public static boolean returnAfterAckSubmission = false;
	public static boolean returnAfterRecheckSubmission = false;
	public static boolean returnAfterDowntimeSubmission = false;
	// Other
	public static Date updateDate;
	/**
	 * Whole seconds: the millisecond difference is divided by 1000L in long arithmetic before it
	 * becomes a float, so a run of 2500 ms is stored as 2.0.
	 */
	public static float updateDuration;
	/**
	 * Set just before the instances are updated; UpdateAll uses it for updateDuration.
	 */
	public static Date updateStartDate;
	public static boolean printStackTraces;
	/**
	 * Interval in seconds, read in onCreate from the autoUpdateInSec string preference; Reschedule
	 * uses it, and 0 means no automatic update.
	 */
	public static int autoUpdateInSec = 0;
	/**
	 * The last status text sent to clients; MSG_RESENDSTATUS sends it again, and init and
	 * onDestroy overwrite it.
	 */
	public static String lastUpdateMessage = "";
	/**
	 * A partial wake lock created, but not acquired, in onCreate. UpdateAll holds it across an
	 * update run.
	 */
	public static PowerManager.WakeLock wakeLock = null;
	/**
	 * PublishNotification sets it to true whenever the notification level is above 0.
	 */
	public static boolean hasNotifiedSinceLastUILaunch = false;
	/**
	 * Resolved status icon resource; PublishNotification falls back to the grey special icon when
	 * no themed or plain variant exists.
	 */
	public static int icondId = R.drawable.icon_grey_special;
	/**
	 * The four lines below are HTML fragments built by PublishNotification and placed in the
	 * widgets.
	 */
	public static String hostLine = "";
	public static String instanceLine = "";
	public static String serviceLine1 = "";
	public static String serviceLine2 = "";
	/**
	 * The swipe actions and labels are looked up by the listener from the swipe_action_*
	 * preferences through the Preferences tables.
	 */
	public static int swipe_left_action;
	public static String swipe_left_text = "";
	public static int swipe_right_action = 1;
	public static String swipe_right_text = "";
	public static boolean show_refresh_icon = true;

	/**
	 * init creates it again on every start command; getSilenceManager creates it lazily if it is
	 * still null.
	 */
	private static SilenceManager silencemanager = null;

	public static final int MSG_REGISTER_CLIENT = 1; // Requests for clients to be added to the list
	public static final int MSG_UNREGISTER_CLIENT = 2; // Requests for clients to be removed
	public static final int MSG_TOAST = 3; // Requests for a toast to be displayed
	public static final int MSG_ASK4UPDATE = 4; // Requests for an immediate update to be launched
	public static final int MSG_UPDATESTEP = 5; // When an update step is done, send the update status
	public static final int MSG_UPDATED = 6; // When an update is done
	/**
	 * MSG_FORCEABORT interrupts the background update thread; MSG_RESENDSTATUS sends
	 * lastUpdateMessage again.
	 */
	public static final int MSG_FORCEABORT = 8;
	public static final int MSG_RESENDSTATUS = 9;

	/**
	 * Shared by the start notification, the foreground service, the worker's ForegroundInfo and
	 * the status notification, so the status replaces the start notice. The LED id is cancelled
	 * and reposted on each publish.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_LED_ID = 2;

	/* Messenger object we send to the clients for them to use to send us messages */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Reply messengers of the bound clients. Changes to it, and sendMessage, both lock the service
	 * instance.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<>(2);

	/**
	 * Waveforms alternate pause and vibration in milliseconds, starting with no delay. For example
	 * {0, 1000, 250, 500} vibrates 1 s, pauses 250 ms, then vibrates 500 ms; each step up in
	 * severity adds one more 500 ms pulse.
	 */
	private final long[] VIBRATE_UNKNOWN = {0, 1000, 250, 500};
	private final long[] VIBRATE_WARNING = {0, 1000, 250, 500, 250, 500};
	private final long[] VIBRATE_CRITICAL = {0, 1000, 250, 500, 250, 500, 250, 500};
	/**
	 * Two short pulses, used when an update failure or a recovery is reported without a severity
	 * level.
	 */
	private final long[] VIBRATE_UPDATE_FAILURE = {0, 450, 100, 450};
	/**
	 * Action used by the update alarms (request code 1) and by refresh requests; both registered
	 * receivers listen for it.
	 */
	public static final String INTENT_UPDATE = "info.jaltedex.damien.android.aNag.UPDATE_REQUEST";

	/**
	 * Platform broadcast actions, matched by string.
	 */
	public static final String INTENT_WIFI_STATE_CHANGE = "android.net.wifi.STATE_CHANGE";
	public static final String INTENT_BACKGROUND_DATA_SETTING_CHANGED =
		"android.net.conn.BACKGROUND_DATA_SETTING_CHANGED";
	/**
	 * Handled by UpdateServiceReciever: it sets wasKilled, cancels the alarm and stops the
	 * service.
	 */
	public static final String INTENT_SHUTDOWN = "info.jaltedex.damien.android.aNag.SHUTDOWN";

	/**
	 * Maps a notification criterion to an order where a higher number is stricter: "never" gives
	 * 4, "critical" 3, "warning" 2, "unknown" 1, and "always" or any other string gives 0. A null
	 * policy throws on equals. UpdateFiltersFromPrefs stores the result in natOrderTreshold.
	 */
	public static byte stringPolicyToNaturalOrder(String policy) {
		byte res = 0;
		if (policy.equals("never"))
			res = 4;
		else if (policy.equals("critical"))
			res = 3;
		else if (policy.equals("warning"))
			res = 2;
		else if (policy.equals("unknown"))
			res = 1;
		return res;
	}

	/**
	 * A client is not yet in mClients when it binds, since it registers later with
	 * MSG_REGISTER_CLIENT. The background-data warning therefore only lands in lastUpdateMessage,
	 * and the client can fetch it with MSG_RESENDSTATUS.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Binded");
		if (!mCM.getBackgroundDataSetting())
			sendUpdateNotif("Background Data is disabled\nUse manual refresh to update.");
		return mMessenger.getBinder();
	}

	private void log(String message) {
		Log.d(TAG, message);
	}

	/*
	 * Update code
	 */
	private void UpdateAll() {
		// Runs on the background thread or on a WorkManager thread, never on the main thread,
		// because it blocks on network updates and thread joins. The threading mode is read again
		// from preferences on every run.
		useMultiThreadUpdate = sharedPrefs.getBoolean("useMutliThreadedUpdate", false);
		// isUpdating is checked and set in one step under the class lock, so that overlapping
		// update runs are kept apart.
		if (startUpdating()) {

			// Defaults for empty or non-numeric preferences: a 20000 ms timeout, 1 retry and a
			// retry sleep of 5.
			int timeout = 20000;
			int retryCount = 1;
			int retrySleep = 5;
			boolean onlyFaulty = true;
			boolean onlyHard = true;
			boolean extendedFetch = true;

			onlyFaulty = sharedPrefs.getBoolean("fetchOnlyFaultyServices", true);
			onlyHard = sharedPrefs.getBoolean("filter_softstate", true);
			extendedFetch = sharedPrefs.getBoolean("extendedFetch", true);
			String timeoutStr = sharedPrefs.getString("http_timeout", "");
			try {
				// The preference is in seconds, so "30" becomes 30000 ms. An empty string throws
				// NumberFormatException, which is caught, and the 20000 default stays.
				timeout = Integer.parseInt(timeoutStr) * 1000;
			}
			catch (Exception e) {
			}
			// Re-using timeoutStr for retryCount
			timeoutStr = sharedPrefs.getString("http_retryCount", "");
			try {
				// Empty or non-numeric values leave the defaults; the same variable is reused for
				// each of the two strings.
				retryCount = Integer.parseInt(timeoutStr);
			}
			catch (Exception e) {
			}
			// Re-using timeoutStr for retrySleep
			timeoutStr = sharedPrefs.getString("http_retrySleep", "");
			try {
				retrySleep = Integer.parseInt(timeoutStr);
			}
			catch (Exception e) {
			}

			/*
			 * Reset the list of instances if the list of Servers was changed
			 */
			if (!instanceListUpToDate) {
				// A rebuild creates new Instance objects, so the results from earlier runs are
				// dropped along with the old list.
				instancelist = new ArrayList<>();

				// Get all servers's IDs
				ArrayList<String> servers = new ArrayList<>();
				// Server keys take the form Server__<id>__name. The stored value of that key
				// becomes the server name used for all other keys, and a server is skipped only
				// when its __enabled key is explicitly false.
				for (String entry : sharedPrefs.getAll().keySet()) {
					String prefix = "Server__";
					String suffix = "__name";
					if (entry.startsWith(prefix) && entry.endsWith(suffix)) {
						String serverName = sharedPrefs.getString(entry, "");
						if (sharedPrefs.getBoolean(prefix + serverName + "__enabled", true)) {
							servers.add(serverName);
						}
					}
				}
				// housekeeping
				servers.trimToSize();
				// Sorting fixes an alphabetical order for the threads, the status messages and the
				// instance list.
				Collections.sort(servers);

				for (String serverName : servers) {
					String serverPrefix = "Server__" + serverName + "__";
					// An old boolean opsviewlogin key is migrated to the OPSVIEW type and removed,
					// but only when it is true. commit writes synchronously, so the getInt just
					// after it sees the new type.
					if (sharedPrefs.contains(serverPrefix + "opsviewlogin")) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						if (sharedPrefs.getBoolean(serverPrefix + "opsviewlogin", false)) {
							editor.putInt(serverPrefix + "type",
								Consts.InstanceType.OPSVIEW.getValue());
							editor.remove(serverPrefix + "opsviewlogin");
							editor.commit();
						}
					}
					// The type is stored as an ordinal of Consts.InstanceType. A missing key gives
					// ordinal 0, the first constant, and an out-of-range value throws
					// ArrayIndexOutOfBoundsException.
					Instance item = Instance.getProperInstance(serverName, Consts.InstanceType.values()[sharedPrefs.getInt(serverPrefix + "type", 0)]);
					// Lower-case the protocol part of the URL
					String url = sharedPrefs.getString(serverPrefix + "url", "");
					// Only the first five characters are lower-cased, which covers "http:" and
					// "https" schemes. The rest is kept as typed. A trailing slash is ensured; a
					// shorter URL is lower-cased whole and fails at its update.
					int schemeEnd = Math.min(5, url.length());
					item.cgiurl =
						url.substring(0, schemeEnd).toLowerCase() + url.substring(schemeEnd) +
							(url.endsWith("/") ? "" : "/");
					item.username = sharedPrefs.getString(serverPrefix + "username", "");
					item.password = sharedPrefs.getString(serverPrefix + "password", "");
					item.insecure_certificate = sharedPrefs.getBoolean(serverPrefix + "insecurecert", false);
					// The ICINGA2API type enables quick auth whatever its preference says.
					if (item.type == Consts.InstanceType.ICINGA2API)
						item.enableQuickAuth = true;
					else
						item.enableQuickAuth = sharedPrefs.getBoolean(serverPrefix + "quickauth", false);
					// The author name falls back to the username when none is set.
					item.authorname = sharedPrefs.getString(serverPrefix + "author", item.username);
					item.certificate = sharedPrefs.getString(serverPrefix + "certificate", null);
					item.certpasswd = sharedPrefs.getString(serverPrefix + "certpasswd", null);
					String hg_filter = sharedPrefs.getString(serverPrefix + "hostgroup", "");
					// A comma list such as "a, b" becomes "&hostgroup=a&hostgroup=b", with each
					// group trimmed. An empty preference leaves the parameter at its Instance
					// default.
					if (!"".equals(hg_filter)) {
						StringBuilder filter = new StringBuilder();
						for (String group : hg_filter.split(",")) {
							filter.append("&hostgroup=" + group.trim());
						}
						item.hostgroupParameter = filter.toString();
					}
					String sg_filter = sharedPrefs.getString(serverPrefix + "servicegroup", "");
					// Built the same way as the host groups: "x,y" becomes
					// "&servicegroup=x&servicegroup=y".
					if (!"".equals(sg_filter)) {
						StringBuilder filter = new StringBuilder();
						for (String group : sg_filter.split(",")) {
							filter.append("&servicegroup=" + group.trim());
						}
						item.servicegroupParameter = filter.toString();
					}

					instancelist.add(item);

				}
				// Set only after a full rebuild; the listener clears it again when any Server__
				// key changes.
				instanceListUpToDate = true;
			}

			// Launch update

			updateStartDate = new Date();

			// Any hold left from before is released, then the lock is taken once more. That leaves
			// exactly one acquisition to match the release after the run.
			if (wakeLock != null && wakeLock.isHeld()) {
				try {
					wakeLock.release();
				}
				catch (RuntimeException e) {
					Log.w(TAG, "wakeLock release problem: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
			if (wakeLock != null && !wakeLock.isHeld())
				wakeLock.acquire();
			// One thread per instance, and each Instance is touched only by its own thread. The
			// settings are copied into final locals because the anonymous Runnable cannot capture
			// locals that are reassigned, such as timeout.
			if (useMultiThreadUpdate) {
				ArrayList<Thread> threads = new ArrayList<>();

				for (final Instance ns : instancelist) {
					final boolean extendedFetchForThread = extendedFetch;
					final boolean onlyFaultyForThread = onlyFaulty;
					final boolean onlyHardForThread = onlyHard;
					final int httpTimeoutForThread = timeout;
					final int httpRetryCount = retryCount;
					final int httpRetrySleep = retrySleep;
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Updating " + ns.instancename);
							sendUpdateNotif("Updating " + ns.instancename, ns.instancename);
							ns.extendedFetch = extendedFetchForThread;
							ns.onlyFaulty = onlyFaultyForThread;
							ns.onlyHard = onlyHardForThread;
							ns.httpTimeout = httpTimeoutForThread;
							ns.httpRetryCount = httpRetryCount;
							ns.httpRetrySleep = httpRetrySleep;
							// Both failure paths record the exception, a "ClassName: message"
							// text, the time and a false lastUpdateStatus; updateInternalCounters
							// counts that as a failed instance.
							try {
								ns.isUpdating = true;
								ns.Update();
								ns.isUpdating = false;
								Log.d(TAG, ns.instancename + " up to date.");
								sendUpdateNotif(ns.instancename + " updated", ns.instancename);

							}
							catch (Exception e) {
								if (aNag.DEBUG) {
									e.printStackTrace();
								}
								ns.isUpdating = false;
								Log.d(TAG, ns.instancename + " update failed");
								sendUpdateNotif(
									ns.instancename + " updated: " + e.getMessage(),
									ns.instancename);
								ns.lastFailedException = e;
								ns.lastFailedMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
								ns.lastFailedDate = new Date();
								ns.lastUpdateStatus = false;
							}
							catch (OutOfMemoryError e) {
								if (aNag.DEBUG) {
									e.printStackTrace();
								}
								ns.isUpdating = false;
								Log.d(TAG, ns.instancename + " update failed");
								sendUpdateNotif(
									ns.instancename + " updated: " + e.getMessage(),
									ns.instancename);
								ns.lastFailedException = e;
								ns.lastFailedMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
								ns.lastFailedDate = new Date();
								ns.lastUpdateStatus = false;
							}
						}// run
					});
					// Set thread name
					t.setName("Instance updater " + ns.instancename);
					// Remember the thread so he can be joined
					threads.add(t);
					// Start the thread
					t.start();
				}

				// Wait for all threads
				for (Thread t : threads) {
					// An interrupt while waiting ends only the join in progress, and the loop goes
					// on to the next thread. The instance thread it was waiting on keeps running.
					try {
						t.join();
					}
					catch (InterruptedException e) {
					}
				}
			}
			else {
				// Update instances
				for (Instance s : instancelist) {
					// The sequential path applies the same settings and the same failure
					// bookkeeping, one instance at a time on the calling thread.
					log("Updating " + s.instancename);
					sendUpdateNotif("Updating " + s.instancename, s.instancename);
					s.extendedFetch = extendedFetch;
					s.onlyFaulty = onlyFaulty;
					s.onlyHard = onlyHard;
					s.httpTimeout = timeout;
					s.httpRetryCount = retryCount;
					s.httpRetrySleep = retrySleep;

					try {
						s.isUpdating = true;
						s.Update();
						s.isUpdating = false;
						log(s.instancename + " up to date.");
						sendUpdateNotif(s.instancename + " updated", s.instancename);

					}
					catch (Exception e) {
						s.isUpdating = false;
						log(s.instancename + " update failed");
						sendUpdateNotif(s.instancename + " updated: " + e.getMessage(), s.instancename);
						s.lastFailedException = e;
						s.lastFailedMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
						s.lastFailedDate = new Date();
						s.lastUpdateStatus = false;
					}
					catch (OutOfMemoryError e) {
						s.isUpdating = false;
						log(s.instancename + " update failed");
						sendUpdateNotif(s.instancename + " updated: " + e.getMessage(), s.instancename);
						s.lastFailedException = e;
						s.lastFailedMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
						s.lastFailedDate = new Date();
						s.lastUpdateStatus = false;
					}
				}
			}

			// Released after every instance has finished, in either mode.
			if (wakeLock != null && wakeLock.isHeld()) {
				try {
					wakeLock.release();
				}
				catch (RuntimeException e) {
					Log.w(TAG, "wakeLock release problem: " + e.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}

			Log.i(TAG, "All instances updated");
			// finished = true sets allUpdated in the bundle that clients receive.
			sendUpdateNotif("All instances updated", true);

			if (instancelist != null) {
				instancelist.trimToSize();
			}

			// Cleared before publishing, so a request that arrives while the notifications and
			// widgets are being built starts a new run.
			isUpdating = false;
			// We have all we want, publish the notifications.
			updateDate = new Date();
			updateDuration = (updateDate.getTime() - updateStartDate.getTime()) / 1000L;
			// Clients receive MSG_UPDATED before the notification and widget text is rebuilt.
			sendMessage(Message.obtain(null, MSG_UPDATED));
			PublishNotification();

			// Memory figures are logged only in debug builds.
			if (aNag.DEBUG) {
				Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
				Debug.getMemoryInfo(memInfo);
				Log.d(TAG, String.format("Total PSS: %d",
					memInfo.getTotalPss()));
				Log.d(TAG, String.format("Runtime total mem:        %12d",
					Runtime.getRuntime().totalMemory()));
				Log.d(TAG, String.format("Runtime free mem:         %12d",
					Runtime.getRuntime().freeMemory()));
				Log.d(TAG, String.format("Runtime allocated memory: %12d",
					(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
			}
		}
	}

	/**
	 * Builds all user-facing status from the summed counters. Severities are checked from unknown
	 * up to critical, so each higher level found overwrites the status, colour, sound and level
	 * while its message is added. It then plays a forced sound or sets one, vibrates, posts the
	 * LED alert and the status notification, and refreshes every widget size.
	 */
	private void PublishNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Must run first: everything below reads InternalCounters.
		updateInternalCounters();

		ArrayList<String> message = new ArrayList<>();
		String soundUri = "";
		boolean makeSound = false;

		// Extract notification criteria from the prefs
		String criteria = sharedPrefs.getString("notification_criteria", "critical");
		String hostCriteria = sharedPrefs.getString("notification_host_criteria", "down");
		boolean notifUpdateFailure = sharedPrefs.getBoolean("notification_updateFailure", true);
		boolean notifUpdateSuccess = sharedPrefs.getBoolean("notification_updateSuccessAfterFailure", false);
		// In a quiet period with QHisCritical on, the criterion is forced to critical, failure
		// alerts follow QHnotifUpdateFailure, and recovery alerts are turned off.
		boolean QHcount = sharedPrefs.getBoolean("QHisCritical", false);
		byte status = 0; // To set the status icon
		byte notifLevel = 0; // To generate the vibration pattern
		if (inQuietPeriod() && QHcount) {
			// string overrides
			criteria = "critical";
			notifUpdateFailure = sharedPrefs.getBoolean("QHnotifUpdateFailure", false);
			notifUpdateSuccess = false;
		}
		// For example 1 gives "1 instance failed to update" and 3 gives "3 instances failed to
		// update".
		String failureMessage = "";
		if (notifUpdateFailure && InternalCounters.failedInstance > 0) {
			makeSound = true;
			soundUri = sharedPrefs.getString("sound_updatefailure", "notConfigured");
			int inst = InternalCounters.failedInstance;
			failureMessage = String.format("%d instance%s failed to update", inst,
				inst > 1 ? "s" : "");
		}

		// A recovery is zero failures now after a non-zero count last time, or after the -1 start
		// value.
		if (notifUpdateSuccess && InternalCounters.failedInstance == 0 && previousUpdateFailed != 0) {
			makeSound = true;
			soundUri = sharedPrefs.getString("sound_updatesucceedafterfailure", "notConfigured");
		}

		// Without an instance list the status notification is cancelled, and no icon or widget
		// work is done.
		if (instancelist == null) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}

		/* Service status notifications */
		int notifColor = 0xff008100; // ok (green)
		// statusString picks the icon; the levels below overwrite it in rising severity.
		String statusString = "ok";

		// First unknown
		if (InternalCounters.filtered4notif[Constants.ST_UNKN] > 0) {
			// Example: 2 unknown and 1 critical service with criterion "unknown" end at level 3
			// with the critical sound. The messages become "2 unknown services" then "1 critical
			// service", and the later reverse puts critical first.
			statusString = "unknown";
			notifColor = 0xffb85700;

			if (criteria.equals("always") || criteria.equals("unknown")) {
				notifLevel = 1;
				makeSound = true;
				soundUri = sharedPrefs.getString("sound_unknown", "notConfigured");
				message.add(String.format("%d unknown service%s",
					InternalCounters.filtered4notif[Constants.ST_UNKN], InternalCounters.filtered4notif[Constants.ST_UNKN] > 1 ? "s" : ""));
			}
		}

		// Then warning
		if (InternalCounters.filtered4notif[Constants.ST_WARN] > 0 ||
			(InternalCounters.hostFiltered4notif[Host.ST_UNREACHABLE] > 0)) {
			// Unreachable hosts raise the icon to warning, but they alert only when the host
			// criterion is "unreachable".
			statusString = "warning";
			notifColor = 0xffd2d439;

			if ((InternalCounters.filtered4notif[Constants.ST_WARN] > 0 && (criteria.equals("warning") || criteria.equals("unknown") || criteria.equals("always")))
				|| (InternalCounters.hostFiltered4notif[Host.ST_UNREACHABLE] > 0 && hostCriteria.equals("unreachable"))) {
				notifLevel = 2;
				makeSound = true;
				soundUri = sharedPrefs.getString("sound_warning", "notConfigured");
				message.add(String.format("%d warning service%s",
					InternalCounters.filtered4notif[Constants.ST_WARN], InternalCounters.filtered4notif[Constants.ST_WARN] > 1 ? "s" : ""));
			}
		}

		// Critical (red)
		if (InternalCounters.filtered4notif[Constants.ST_CRIT] > 0 ||
			(InternalCounters.hostFiltered4notif[Host.ST_DOWN] > 0)) {
			statusString = "critical";
			notifColor = 0xffdf0000; // red

			// Down hosts alert unless the host criterion is "never"; critical services alert under
			// any criterion except "never".
			if ((InternalCounters.filtered4notif[Constants.ST_CRIT] > 0 && (criteria.equals("critical") || criteria.equals("warning") || criteria.equals("unknown") || criteria.equals("always")))
				|| (InternalCounters.hostFiltered4notif[Host.ST_DOWN] > 0 && !hostCriteria.equals("never"))) {
				notifLevel = 3;
				makeSound = true;
				soundUri = sharedPrefs.getString("sound_critical", "notConfigured");
				if ((InternalCounters.filtered4notif[Constants.ST_CRIT] > 0)) {
					message.add(String.format("%d critical service%s",
						InternalCounters.filtered4notif[Constants.ST_CRIT], InternalCounters.filtered4notif[Constants.ST_CRIT] > 1 ? "s" : ""));
				}
				if ((InternalCounters.hostFiltered4notif[Host.ST_DOWN] > 0) && !hostCriteria.equals("never")) {
					message.add(String.format("%d host%s down",
						InternalCounters.hostFiltered4notif[Host.ST_DOWN], InternalCounters.hostFiltered4notif[Host.ST_DOWN] > 1 ? "s" : ""));
				}
			}
		}

		// Bit 2 of status marks an update failure and selects the "_red_" icon variants.
		if (notifUpdateFailure && InternalCounters.failedInstance > 0) {
			status |= 2;
		}

		String iconTheme = sharedPrefs.getString("icon_theme", "_bnw");
		// The plain and colour-blind themes skip setColor on both notifications.
		boolean isSolidColors = "".equals(iconTheme) || "_colorblind".equals(iconTheme);

		// Example: a failure with a critical status and theme "_bnw" looks up
		// "icon_red_critical_bnw", then "icon_red_critical", then falls back to the grey special
		// icon. getIdentifier returns 0 when a name is not found.
		icondId = getResources().getIdentifier(
			"icon" +
				((status & 2) == 2 ? "_red_" : "_") +
				statusString + iconTheme,
			"drawable", this.getPackageName());
		if (icondId == 0) {
			icondId = getResources().getIdentifier(
				"icon" + ((status & 2) == 2 ? "_red_" : "_") + statusString,
				"drawable", this.getPackageName());
		}
		if (icondId == 0) {
			icondId = R.drawable.icon_grey_special;
		}

		// The widget icon ignores the theme and falls back to the grey special icon.
		int wiconId = getResources().getIdentifier(
			"icon" +
				((status & 2) == 2 ? "_red_" : "_") +
				statusString,
			"drawable", this.getPackageName());
		if (wiconId == 0) {
			wiconId = getResources().getIdentifier("icon" +
					((status & 2) == 2 ? "_red_" : "_") +
					statusString,
				"drawable", this.getPackageName());
		}
		if (wiconId == 0) {
			wiconId = R.drawable.icon_grey_special;
		}

		// The reverse puts the most severe message first, and the failure text leads. Example: "1
		// instance failed to update, 1 critical service, 2 unknown services".
		Collections.reverse(message);
		StringBuilder builder = new StringBuilder();
		builder.append(failureMessage);
		boolean useSeparator = !"".equals(failureMessage);
		for (String s : message) {
			if (useSeparator)
				builder.append(", ");
			builder.append(s);
			useSeparator = true;
		}
		Log.d(TAG, "aNag status: " + builder.toString());

		NotificationCompat.Builder aNagNotifBuilder = new NotificationCompat.Builder(this);

		aNagNotifBuilder.setSmallIcon(icondId)
			.setTicker(builder.toString());
		// Sound and vibration are decided only when the call state is idle.
		int callstate = TelephonyManager.CALL_STATE_IDLE;
		if (telephonyManager == null)
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			callstate = telephonyManager.getCallState();
		}
		catch (SecurityException e) {
		}
		// With the volume override, the sound plays through a MediaPlayer on the alarm stream at a
		// chosen volume instead of as the notification sound.
		boolean forceVolume = sharedPrefs.getBoolean("notif_volume_override", false);
		String forcePattern = sharedPrefs.getString("notification_method", "vibration");
		int ringerMode;
		long[] currentVibrationPattern = null;
		// Sound and vibration are skipped during any non-idle call state. A missing telephony
		// permission leaves callstate idle.
		if (makeSound && callstate == TelephonyManager.CALL_STATE_IDLE) {
			if (audioManager == null)
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			ringerMode = audioManager.getRingerMode();
			// && binds tighter than ||, so vibrate mode allows sound only when force_sound_vibrate
			// and notif_volume_override are both on; silent mode works the same way with
			// force_sound_silent.
			if ((forcePattern.equals("both") || forcePattern.equals("sound") || forcePattern.equals("sound_only")) &&
				!soundUri.equals("") && (ringerMode != AudioManager.RINGER_MODE_VIBRATE
				|| sharedPrefs.getBoolean("force_sound_vibrate", false)
				&& sharedPrefs.getBoolean("notif_volume_override", false)) && (ringerMode != AudioManager.RINGER_MODE_SILENT
				|| sharedPrefs.getBoolean("force_sound_silent", false
			)
				&& sharedPrefs.getBoolean("notif_volume_override", false)
			)) {
				if (forceVolume) {
					// A sound still playing is stopped and released before a new player replaces
					// it.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.release();
					}
					mediaPlayer = new MediaPlayer();
					// "notConfigured" stands for the default notification ringtone.
					Uri notif = soundUri.equals("notConfigured") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						: Uri.parse(soundUri);
					try {
						int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
						try {
							// An IOException on the chosen URI retries with the default ringtone;
							// other failures go to the outer catch.
							mediaPlayer.setDataSource(this, notif);
						}
						catch (IOException e1) {
							try {
								mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
							}
							catch (Exception e2) {
								Log.e(TAG, "Unable to initialize sound for player", e2);
							}
						}
						mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_ALARM)
							.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
							.build());
						// The current alarm volume is saved so that onCompletion can restore it
						// after the sound has played. A volume still waiting from a stopped sound
						// is kept, as it is the one to restore.
						if (originalAlarmVolume == null)
							originalAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
						// notif_volume defaults to the maximum and is clamped to the range 0 to
						// max for the stream volume.
						int notifVolume = sharedPrefs.getInt("notif_volume", maxStreamVolume);
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							Math.max(0, Math.min(maxStreamVolume, notifVolume)), 0);
						// Player gain is 1 - ln(max+1-v)/ln(max+1). With max 7: v = 7 gives 1 -
						// ln1/ln8 = 1.0, v = 4 gives 1 - ln4/ln8 ≈ 0.333, and v = 0 gives 0.
						double mmaxVol = maxStreamVolume + 1;
						double level = mmaxVol - notifVolume;
						level = 1 - (Math.log(level) / Math.log(mmaxVol));
						mediaPlayer.setVolume((float) level, (float) level);
						Log.i(TAG, String.format("mediaPlayer setLevel to %f", level));
						// Completion releases the player, clears the static field and puts back
						// the saved alarm volume.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								mediaPlayer = null;
								if (originalAlarmVolume != null) {
									audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
									originalAlarmVolume = null;
								}
							}
						});
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
						mediaPlayer.prepare();
					}
					catch (Exception e) {
						// When the forced sound cannot start, the notification's own sound is used
						// instead.
						e.printStackTrace();
						// The sound does not play, so the forced alarm volume is put back now.
						if (originalAlarmVolume != null) {
							audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalAlarmVolume, 0);
							originalAlarmVolume = null;
						}

						if (soundUri.equals("notConfigured")) {
							aNagNotifBuilder.setDefaults(Notification.DEFAULT_SOUND);
						}
						else {
							aNagNotifBuilder.setSound(Uri.parse(soundUri));
						}
					}
				}
				else {
					// Without the override, the sound goes on the builder: the default sound for
					// "notConfigured", otherwise the URI, on the alarm stream from O.
					if (soundUri.equals("notConfigured")) {
						aNagNotifBuilder.setDefaults(Notification.DEFAULT_SOUND);
					}
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							aNagNotifBuilder.setSound(Uri.parse(soundUri),
								AudioManager.STREAM_ALARM);
						}
						else {
							aNagNotifBuilder.setSound(Uri.parse(soundUri));
						}
					}
				}
			}

			// Vibration is used for "both" and "vibration", and for "sound" while the ringer is in
			// vibrate or silent mode; "sound_only" never vibrates here.
			if (forcePattern.equals("both") ||
				forcePattern.equals("vibration") ||
				(
					forcePattern.equals("sound") &&
						(ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
							ringerMode == AudioManager.RINGER_MODE_SILENT)
				)
			) {
				// The failure or recovery pattern is chosen first and is replaced by the severity
				// pattern whenever the level is above 0.
				if ((notifUpdateFailure && InternalCounters.failedInstance > 0) || (notifUpdateSuccess && InternalCounters.failedInstance == 0 && previousUpdateFailed != 0))
					currentVibrationPattern = VIBRATE_UPDATE_FAILURE;
				switch (notifLevel) {
					case 1:
						currentVibrationPattern = VIBRATE_UNKNOWN;
						break;
					case 2:
						currentVibrationPattern = VIBRATE_WARNING;
						break;
					case 3:
						currentVibrationPattern = VIBRATE_CRITICAL;
						break;
				}
				// Direct vibration happens only from O. In silent mode it is skipped unless the
				// volume override is on, and a repeat index of -1 plays the waveform once.
				if (currentVibrationPattern != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator != null && vibrator.hasVibrator()) {
						if (forceVolume
							|| ringerMode != AudioManager.RINGER_MODE_SILENT) {
							VibrationEffect vibe =
								VibrationEffect.createWaveform(currentVibrationPattern, -1);
							// From Tiramisu the vibration uses alarm usage and asks to bypass the
							// interruption policy.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
								vibrator.vibrate(vibe, new VibrationAttributes.Builder()
									.setUsage(VibrationAttributes.USAGE_ALARM)
									.setFlags(VibrationAttributes.FLAG_BYPASS_INTERRUPTION_POLICY, VibrationAttributes.FLAG_BYPASS_INTERRUPTION_POLICY)
								.build());
							}
							else {
								vibrator.vibrate(vibe);
							}
						}
					}
				}
			}
			else {
				// A null pattern means neither notification below gets a vibration.
				currentVibrationPattern = null;
			}
		}
		else {
			currentVibrationPattern = null;
		}

		/* Prepare normal notification */
		aNagNotifBuilder.setOngoing(true);

		// From O the status notification is silent and low priority on the sticky channel;
		// alerting is left to the LED notification and to the direct sound and vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			aNagNotifBuilder.setChannelId(aNag.NOTIFICATION_STICKY_CHANNEL_ID);
			aNagNotifBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
			aNagNotifBuilder.setSilent(true);
		}

		// T is the sum of all five service totals. Non-zero counts are wrapped in font colour tags
		// by formatIntIfNonZero, and zero stays plain "0".
		String serviceText = String.format(
			"T:%d / O:%s / C:%s / W:%s / U:%s",
			InternalCounters.sum(InternalCounters.totals),
			formatIntIfNonZero(InternalCounters.filtered[Constants.ST_OK], Constants.COLS[Constants.ST_OK]),
			formatIntIfNonZero(InternalCounters.filtered[Constants.ST_CRIT], Constants.COLS[Constants.ST_CRIT]),
			formatIntIfNonZero(InternalCounters.filtered[Constants.ST_WARN], Constants.COLS[Constants.ST_WARN]),
			formatIntIfNonZero(InternalCounters.filtered[Constants.ST_UNKN], Constants.COLS[Constants.ST_UNKN]),
			formatIntIfNonZero(InternalCounters.filtered[Constants.ST_PEND], Constants.COLS[Constants.ST_PEND])
		);

		// Get each instance status
		String notifTitleTxt = instancelist != null
			? String.format(
			"%d ok / %d failed",
			instancelist.size() -
				InternalCounters.failedInstance,
			InternalCounters.failedInstance
		) : "aNag";
		// The detail list is added after the summary inside <small>; an empty list leaves out the
		// big-text style.
		String longNotifMessage = textForLongNotif();
		Spanned sLongNotifMessage = "".equals(longNotifMessage) ? null :
			Html.fromHtml("<small>" + builder
				.toString() + longNotifMessage + "</small>");
		Intent notificationIntent = new Intent(this,
			info.jaltedex.damien.android.aNag.activities.Main.class);
		// Request code 0 with the same intent resolves to one shared PendingIntent, so this one is
		// the same as the one used elsewhere for Main.
		PendingIntent intent = PendingIntent.getActivity
			(this, 0, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);

		// Manage LED notifications

		nm.cancel(NOTIFICATION_LED_ID);
		// The LED colour follows the level. At level 0 only an update failure sets a colour
		// (purple), and it recolours the status notification too; otherwise 0 means no LED
		// notification.
		int ledColor = 0x00000000;
		switch (notifLevel) {
			case 1:
				ledColor = 0xffb85700;
				break;
			case 2:
				ledColor = 0xffffff00;
				break;
			case 3:
				ledColor = 0xffff0000;
				break;
			default:
				// Only an update failure to report
				if ((status & 2) == 2) {
					ledColor = 0xff7f00ff;
					notifColor = 0xff7f00ff;
				}
				break;
		}

		// The LED notification is the alerting one: it carries the lights, the moved vibration, an
		// alarm category, a channel chosen by severity and a dismissal broadcast.
		if (sharedPrefs.getBoolean("led_notification", true) && ledColor != 0) {
			try {
				NotificationCompat.Builder ledNotifBuilder =
					new NotificationCompat.Builder(this);
				// The pattern moves to this notification and is nulled, so the status notification
				// does not vibrate as well.
				if (currentVibrationPattern != null && !forcePattern.equals("sound_only")) {
					ledNotifBuilder.setVibrate(currentVibrationPattern);
					currentVibrationPattern = null;
				}
				// The LED blinks 1000 ms on and 1000 ms off.
				ledNotifBuilder.setLights(ledColor, 1000, 1000);
				ledNotifBuilder.setSmallIcon(icondId);
				ledNotifBuilder.setContentTitle("aNag status");
				ledNotifBuilder.setContentText(builder.toString());
				ledNotifBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
				if (!isSolidColors) {
					ledNotifBuilder.setColor(notifColor);
				}
				if (sLongNotifMessage != null)
					ledNotifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sLongNotifMessage));
				NotificationCompat.WearableExtender wear =
					new NotificationCompat.WearableExtender();
				wear.setHintHideIcon(true);
				wear.setBackground(aNag.get1pxSolidBmp(ledColor));
				wear.setContentIcon(wiconId);
				ledNotifBuilder.extend(wear);
				ledNotifBuilder.setPriority(ledNotifPrio);
				ledNotifBuilder.setContentIntent(
					PendingIntent.getActivity(this, 0,
						new Intent(this, Main.class),
						PendingIntent.FLAG_IMMUTABLE));
				ledNotifBuilder.setDeleteIntent(PendingIntent.getBroadcast(
					this, 0,
					new Intent("info.jaltedex.damien.android.aNag.NOTIF_DISMISSED"
					),
					PendingIntent.FLAG_IMMUTABLE));
				// Level 3 uses the critical channel and level 2 the warning channel; level 1 and
				// failure-only alerts use the unknown channel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String chan = aNag.NOTIFICATION_UNKNOWN_CHANNEL_ID;
					switch (notifLevel) {
						case 3:
							chan = aNag.NOTIFICATION_CRITICAL_CHANNEL_ID;
							break;
						case 2:
							chan = aNag.NOTIFICATION_WARNING_CHANNEL_ID;
							break;
					}
					ledNotifBuilder.setChannelId(chan);
				}
				// Made silent because the forced sound already plays through the MediaPlayer.
				if (forceVolume)
					ledNotifBuilder.setSilent(true);
				try {
					// A notify failure shows a toast; the outer catch only logs errors from
					// building the notification.
					nm.notify(NOTIFICATION_LED_ID, ledNotifBuilder.build());
				}
				catch (Exception e) {
					Toast.makeText(UpdateService.this,
						"aNag unable to notify:\n" + e.toString(), Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e) {
				Log.d(TAG, "Unable to notify for led", e);
			}
		}
		/* Finish-up normal notif builder */
		aNagNotifBuilder.setWhen(System.currentTimeMillis());

		// The status notification gets the vibration only if the LED path did not take it, which
		// happens when LED alerts are off or there is no LED colour.
		if (currentVibrationPattern != null) {
			aNagNotifBuilder.setVibrate(currentVibrationPattern);
		}

		aNagNotifBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);

		if (instancelist != null) {
			aNagNotifBuilder
				.setContentTitle("aNag service: " + notifTitleTxt)
				.setContentText(Html.fromHtml(serviceText))
				.setContentIntent(intent);
			if (!isSolidColors)
				aNagNotifBuilder.setColor(notifColor);
			/* Notify it all should */
			if (makeSound || sharedPrefs.getBoolean("enforceServiceLifetime", false) || !sharedPrefs.getBoolean("notification_hideIcon", false)) {
				// Without anything to alert about, only notify on a state change unless asked to notify every update
				if (makeSound || !sharedPrefs.getBoolean("skipUpdateNotif", false)
					|| (notifLevel == 0 && previousNotificationLevel != 0)
					|| (InternalCounters.failedInstance == 0 && previousUpdateFailed != 0)) {
					// With skipUpdateNotif on and nothing to alert, the notification is reposted
					// only on a return to level 0 or a recovery to zero failures; otherwise the
					// previous one stays.
					aNagNotifBuilder.setPriority(notifPrio);
					try {
						nm.notify(NOTIFICATION_ID, aNagNotifBuilder.build());
					}
					catch (Exception e) {
						Toast.makeText(UpdateService.this,
							"aNag unable to notify:\n" + e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				// We don't want the user to see it he specified he wants
				nm.cancel(NOTIFICATION_ID);
			}

			// Stored after the posting decision, so the next publish compares itself against this
			// one.
			previousNotificationLevel = notifLevel;
			previousUpdateFailed = InternalCounters.failedInstance;

			/* Commit all this into the widget but avoid crashing */

			if (notifLevel > 0)
				hasNotifiedSinceLastUILaunch = true;

			// The four static lines are shared by the widgets below and can also be read from
			// outside the service.
			instanceLine = String.format(
				"<b>Inst.</b>: %d ok / %d failed",
				instancelist.size() - InternalCounters.failedInstance,
				InternalCounters.failedInstance
			);
			// T sums all four host totals; U uses the host total for up, while D uses the filtered
			// count for down.
			hostLine = String.format(
				"<b>Hosts</b>: T:%s / U:%s / D:%s",
				InternalCounters.sum(InternalCounters.hostTotal),
				formatIntIfNonZero(InternalCounters.hostTotal[Host.ST_UP], "#008000"),
				formatIntIfNonZero(InternalCounters.hostFiltered[Host.ST_DOWN], "#ff0000")
			);
			serviceLine1 = String.format(
				"<b>Services:</b> T:%d / O:%s",
				InternalCounters.sum(InternalCounters.totals),
				formatIntIfNonZero(InternalCounters.filtered[Constants.ST_OK], Constants.COLS[Constants.ST_OK])
			);
			serviceLine2 = String.format(
				"C:%s / W:%s / U:%s",
				formatIntIfNonZero(InternalCounters.filtered[Constants.ST_CRIT], Constants.COLS[Constants.ST_CRIT]),
				formatIntIfNonZero(InternalCounters.filtered[Constants.ST_WARN], Constants.COLS[Constants.ST_WARN]),
				formatIntIfNonZero(InternalCounters.filtered[Constants.ST_UNKN], Constants.COLS[Constants.ST_UNKN])
			);

			RemoteViews updateViews;
			AppWidgetManager appWM = AppWidgetManager.getInstance(getApplicationContext());
			int widFontAdj = 0;

			try {
				// The font adjustment is subtracted from each base size, and a result below 1
				// resets to the base. Adjusting by 3 gives 7, 10 and 11 for the 2x1, 3x1 and 4x1
				// widgets; adjusting by 12 gives 10 for the 2x1.
				widFontAdj = Integer.parseInt(sharedPrefs.getString("widget_fontAdj", "0"));
			}
			catch (Exception e) {
			}

			// First the 2x1 size widgets
			int fontSize = 10 - widFontAdj;
			if (fontSize < 1) fontSize = 10;
			// The loop is skipped when no widget of this size is placed, since the array is then
			// empty.
			int[] ids = appWM.getAppWidgetIds(new ComponentName(getApplicationContext(),
				Widget2x1Provider.class));
			if (ids.length > 0)
				for (int appWidgetId : ids) {
					// Create some RemoteViews
					updateViews = new RemoteViews(getPackageName(),
						R.layout.widget_2x1);
					// The 2x1 layout shows the update time beside the icon and the four lines
					// below it.
					updateViews.setTextViewText(R.id.rightIcon,
						Html.fromHtml(aNag.ISODateFormat.format(updateDate)));
					updateViews.setFloat(R.id.rightIcon, "setTextSize", fontSize);
					updateViews.setTextViewText(R.id.bellowIcon,
						Html.fromHtml(String.format("%s<br/>%s<br/>%s<br/>\t%s",
							instanceLine, hostLine, serviceLine1, serviceLine2)
						));
					updateViews.setFloat(R.id.bellowIcon, "setTextSize", fontSize);
					updateViews.setImageViewResource(R.id.imageView1, wiconId);

					Intent defineIntent = new Intent(getApplicationContext(), Main.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
						0, defineIntent, PendingIntent.FLAG_IMMUTABLE);

					updateViews.setOnClickPendingIntent(R.id.widgetll, pendingIntent);
					// The refresh button sends the provider's refresh broadcast, and the rest of
					// the widget opens Main.
					updateViews.setOnClickPendingIntent(R.id.refreshbtn, widgetRefreshIntent(Widget2x1Provider.class));

					appWM.updateAppWidget(appWidgetId, updateViews);

				}

			// Then we want 3x1 size widget
			fontSize = 13 - widFontAdj;
			if (fontSize < 1) fontSize = 13;
			ids = appWM.getAppWidgetIds(new ComponentName(getApplicationContext(),
				Widget3x1Provider.class));
			if (ids.length > 0)
				for (int appWidgetId : ids) {
					// Create some RemoteViews
					updateViews = new RemoteViews(getPackageName(),
						R.layout.widget_3x1);
					updateViews.setTextViewText(R.id.rightIcon,
						Html.fromHtml(aNag.ISODateFormat.format(updateDate)));
					updateViews.setFloat(R.id.rightIcon, "setTextSize", fontSize);
					updateViews.setTextViewText(R.id.bellowIcon,
						Html.fromHtml(String.format("%s<br/>%s<br/>%s<br/>\t%s",
							instanceLine, hostLine, serviceLine1, serviceLine2)
						));
					updateViews.setFloat(R.id.bellowIcon, "setTextSize", fontSize);
					updateViews.setImageViewResource(R.id.imageView1, wiconId);

					Intent defineIntent = new Intent(getApplicationContext(), Main.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
						0, defineIntent, PendingIntent.FLAG_IMMUTABLE);

					updateViews.setOnClickPendingIntent(R.id.widgetll, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.refreshbtn, widgetRefreshIntent(Widget3x1Provider.class));

					appWM.updateAppWidget(appWidgetId, updateViews);

				}

			// Then the 1x1 size widgets.
			ids = appWM.getAppWidgetIds(new ComponentName(getApplicationContext(),
				Widget1x1Provider.class));
			// The 1x1 widget shows only the status icon and has no refresh button.
			if (ids.length > 0)
				for (int appWidgetId : ids) {
					// Create some RemoteViews
					updateViews = new RemoteViews(getPackageName(),
						R.layout.widget_1x1);
					updateViews.setImageViewResource(R.id.imageView1, wiconId);

					Intent defineIntent = new Intent(getApplicationContext(), Main.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
						0, defineIntent, PendingIntent.FLAG_IMMUTABLE);

					updateViews.setOnClickPendingIntent(R.id.widgetll, pendingIntent);
					// And now push widget update to surface
					appWM.updateAppWidget(appWidgetId, updateViews);

				}

			// Then we want 4x1 size widgets.
			fontSize = 14 - widFontAdj;
			if (fontSize < 1) fontSize = 14;
			ids = appWM.getAppWidgetIds(new ComponentName(getApplicationContext(),
				Widget4x1Provider.class));
			if (ids.length > 0)
				for (int appWidgetId : ids) {
					// Create some RemoteViews
					updateViews = new RemoteViews(getPackageName(),
						R.layout.widget_4x1);
					// The 4x1 widget puts the time and the instance line beside the icon, and the
					// host line with both service lines on two lines below.
					updateViews.setTextViewText(R.id.rightIcon,
						Html.fromHtml(String.format("%s<br/>%s",
							aNag.ISODateFormat.format(updateDate),
							instanceLine)
						));
					updateViews.setFloat(R.id.rightIcon, "setTextSize", fontSize);
					updateViews.setTextViewText(R.id.bellowIcon,
						Html.fromHtml(String.format("%s<br/>%s / %s",
							hostLine, serviceLine1, serviceLine2)
						));
					updateViews.setFloat(R.id.bellowIcon, "setTextSize", fontSize);
					updateViews.setImageViewResource(R.id.imageView1, wiconId);

					Intent defineIntent = new Intent(getApplicationContext(), Main.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
						0, defineIntent, PendingIntent.FLAG_IMMUTABLE);

					updateViews.setOnClickPendingIntent(R.id.widgetll, pendingIntent);
					updateViews.setOnClickPendingIntent(R.id.refreshbtn, widgetRefreshIntent(Widget4x1Provider.class));

					appWM.updateAppWidget(appWidgetId, updateViews);

				}
		}
	}

	/**
	 * The refresh button's click, as the widget providers set it.
	 */
	private PendingIntent widgetRefreshIntent(Class<?> provider) {
		// An explicit intent to the given provider; the target class keeps each size's
		// PendingIntent distinct even though all use request code 0.
		Intent refresh = new Intent(getApplicationContext(), provider).setAction(WidgetBase.ACTION_REFRESH);
		return PendingIntent.getBroadcast(getApplicationContext(), 0, refresh, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 0 returns plain "0"; 5 with "#ff0000" returns "<font color='#ff0000'>5</font>". A null value
	 * throws when it is unboxed.
	 */
	private String formatIntIfNonZero(Integer value, String color) {
		if (value == 0) {
			return String.valueOf(value);
		}
		return String.format("<font color='%s'>%d</font>", color, value);
	}

	/* Put everything together whilst keeping internal counters in memory */
	private static class InternalCounters {
		/**
		 * Static and shared; updateInternalCounters resets them and fills them on each publish.
		 */
		public static int failedInstance = 0;
		/**
		 * Service arrays have five slots indexed by Constants.ST_*; host arrays have four slots
		 * indexed by Host.ST_*. totals come from the fh* fields, filtered from serviceCounter, and
		 * the 4notif arrays from the ...4Notif counters.
		 */
		public static int[] totals = new int[5];
		public static int[] filtered = new int[5];
		public static int[] filtered4notif = new int[5];
		public static int[] hostTotal = new int[4];
		public static int[] hostFiltered = new int[4];
		public static int[] hostFiltered4notif = new int[4];

		/**
		 * Adds up every slot, so sum(totals) is the service total T.
		 */
		public static int sum(int[] serviceCounter) {
			int tally = 0;
			for (int i : serviceCounter)
				tally += i;
			return tally;
		}
	}

	/* Convert the counters into notification message */
	private void updateInternalCounters() {
		/* Preset failed instance to 0, and services/hosts arrays to 0,0,0,0 */
		InternalCounters.failedInstance = 0;
		// Zeroed first so the counts reflect only the current list; with no list or no service
		// instance they stay at zero.
		Arrays.fill(InternalCounters.totals, 0);
		Arrays.fill(InternalCounters.filtered, 0);
		Arrays.fill(InternalCounters.filtered4notif, 0);
		Arrays.fill(InternalCounters.hostTotal, 0);
		Arrays.fill(InternalCounters.hostFiltered, 0);
		Arrays.fill(InternalCounters.hostFiltered4notif, 0);
		if (instancelist != null && instance != null) {
			for (Instance ns : instancelist) {
				// Each instance whose last update failed adds one to failedInstance.
				if (ns.lastUpdateStatus == false)
					InternalCounters.failedInstance++;

				InternalCounters.totals[Constants.ST_OK] += ns.fhServiceOk;
				InternalCounters.totals[Constants.ST_CRIT] += ns.fhServiceCritical;
				InternalCounters.totals[Constants.ST_WARN] += ns.fhServiceWarning;
				InternalCounters.totals[Constants.ST_UNKN] += ns.fhServiceUnknown;
				InternalCounters.totals[Constants.ST_PEND] += ns.fhServicePending;

				for (int i = 0; i < 5; i++) {
					InternalCounters.filtered[i] += ns.serviceCounter[i];
					InternalCounters.filtered4notif[i] += ns.serviceCounter4Notif[i];
				}

				InternalCounters.hostTotal[Host.ST_UP] += ns.fhHostUp;
				InternalCounters.hostTotal[Host.ST_DOWN] += ns.fhHostDown;
				InternalCounters.hostTotal[Host.ST_UNREACHABLE] += ns.fhHostUnreachable;
				for (int i = 0; i < 4; i++) {
					InternalCounters.hostFiltered[i] += ns.hostCounter[i];
					InternalCounters.hostFiltered4notif[i] += ns.hostCounter4Notif[i];
				}
			}
			// OK and pending counts are never filtered: both filtered arrays take the totals for
			// those slots and overwrite the per-instance sums.
			InternalCounters.filtered[Constants.ST_OK] = InternalCounters.totals[Constants.ST_OK];
			InternalCounters.filtered[Constants.ST_PEND] = InternalCounters.totals[Constants.ST_PEND];
			InternalCounters.filtered4notif[Constants.ST_OK] = InternalCounters.totals[Constants.ST_OK];
			InternalCounters.filtered4notif[Constants.ST_PEND] = InternalCounters.totals[Constants.ST_PEND];
		}
	}

	/**
	 * Lists hosts that are not up and pass the host detail skips, but only when triggeredNotif is
	 * set; the others are dropped without their services being checked. Hosts that are up or
	 * skipped have the services with triggeredNotif listed instead. OK services are never listed.
	 */
	private String textForLongNotif() {
		ArrayList<Instance> emptyList = new ArrayList<>();
		ArrayList<Host> hosts = new ArrayList<>();
		ArrayList<info.jaltedex.damien.helpers.monitoring.Service> services = new ArrayList<>();
		ArrayList<Instance> instances = getInstances() != null ? getInstances() : emptyList;
		ArrayList<Host> downHosts = new ArrayList<>();
		ArrayList<Host> unreachableHosts = new ArrayList<>();
		ArrayList<info.jaltedex.damien.helpers.monitoring.Service> stat1Services = new ArrayList<>();
		ArrayList<info.jaltedex.damien.helpers.monitoring.Service> stat2Services = new ArrayList<>();
		ArrayList<info.jaltedex.damien.helpers.monitoring.Service> stat3Services = new ArrayList<>();
		ArrayList<info.jaltedex.damien.helpers.monitoring.Service> stat4Services = new ArrayList<>();
		for (Instance i : instances) {
			// The host list is copied before iterating, so the loop works on a snapshot of it.
			for (Host h : (ArrayList<Host>) i.getHosts().clone()) {
				if (h.state != Host.ST_UP && !(skiphostack && h.ack) && !(skiphostsched && h.sched) &&
					!(skiphostnotifdisabled && h.notifdisabled)) {
					if ((skipunreachable && h.state == Host.ST_UNREACHABLE && !h.triggeredNotif) || !h.triggeredNotif)
						continue;
					else if (h.state == Host.ST_UNREACHABLE)
						unreachableHosts.add(h);
					else
						downHosts.add(h);
				}
				else {
					// the host is up or filtered, check its services
					for (info.jaltedex.damien.helpers.monitoring.Service s : h.getServices()) {
						if (s.triggeredNotif == false)
							continue;
						else {
							switch (s.i_status) {
								case Constants.ST_UNKN:
									stat3Services.add(s);
									break;
								case Constants.ST_CRIT:
									stat2Services.add(s);
									break;
								case Constants.ST_WARN:
									stat1Services.add(s);
									break;
								case Constants.ST_PEND:
									stat4Services.add(s);
									break;
							}
						}
					}
				}
			}
		}
		// Down hosts come before unreachable ones; services follow in the order critical, warning,
		// unknown, pending.
		hosts.addAll(downHosts);
		hosts.addAll(unreachableHosts);
		services.addAll(stat2Services);
		services.addAll(stat1Services);
		services.addAll(stat3Services);
		services.addAll(stat4Services);
		services.trimToSize();
		hosts.trimToSize();
		StringBuilder longMsgBldr = new StringBuilder();

		// The length is checked before each append, so the text can pass 6144 characters by one
		// line, and at most one line over the limit is added.
		int limit = 6144;
		for (Host h : hosts) {
			if (longMsgBldr.length() > limit)
				break;
			// Each line reads "<br>STATE: instance &gt; host", with an extra "&gt; service" part
			// for services.
			longMsgBldr.append(String.format("<br>%s: %s &gt; %s",
				Host.STATES_SHORT[h.state],
				h.parent.instancename, h.hostname));
		}
		hosts.clear();
		for (info.jaltedex.damien.helpers.monitoring.Service s : services) {
			if (longMsgBldr.length() > limit)
				break;
			longMsgBldr.append(String.format("<br>%s: %s &gt; %s &gt; %s",
				Constants.NAMES_STATUS_SHORT[s.i_status],
				s.parent.parent.instancename, s.parent.hostname, s.servicename));
		}
		services.clear();
		return longMsgBldr.toString();
	}

	/**
	 * Schedules the next update relative to the last one.
	 * Exact alarms allowed while idle are used when possible so that updates
	 * also happen under Doze mode restrictions.
	 */
	public void Reschedule() {
		Log.d(TAG, String.format("Update scheduled evry %d seconds", autoUpdateInSec));
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Same action and request code 1 as Schedule, so this alarm takes the place of the
		// repeating one.
		PendingIntent pIntent = PendingIntent.getBroadcast(
			this, 1,
			new Intent(INTENT_UPDATE),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(
			PendingIntent.getBroadcast(
				this, 1,
				new Intent(INTENT_UPDATE),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));

		if (autoUpdateInSec != 0) {
			long nextUpdate = System.currentTimeMillis();
			if (updateDate != null) {
				// The next time is now plus the interval minus the time since the last update.
				// With a 300 s interval and a last update 120 s ago, it is 180 s from now; an
				// overdue time lies in the past and fires at once.
				nextUpdate = (autoUpdateInSec * 1000) - (new Date().getTime() - updateDate.getTime()) + nextUpdate;
				Log.d(TAG, String.format("Now:            %15d\nLast update:    %15d\n" +
						"autoUpdateInMS: %15d\nNew schedule:   %15d\nNext update in: %15d",
					new Date().getTime(),
					updateDate.getTime(),
					autoUpdateInSec * 1000,
					nextUpdate,
					nextUpdate - System.currentTimeMillis()));
			}
			// Before M setExact is used; from M to S setExactAndAllowWhileIdle. From Tiramisu
			// exact alarms need canScheduleExactAlarms, otherwise an inexact set is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextUpdate, pIntent);
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pIntent);
			}
			else if (alarmManager.canScheduleExactAlarms()) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate, pIntent);
			}
			else {
				// guess we can't
				alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate, pIntent);
			}
		}
	}

	/**
	 * WorkManager entry point: doWork runs UpdateAll synchronously on the worker thread and
	 * reports success even when instances failed.
	 */
	public static class UpdateWorker extends Worker {
		public UpdateWorker(final Context context, final WorkerParameters params) {
			super(context, params);
		}

		@Override
		public Result doWork() {
			// The flag is checked here without the lock; startUpdating checks it again under the
			// lock.
			if (!isUpdating)
				instance.UpdateAll();
			return Result.success();
		}

		@Override
		public ForegroundInfo getForegroundInfo() {
			// From O the worker's channel is created on every call; creating an existing channel
			// again is harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel =
					new NotificationChannel(
						"UpdateServiceWorker",
						"UpdateServiceWorker",
						NotificationManager.IMPORTANCE_LOW);
				NotificationManagerCompat.from(getApplicationContext())
					.createNotificationChannel(channel);
			}
			// Reuses the start notification with NOTIFICATION_ID; startnotif is built in onCreate.
			return new ForegroundInfo(NOTIFICATION_ID, startnotif);
		}
	}

	/**
	 * The order matters: preferences are read first, instance is set before receivers can deliver,
	 * filters are loaded, and the listener is run by hand for the initial values before it is
	 * registered. The start notification and the foreground state come next, and the alarm is
	 * scheduled before them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Created");

		/* Shared Preferences and various listeners */
		sharedPrefs = getSharedPreferences("main_prefs", MODE_MULTI_PROCESS);
		// stopSelf only asks for a stop; the rest of onCreate still runs.
		if (sharedPrefs.getBoolean("wasKilled", false)) {
			stopSelf();
		}
		mCM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Used only to choose the start notification text and the status message.
		boolean isBackgroundOk = mCM.getBackgroundDataSetting();

		// Look up startForeground() and stopForeground() through reflection
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Reflection lookups are kept for old platforms. setForeground is looked up only when
		// startForeground is missing, and then onCreate throws if it is missing too.
		try {
			mStartForeground = getClass().getMethod("startForeground",
				mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
				mStopForegroundSignature);
		}
		catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		if (mStartForeground == null) {
			try {
				mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
			}
			catch (NoSuchMethodException e) {
				throw new IllegalStateException(
					"OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}

		isUpdating = false;
		// Set before the receivers are registered, since UpdateServiceReciever calls
		// startBackgroundUpdate through this field.
		instance = this;

		// No instance list exists yet, so only the static flags are set here.
		UpdateFiltersFromPrefs();
		receiver = new aNagBroadcastReceiver();
		// Only the external notification action is exported; the app's own actions are registered
		// as not exported.
		ContextCompat.registerReceiver(this, receiver, new IntentFilter(
			"com.usk.app.notifymyandroid.NEW_NOTIFICATION"),
			ContextCompat.RECEIVER_EXPORTED);
		ContextCompat.registerReceiver(this, receiver,
			new IntentFilter("info.jaltedex.damien.android.aNag.NOTIF_DISMISSED"),
			ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, receiver,
			new IntentFilter(INTENT_UPDATE),
			ContextCompat.RECEIVER_NOT_EXPORTED);
		// Each key is matched against every branch, so one key can trigger several. For example
		// "notification_hideIcon" republishes and also reloads the filters through the
		// notification_ prefix.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// clear() (flush and restore) reports a null key; the restored keys follow one by one
				if (key == null)
					return;
				if ("dont_accept_gzip".equals(key)) {
					dont_accept_gzip = sharedPrefs.getBoolean("dont_accept_gzip", false);
				}
				if ("tier2_mode".equals(key)) {
					tier2_mode = sharedPrefs.getBoolean("tier2_mode", false);
				}
				if ("tier2_delay".equals(key)) {
					tier2_delay = sharedPrefs.getInt("tier2_delay", 0);
				}
				if ("autoSilence".equals(key)) {
					autoSilence = sharedPrefs.getBoolean("autoSilence", false);
				}
				if ("autoSilenceSticky".equals(key)) {
					autoSilenceSticky = Byte.parseByte(sharedPrefs.getString("autoSilenceSticky", "0"));
				}
				if ("autoSilenceDuration".equals(key)) {
					autoSilenceDuration = sharedPrefs.getInt("autoSilenceDuration", 0);
				}
				if ("autoSilenceOnOpen".equals(key)) {
					autoSilenceOnOpen = sharedPrefs.getBoolean("autoSilenceOnOpen", false);
				}
				if ("skipAckSubmitProgression".equals(key))
					skipAckSubmitProgression = sharedPrefs.getBoolean("skipAckSubmitProgression", false);
				if ("skipRecheckSubmitProgression".equals(key))
					skipRecheckSubmitProgression = sharedPrefs.getBoolean("skipRecheckSubmitProgression", false);
				if ("skipDowntimeSubmitProgression".equals(key))
					skipDowntimeSubmitProgression = sharedPrefs.getBoolean("skipDowntimeSubmitProgression", false);
				if ("skipCommentSubmitProgression".equals(key))
					skipCommentSubmitProgression = sharedPrefs.getBoolean("skipCommentSubmitProgression", false);
				if ("returnAfterAckSubmission".equals(key))
					returnAfterAckSubmission = sharedPrefs.getBoolean("returnAfterAckSubmission", false);
				if ("returnAfterRecheckSubmission".equals(key))
					returnAfterRecheckSubmission = sharedPrefs.getBoolean("returnAfterRecheckSubmission", false);
				if ("returnAfterDowntimeSubmission".equals(key))
					returnAfterDowntimeSubmission = sharedPrefs.getBoolean("returnAfterDowntimeSubmission", false);
				if ("autoUpdateInSec".equals(key)) {
					// Reschedules the repeating alarm from the new string value; a non-numeric
					// value throws.
					Schedule(Integer.parseInt(sharedPrefs.getString("autoUpdateInSec", "0")));
				}
				if ("enforceServiceLifetime".equals(key)) {
					if (sharedPrefs.getBoolean("enforceServiceLifetime", false)) {
						// Turning it on makes the service foreground; turning it off stops the
						// foreground state and republishes so the status notification comes back.
						startForegroundCompat(NOTIFICATION_ID, startnotif);
					}
					else {
						stopForegroundCompat(NOTIFICATION_ID);
						PublishNotification();
					}
				}
				// contains() also matches keys where filter_ is not at the start, while the reload
				// below needs the prefix.
				if ("notification_hideIcon".equals(key) || (key.contains("filter_"))) {
					PublishNotification();
				}
				if (key.startsWith("filter_")) {
					UpdateFiltersFromPrefs();
				}
				if (key.startsWith("notification_")) {
					UpdateFiltersFromPrefs();
				}
				// Any Server__ change marks the list stale, and the next UpdateAll rebuilds it.
				if (key.startsWith("Server__"))
					instanceListUpToDate = false; // Just in case one was deleted
				if ("notification_priority".equals(key)) {
					// The chosen entry is mapped through the Preferences tables to a
					// NotificationCompat priority.
					notifPrio = ArrayTools.findStringInFirstArrayAndReturnOutValue(
						sharedPrefs.getString("notification_priority",
							Preferences.NOTIFPRIO_ENTRIES[Preferences.NOTIFPRIO_DEFAULTIDX]),
						Preferences.NOTIFPRIO_VALUES, Preferences.NOTIFPRIO_PRIO);
				}
				if ("led_notification_priority".equals(key)) {
					ledNotifPrio = ArrayTools.findStringInFirstArrayAndReturnOutValue(
						sharedPrefs.getString("led_notification_priority",
							Preferences.NOTIFPRIO_ENTRIES[Preferences.NOTIFPRIO_DEFAULTIDX]),
						Preferences.NOTIFPRIO_VALUES, Preferences.NOTIFPRIO_PRIO);
				}
				if ("swipe_action_left".equals(key)) {
					// The label and the action come from the same preference value; the action is
					// narrowed to a byte, then widened back to int.
					swipe_left_text = ArrayTools.findStringInFirstArrayAndReturnOutValue(
					sharedPrefs.getString(key, Preferences.SWIPEACTION_VALUES[Preferences.SWIPEACTION_DEFAULT_LEFT]),
						Preferences.SWIPEACTION_VALUES, Preferences.SWIPEACTION_ENTRIES);
					swipe_left_action = ArrayTools.findStringInFirstArrayAndReturnOutValue(
						sharedPrefs.getString(key, Preferences.SWIPEACTION_VALUES[Preferences.SWIPEACTION_DEFAULT_LEFT]),
						Preferences.SWIPEACTION_VALUES, Preferences.SWIPEACTION_ACTIONS).byteValue();
				}
				if ("swipe_action_right".equals(key)) {
					swipe_right_text = ArrayTools.findStringInFirstArrayAndReturnOutValue(
						sharedPrefs.getString(key, Preferences.SWIPEACTION_VALUES[Preferences.SWIPEACTION_DEFAULT_RIGHT]),
						Preferences.SWIPEACTION_VALUES, Preferences.SWIPEACTION_ENTRIES);
					swipe_right_action = ArrayTools.findStringInFirstArrayAndReturnOutValue(
						sharedPrefs.getString(key, Preferences.SWIPEACTION_VALUES[Preferences.SWIPEACTION_DEFAULT_RIGHT]),
						Preferences.SWIPEACTION_VALUES, Preferences.SWIPEACTION_ACTIONS).byteValue();
				}
				if (key.startsWith("show_refresh_icon")) {
					show_refresh_icon = sharedPrefs.getBoolean(key, true);
				}
			}
		};

		// Running the listener by hand loads these values at start. The filter flags come from
		// UpdateFiltersFromPrefs instead.
		String[] keys = new String[]{"notification_priority", "led_notification_priority",
			"swipe_action_left", "swipe_action_right", "dont_accept_gzip", "tier2_mode",
			"tier2_delay", "autoSilence", "autoSilenceSticky", "autoSilenceDuration",
			"autoSilenceOnOpen", "skipAckSubmitProgression", "skipRecheckSubmitProgression",
			"skipCommentSubmitProgression", "skipDowntimeSubmitProgression",
			"returnAfterAckSubmission", "returnAfterRecheckSubmission",
			"returnAfterDowntimeSubmission", "show_refresh_icon"};
		for (String key : keys)
			listener.onSharedPreferenceChanged(sharedPrefs, key);

		/* Keep the CPU awake while updating */
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but only acquired during an update.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		/* Listen for update requests, connectivity changes and shutdown requests */
		updateServiceReciever = new UpdateServiceReciever();
		IntentFilter filter = new IntentFilter(INTENT_UPDATE);
		ContextCompat.registerReceiver(this, updateServiceReciever, filter,
			ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, updateServiceReciever,
			new IntentFilter(INTENT_BACKGROUND_DATA_SETTING_CHANGED),
			ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, updateServiceReciever,
			new IntentFilter(INTENT_WIFI_STATE_CHANGE), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, updateServiceReciever,
			new IntentFilter("com.usk.app.notifymyandroid.NEW_NOTIFICATION"), ContextCompat.RECEIVER_EXPORTED);
		ContextCompat.registerReceiver(this, updateServiceReciever,
			new IntentFilter(INTENT_SHUTDOWN), ContextCompat.RECEIVER_NOT_EXPORTED);

		/* Register tracker on update options */
		sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
		// Read here for Reschedule; Schedule starts the repeating alarm from the same value.
		autoUpdateInSec = Integer.parseInt(sharedPrefs.getString("autoUpdateInSec", "0"));

		Schedule(Integer.parseInt(sharedPrefs.getString("autoUpdateInSec", "0")));

		/* Launch an initialisation update notification */
		NotificationCompat.Builder runningBuilder = new NotificationCompat.Builder(this);
		// This ongoing start notice is kept static for the worker and for later foreground
		// switches.
		runningBuilder.setSmallIcon(R.drawable.icon_grey_special)
			.setTicker("initialisation")
			.setWhen(System.currentTimeMillis());

		PendingIntent intent = PendingIntent.getActivity
			(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE);

		runningBuilder.setOngoing(true);
		runningBuilder.setContentTitle("aNag service started")
			.setContentText((isBackgroundOk ? "Update will come soon" : "Background data dis. manual update required"))
			.setContentIntent(intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			runningBuilder.setChannelId(aNag.NOTIFICATION_STICKY_CHANNEL_ID);
			runningBuilder.setSilent(true);
		}
		startnotif = runningBuilder.build();
		// From O the service goes foreground whether or not the preference is on.
		if (sharedPrefs.getBoolean("enforceServiceLifetime", false)) {
			startForegroundCompat(NOTIFICATION_ID, startnotif);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// display it anyway
			startForegroundCompat(NOTIFICATION_ID, startnotif);
		}

		if (!isBackgroundOk) {
			lastUpdateMessage =
				"Automatic update canceled due to Background Data policy\nUse manual refresh to update.";
		}

		filters = new PatternFilterHolder(sharedPrefs, false);

		try {
			// A reload failure only shows a toast; filters keeps the object that was just created.
			filters.reload();
		}
		catch (Exception e) {
			Toast.makeText(this, "aNag Update Service failed to load filters.",
				Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reloads the detail flags (filter_detail_*, default false) and the notification flags
	 * (filter_*, mostly default true). It then derives the criterion threshold and the unreachable
	 * skip, and finally makes every instance recount with the new flags.
	 */
	private void UpdateFiltersFromPrefs() {
		// local skips
		skipack = sharedPrefs.getBoolean("filter_detail_ack", false);
		skipsched = sharedPrefs.getBoolean("filter_detail_sched", false);
		skipnotifdisabled = sharedPrefs.getBoolean("filter_detail_notificationdisabled", false);
		skipflapping = sharedPrefs.getBoolean("filter_detail_flapping", false);
		skiphostack = sharedPrefs.getBoolean("filter_detail_hostack", false);
		skiphostsched = sharedPrefs.getBoolean("filter_detail_hostsched", false);
		skiphostnotifdisabled = sharedPrefs.getBoolean("filter_detail_hostnotificationdisabled", false);
		skiphostflapping = sharedPrefs.getBoolean("filter_detail_hostflapping", false);
		// Recompute skip4notif from prefs
		skipack4notif = sharedPrefs.getBoolean("filter_ack", true);
		skipsched4notif = sharedPrefs.getBoolean("filter_sched", true);
		skipnotifdisabled4notif = sharedPrefs.getBoolean("filter_notificationdisabled", true);
		skipflapping4notif = sharedPrefs.getBoolean("filter_flapping", false);
		skiphostack4notif = sharedPrefs.getBoolean("filter_hostack", true);
		skiphostsched4notif = sharedPrefs.getBoolean("filter_hostsched", true);
		skiphostnotifdisabled4notif = sharedPrefs.getBoolean("filter_hostnotificationdisabled", true);
		skiphostflapping4notif = sharedPrefs.getBoolean("filter_hostflapping", false);

		// Extract notification criteria from the prefs
		String criteria = sharedPrefs.getString("notification_criteria", "critical");
		// For example "warning" gives 2 and "always" gives 0.
		natOrderTreshold = stringPolicyToNaturalOrder(criteria);

		// host criteria
		notifHostCrit = sharedPrefs.getString("notification_host_criteria", "down");

		// unreach filtering
		skipunreachable =
			sharedPrefs.getBoolean("filter_detail_unreach", true) && !notifHostCrit
				.equals("unreachable");

		// Before the first update there is no list, and only the static flags change.
		if (instancelist != null)
			for (Instance instance : instancelist)
				instance.updateCounters();
	}

	/**
	 * Cancels the alarm with action INTENT_UPDATE and request code 1, then for a non-zero interval
	 * sets a repeating alarm whose first time is one second in the past, so it fires at once. For
	 * example 300 gives a 300000 ms interval; 0 only cancels.
	 */
	private void Schedule(Integer autoUpdateInSec) {
		Log.d(TAG, String.format("Update scheduled evry %d seconds", autoUpdateInSec));
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getBroadcast(
			this, 1,
			new Intent(INTENT_UPDATE),
			PendingIntent.FLAG_IMMUTABLE));

		if (autoUpdateInSec != 0) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() - 1000,
				autoUpdateInSec * 1000,
				PendingIntent.getBroadcast(
					this, 1,
					new Intent(INTENT_UPDATE),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}

	/**
	 * A request that is not forced is dropped during a quiet period (unless QHisCritical is on),
	 * with background data off, off wifi when wifi-only is set, or with no network when a network
	 * is required. The quiet-period case gives no message. A forced request skips every check.
	 */
	private void startBackgroundUpdate(boolean forced) {
		boolean wifiOnly = sharedPrefs.getBoolean("onlyWifiAutoUpdate", false);
		boolean butNetwork = sharedPrefs.getBoolean("skipUpdateWithoutNetwork", false);
		if (mCM == null)
			mCM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = mCM.getActiveNetworkInfo();
		boolean hasNetwork = netInfo != null;
		// Without an active network the connection counts as not wifi.
		boolean isWifi = hasNetwork ? (netInfo.getType() == ConnectivityManager.TYPE_WIFI) : false;
		boolean QHcount = sharedPrefs.getBoolean("QHisCritical", false);
		if (((inQuietPeriod() && !QHcount) || !mCM.getBackgroundDataSetting() || (wifiOnly && !isWifi) || (butNetwork && !hasNetwork))
			&& !forced) {
			if (wifiOnly && !isWifi)
				sendUpdateNotif(
					"Auto update canceled, wifi connection required\nUse manual refresh or disable Wifi only auto update");
			else if (butNetwork && !hasNetwork)
				sendUpdateNotif(
					"Auto update canceled because no network available, you can still use manual refresh.");
			else if (!mCM.getBackgroundDataSetting())
				sendUpdateNotif(
					"Automatic update canceled due to Background Data policy\nUse manual refresh to update.");
		}
		else {
			backgroundThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the new thread, and UpdateAll guards itself once more with
					// startUpdating.
					if (isUpdating)
						return;
					UpdateAll();
				}
			});
			backgroundThread.setName("UpdateServiceBackgroundThread");
			backgroundThread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Service Stopped.");

		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			}
			catch (RuntimeException e) {
				Log.w(TAG, "wakeLock release problem: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		// Before stopping stop running threads that could be stuck
		if (instancelist != null)
			for (Instance i : instancelist)
				if (i.httpget != null)
					i.httpget.abort();

		sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);

		if (backgroundThread != null)
			backgroundThread.interrupt();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		backgroundThread = null;
		instancelist = null;
		lastUpdateMessage = "Service stopped";

		// From here the static accessors return null, and the worker cannot reach the service.
		instance = null;

		unregisterReceiver(updateServiceReciever);
		unregisterReceiver(receiver);

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startid) {
		// Each start command creates a new SilenceManager and asks for an update;
		// START_STICKY_COMPATIBILITY asks the platform to restart the service if it is killed.
		super.onStartCommand(intent, flags, startid);
		init(intent, startid);
		return START_STICKY_COMPATIBILITY;
	}

	private void init(final Intent intent, final int startid) {
		silencemanager = new SilenceManager(this.getApplicationContext());
		lastUpdateMessage = "Service Started";

		// If someone (Main presumably) request a new update despite a closed
		// connection when onStart() is called run an update anyway
		boolean forced = false;
		// A restart by the platform may deliver a null intent, which leaves forced false.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null)
				forced = extras.getBoolean("forced", false);
		}

		startBackgroundUpdate(forced);
	}

	/**
	 * The no-argument Handler uses the looper of the thread that builds the service, and the
	 * messages below run there.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					synchronized (UpdateService.this) {
						mClients.add(msg.replyTo);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (UpdateService.this) {
						mClients.remove(msg.replyTo);
					}
					break;
				case MSG_ASK4UPDATE:
					// A client-requested update is forced, so the network and quiet-period checks
					// are bypassed.
					if (!isUpdating)
						startBackgroundUpdate(true);
					else
						sendToast("Update already underway.");
					break;
				case MSG_FORCEABORT:
					// What the interrupt stops depends on where the thread is blocked; in the join
					// loop of UpdateAll it ends only the wait on the current instance thread.
					if (backgroundThread != null && backgroundThread.isAlive())
						backgroundThread.interrupt();
					break;
				case MSG_RESENDSTATUS:
					sendUpdateNotif(lastUpdateMessage);
					break;
				default:
					Log.d(TAG, String.format("Unhandled message (type: %d)", msg.what));
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * False at creation and after any Server__ preference change; UpdateAll sets it once the list
	 * is rebuilt.
	 */
	private boolean instanceListUpToDate = false;

	private void sendUpdateNotif(String message) {
		sendUpdateNotif(message, null, false);
	}

	private void sendUpdateNotif(String message, String instancename) {
		sendUpdateNotif(message, instancename, false);
	}

	private void sendUpdateNotif(String message, boolean finished) {
		sendUpdateNotif(message, null, finished);
	}

	/**
	 * Records the text as lastUpdateMessage, then sends MSG_UPDATESTEP with message, instance
	 * (which may be null) and allUpdated. Instance threads call this concurrently, so
	 * lastUpdateMessage keeps whichever call came last, and exceptions are swallowed so reporting
	 * never breaks an update.
	 */
	private void sendUpdateNotif(String message, String instancename, boolean finished) {
		try {
			lastUpdateMessage = message;
			Bundle data = new Bundle();
			data.putString("message", message);
			data.putString("instance", instancename);
			data.putBoolean("allUpdated", finished);
			Message msg = Message.obtain(null, MSG_UPDATESTEP);
			msg.setData(data);
			sendMessage(msg);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Clients get the text in the message key of a MSG_TOAST.
	 */
	private void sendToast(String message) {
		Bundle data = new Bundle();
		data.putString("message", message);
		Message msg = Message.obtain(null, MSG_TOAST);
		msg.setData(data);
		sendMessage(msg);
	}

	/**
	 * Synchronized on the service, like client registration, so the list does not change during a
	 * send. Any error other than RemoteException is ignored and the client is kept.
	 */
	private synchronized void sendMessage(Message msg) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(msg);
			}
			catch (RemoteException e) {
				mClients.remove(i);
			}// The client is dead. Remove it from the list;we are going
		 // through the list from back to front so this is safe to do
		 // inside the loop.
			catch (Exception ignored) {
			}
		}
	}

	/**
	 * Lock-free read; it can be stale by the time the caller acts on it.
	 */
	public static boolean isUpdating() {
		return isUpdating;
	}

	/**
	 * static synchronized locks UpdateService.class, so check and set happen as one step even
	 * across service objects.
	 */
	private static synchronized boolean startUpdating() {
		if (isUpdating)
			return false;
		isUpdating = true;
		return true;
	}

	/**
	 * A shallow copy: callers can iterate it while the list is replaced, but the Instance objects
	 * are shared and may be mid-update.
	 */
	public static ArrayList<Instance> getInstances() {
		if (instance != null && instance.instancelist != null) {
			return (ArrayList<Instance>) instance.instancelist.clone();
		}
		else {
			return null;
		}
	}

	/**
	 * True once any update has finished in this process, since updateDate is never reset here.
	 */
	public static boolean hasUpdated() {
		return updateDate != null;
	}

	/**
	 * Returns the first instance with that name from the live list; a null name matches nothing
	 * and returns null.
	 */
	public static Instance getInstanceByName(String s) {
		if (instance != null && instance.instancelist != null) {
			for (Instance i : instance.instancelist) {
				if (i.instancename.equals(s))
					return i;
			}
		}
		return null;
	}

	/**
	 * A day marked off is quiet all day. Otherwise times are compared as HHMM numbers with
	 * inclusive ends: at 22:30 (2230) with start 22:00 and end 07:00 the window wraps midnight and
	 * it is quiet, and equal start and end means no quiet hours.
	 */
	private boolean inQuietPeriod() {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);
		boolean isDayOff = false;
		switch (day) {
			case Calendar.SUNDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Sunday", false);
				break;
			case Calendar.MONDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Monday", false);
				break;
			case Calendar.TUESDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Tuesday", false);
				break;
			case Calendar.WEDNESDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Wednesday", false);
				break;
			case Calendar.THURSDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Thursday", false);
				break;
			case Calendar.FRIDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Friday", false);
				break;
			case Calendar.SATURDAY:
				isDayOff = sharedPrefs.getBoolean("quietday_Saturday", false);
				break;
		}
		if (isDayOff) return true;

		if (sharedPrefs.getBoolean("quiethours_enabled", false)) {
			Date d = new Date();
			// Local time, encoded so that 7:05 becomes 705.
			int hm = d.getMinutes() + d.getHours() * 100;
			int start;
			int end;
			if (!sharedPrefs.getBoolean("quiethours_perdaymode", false)) {
				start = Integer
					.parseInt(sharedPrefs.getString("quiethours_start", "00:00")
						.replace(":", ""));
				end = Integer
					.parseInt(sharedPrefs.getString("quiethours_end", "08:00")
						.replace(":", ""));
			}
			else {
				String dayofweek = DaysOfTheWeek.constToString(day);
				// In per-day mode the defaults come from the Preferences arrays at the day's
				// index; a day name missing from defaultQHKeys gives -1, which would throw.
				int index = ArrayUtils.indexOf(Preferences.defaultQHKeys, dayofweek);
				start = Integer
					.parseInt(
						sharedPrefs.getString(
							"quiethours_" + dayofweek + "_start",
							Preferences.defaultQHstarts[index]
						)
							.replace(":", "")
					);
				end = Integer
					.parseInt(
						sharedPrefs.getString(
							"quiethours_" + dayofweek + "_end", Preferences.defaultQHends[index]
						)
							.replace(":", "")
					);

			}
			if (start != end) {
				if (start < end) {
					if (hm >= start && hm <= end)
						return true;

				}
				else if (hm >= start || hm <= end)
					return true;
			}

		}

		return false;
	}

	/**
	 * The reflection handles are filled in onCreate; on Q and later startForegroundCompat calls
	 * startForeground directly instead.
	 */
	private NotificationManager mNM;
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays are reused across calls instead of being allocated each time.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Static so the worker's getForegroundInfo can reuse the start notice built in onCreate.
	 */
	private static Notification startnotif;

	private static final Class<?>[] mSetForegroundSignature = new Class[]{boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[]{int.class,
		Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[]{boolean.class};

	/**
	 * Invocation failures are logged and ignored, so the caller carries on as if the call had
	 * succeeded.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		}
		catch (InvocationTargetException e) {
			// Should not happen.
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
		catch (IllegalAccessException e) {
			// Should not happen.
			Log.w("ApiDemos", "Unable to invoke method", e);
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// From Q the typed overload is used: systemExempted from UpsideDownCake, dataSync before
		// it. Older platforms use the reflective startForeground, or setForeground followed by a
		// plain notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
			else
				startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		}
		else if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}
		else {
			// Fall back on the old API.
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
			try {
				mNM.notify(id, notification);
			}
			catch (Exception e) {
				Toast.makeText(UpdateService.this,
					"aNag unable to notify:\n" + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
		// Calls stopForeground(true), which also removes the notification; the
		// cancel-then-setForeground path runs only when that method is missing.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			}
			catch (InvocationTargetException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			catch (IllegalAccessException e) {
				// Should not happen.
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}
		else {
			// Fall back on the old API. Note to cancel BEFORE changing the
			// foreground state, since we could be killed at that point.
			mNM.cancel(id);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * Scans the running services by class name; on newer platforms getRunningServices reports only
	 * the caller's own services, which still covers this class.
	 */
	public static boolean isUpdateServiceRunning(Context context) {
		String className = UpdateService.class.getName();
		ActivityManager manager =
			(ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
			manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * stop() does not fire the completion callback, so a saved alarm volume stays pending until a
	 * later forced sound completes or fails.
	 */
	public static void stopSound() {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
	}

	/**
	 * Creates the manager on demand while the service exists; with no service it returns whatever
	 * was created before, or null.
	 */
	public static SilenceManager getSilenceManager() {
		if (instance != null && silencemanager == null)
			silencemanager = new SilenceManager(instance.getApplicationContext());
		return silencemanager;
	}

	/**
	 * Dispatches on the action string; it calls back through the static instance field, which is
	 * this service while it is running.
	 */
	public class UpdateServiceReciever extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ((intent.getAction().equals(INTENT_UPDATE))) {
				Bundle extras = intent.getExtras();
				if (extras != null)
					instance.startBackgroundUpdate(extras.getBoolean("forced", false));
				else
					instance.startBackgroundUpdate(false);
			}
			else if ("com.usk.app.notifymyandroid.NEW_NOTIFICATION".equals(intent.getAction())) {
				// Only an "anag" scheme URL whose query has updateonreceive=true triggers an
				// update, and it is not forced.
				String url = intent.getStringExtra("url");
				Uri uri = url != null ? Uri.parse(url) : null;
				if (uri != null && uri.getScheme() != null && uri.getScheme().toLowerCase().equals("anag")) {
					if ("true".equals(uri.getQueryParameter("updateonreceive")))
						instance.startBackgroundUpdate(false);
				}
			}
			else if (intent.getAction().equals(INTENT_BACKGROUND_DATA_SETTING_CHANGED)) {
				// Turning background data on restores the configured interval; turning it off
				// cancels the alarm through Schedule(0).
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm.getBackgroundDataSetting())
					Schedule(Integer.parseInt(sharedPrefs.getString("autoUpdateInSec", "0")));
				else
					Schedule(0);
			}
			else if (intent.getAction().equals(INTENT_WIFI_STATE_CHANGE)) {
				// With wifi-only on, a wifi connection triggers an update when none has run yet or
				// the last one is older than the interval. With 600 s and a last update 15 min
				// ago, 900000 > 600000 ms, so it runs.
				if (sharedPrefs.getBoolean("onlyWifiAutoUpdate", false)) {
					NetworkInfo netInfo =
						(NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (null != netInfo &&
						netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
						netInfo.isConnected() &&
						(updateDate == null || (new Date()).getTime() - updateDate.getTime() > Integer.parseInt(sharedPrefs.getString("autoUpdateInSec", "0")) * 1000)) {
						instance.startBackgroundUpdate(false);
					}
				}
			}
			else if (intent.getAction().equals(INTENT_SHUTDOWN)) {
				Log.d(TAG, "Shutdown upon request (via Intent)");
				// wasKilled is written synchronously so the next onCreate stops itself right away.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("wasKilled", true);
				editor.commit();
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				// The update alarms are created with request code 1.
				alarmManager.cancel(PendingIntent.getBroadcast(context, 1,
					new Intent(UpdateService.INTENT_UPDATE),
					PendingIntent.FLAG_IMMUTABLE));
				stopSelf();
			}
		}
	}
}
