/*
 * Provider for the 3x1 home-screen widget, with the same flow as the 2x1 one except for the layout
 * it inflates: each id gets a RemoteViews built from UpdateService's static fields and two
 * broadcasts back to this class for opening the app and refreshing.
 */
package info.jaltedex.damien.android.aNag;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import info.jaltedex.damien.android.aNag.services.UpdateService;

public class Widget3x1Provider extends WidgetBase {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_3x1);

			if (!"".equals(UpdateService.serviceLine1)) {
				remoteViews.setTextViewText(R.id.rightIcon,
						Html.fromHtml(aNag.ISODateFormat.format(UpdateService.updateDate)));

				// Four HTML lines in order: instance, host, first service line, then the second
				// service line; Html.fromHtml turns each <br/> into a line break.
				remoteViews.setTextViewText(R.id.bellowIcon, Html
						.fromHtml(String.format("%s<br/>%s<br/>%s<br/>\t%s", UpdateService.instanceLine,
								UpdateService.hostLine, UpdateService.serviceLine1, UpdateService.serviceLine2)));

				remoteViews.setImageViewResource(R.id.imageView1, UpdateService.icondId);
			}

			// clicking on the widget
			Intent startAppIntent = new Intent(context, getClass());
			startAppIntent.setAction(ACTION_START_APP);
			PendingIntent startAppPendingIntent = PendingIntent.getBroadcast(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.widgetll, startAppPendingIntent);

			// clicking on the refresh button
			Intent refreshIntent = new Intent(context, getClass());
			refreshIntent.setAction(ACTION_REFRESH);
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.refreshbtn, refreshPendingIntent);

			// Pushes the full view set; updateAppWidget replaces the widget's previous views, so
			// the click actions must be set again on every update.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

}
