/*
 * Provider for the 4x1 home-screen widget: it fills each widget from UpdateService's static status
 * fields and wires the same open-app and refresh broadcasts as the narrower widgets, but packs the
 * text into fewer lines.
 */
package info.jaltedex.damien.android.aNag;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import info.jaltedex.damien.android.aNag.services.UpdateService;

public class Widget4x1Provider extends WidgetBase {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);

			if (!"".equals(UpdateService.serviceLine1)) {
				// The wider layout puts the update time and the instance name together on the
				// right, as two lines.
				remoteViews.setTextViewText(R.id.rightIcon, Html.fromHtml(
						String.format("%s<br/>%s", aNag.ISODateFormat.format(UpdateService.updateDate), UpdateService.instanceLine)));

				// Host on the first line, then both service lines joined by a slash, e.g. "web01"
				// then "HTTP / OK".
				remoteViews.setTextViewText(R.id.bellowIcon, Html
						.fromHtml(String.format("%s<br/>%s / %s", UpdateService.hostLine, UpdateService.serviceLine1, UpdateService.serviceLine2)));

				remoteViews.setImageViewResource(R.id.imageView1, UpdateService.icondId);
			}

			// clicking on the widget
			Intent startAppIntent = new Intent(context, getClass());
			startAppIntent.setAction(ACTION_START_APP);
			// The broadcast targets this provider's own class, so the tap arrives in
			// WidgetBase.onReceive.
			PendingIntent startAppPendingIntent = PendingIntent.getBroadcast(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.widgetll, startAppPendingIntent);

			// clicking on the refresh button
			Intent refreshIntent = new Intent(context, getClass());
			refreshIntent.setAction(ACTION_REFRESH);
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.refreshbtn, refreshPendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

}
