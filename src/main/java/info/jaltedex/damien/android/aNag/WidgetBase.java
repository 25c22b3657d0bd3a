/*
 * Common receiver for the widget providers: it intercepts the two custom actions their buttons
 * send, either launching the main activity or forcing a status update. Any other broadcast goes to
 * AppWidgetProvider's normal dispatch, which calls onUpdate.
 */
package info.jaltedex.damien.android.aNag;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.services.UpdateService;

public class WidgetBase extends AppWidgetProvider {
	public static String ACTION_REFRESH = "info.jaltedex.damien.android.aNag.widget.REFRESH";
	public static String ACTION_START_APP = "info.jaltedex.damien.android.aNag.widget.START_APP";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(ACTION_START_APP)) {
			Intent i = new Intent(context, Main.class);
			// Needed because the activity is started from a broadcast context rather than from an
			// activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (intent.getAction().equals(ACTION_REFRESH)) {
			if (!UpdateService.isUpdateServiceRunning(context)) {
				SharedPreferences prefs = context.getSharedPreferences("main_prefs",
						Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("wasKilled");
				// commit writes synchronously, so the removed flag is stored before the service
				// starts.
				editor.commit();

				Intent updateIntent = new Intent(context, UpdateService.class);
				updateIntent.putExtra("forced", true);
				ContextCompat.startForegroundService(context, updateIntent);
			} else {
				// When the service is already running, a second start is avoided and the service
				// is asked to update through this broadcast.
				Intent updateIntent = new Intent("info.jaltedex.damien.android.aNag.UPDATE_REQUEST");
				updateIntent.putExtra("forced", true);
				context.sendBroadcast(updateIntent);
			}
		} else {
			super.onReceive(context, intent);
		}
	}
}
