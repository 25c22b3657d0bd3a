/*
 * Handles broadcasts that stop the alert sound, react to a dismissed notification, or may start
 * the update service. STOP_SOUND only stops the sound. NOTIF_DISMISSED first auto-silences
 * triggered hosts and services when led_notification_dismiss_silence allows it (default true),
 * then stops the sound. Every other action, including an accepted NMA_NEW_NOTIF broadcast, may
 * start the update service.
 */
package info.jaltedex.damien.android.aNag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import info.jaltedex.damien.android.aNag.services.UpdateService;

public class aNagBroadcastReceiver extends BroadcastReceiver {
	public final static String NMA_NEW_NOTIF = "com.usk.app.notifymyandroid.NEW_NOTIFICATION";
	public static final String TAG = aNagBroadcastReceiver.class.getName();

    public final static String NOTIF_DISMISSED = "info.jaltedex.damien.android.aNag.NOTIF_DISMISSED";
	public final static String STOP_SOUND = "info.jaltedex.damien.android.aNag.STOP_SOUND";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("main_prefs",
                Context.MODE_MULTI_PROCESS);

		// An NMA_NEW_NOTIF broadcast goes on only if its url has the scheme "anag", in any letter
		// case, and updateonreceive=true; it then reaches the last branch below.
		if (NMA_NEW_NOTIF.equals(intent.getAction())) {
			String nmaUrl = intent.getStringExtra("url");
			// A missing url extra gives no Uri, and the broadcast is ignored.
			Uri nmaUri = nmaUrl != null ? Uri.parse(nmaUrl) : null;
			if (nmaUri == null || nmaUri.getScheme() == null
					|| !nmaUri.getScheme().toLowerCase().equals("anag")
					|| !("true".equals(nmaUri.getQueryParameter("updateonreceive")))) {
				return;
			}
		}

		if (STOP_SOUND.equals(intent.getAction())) {
            UpdateService.stopSound();
        } else if (NOTIF_DISMISSED.equals(intent.getAction())) {
            Log.d(TAG, "Dismiss push: " + NOTIF_DISMISSED);
            if (aNag.DEBUG) {
                Log.d(TAG, intent.getAction());
            }

            if (prefs.getBoolean("led_notification_dismiss_silence", true)) {
                aNag.app.autoSilence();
            }

            UpdateService.stopSound();
         } else {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Nothing starts when the interval is "0" or unset, the service is already running,
            // wasKilled is set, or background data is off; for example, "300" with all other
            // checks clear starts the service.
            if (prefs.getString("autoUpdateInSec", "0").equals("0") // not set to update periodically
                    || UpdateService.isUpdateServiceRunning(context)
                    // was killed by the user
                    || prefs.getBoolean("wasKilled", false)
                    || !connMgr.getBackgroundDataSetting()) {
                return;
            }

            aNag.startUpdateService(context);
        }
	}

}
