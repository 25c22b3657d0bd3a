/*
 * Builds the 1x1 home-screen widget: for each widget id it fills the widget_1x1 layout, shows
 * UpdateService's current icon once a status line exists, and makes a tap open Main.
 */
package info.jaltedex.damien.android.aNag;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.services.UpdateService;

public class Widget1x1Provider extends WidgetBase {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			// Each id gets a fresh RemoteViews, so before any status line the icon is the layout's
			// default.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_1x1);
			// Show the current status icon once the service has produced a status line
			if (!"".equals(UpdateService.serviceLine1)) {
				remoteViews.setImageViewResource(R.id.imageView1,
						UpdateService.icondId);
			}

			// Launch main activity on click
			Intent main = new Intent(context, Main.class);
			// Request code 0 with an identical Intent yields one shared PendingIntent for every
			// widget.
			PendingIntent pendingMain = PendingIntent.getActivity(context, 0,
					main, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.widgetll, pendingMain);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
}
