/*
 * Provider for the 2x1 home-screen widget: each update builds one RemoteViews per widget id from
 * UpdateService's static status fields. It also attaches two broadcast click actions aimed back at
 * this class, which WidgetBase.onReceive turns into opening the app or requesting a refresh.
 */
package info.jaltedex.damien.android.aNag;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import info.jaltedex.damien.android.aNag.services.UpdateService;

public class Widget2x1Provider extends WidgetBase {

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1);

			// An empty serviceLine1 means no status yet, so the layout keeps its default text and
			// image; the click handlers below are still attached either way.
			if (!"".equals(UpdateService.serviceLine1)) {
				remoteViews.setTextViewText(R.id.rightIcon,
						Html.fromHtml(aNag.ISODateFormat.format(UpdateService.updateDate)));

				remoteViews.setTextViewText(R.id.bellowIcon, Html
						.fromHtml(String.format("%s<br/>%s<br/>%s<br/>\t%s", UpdateService.instanceLine,
								UpdateService.hostLine, UpdateService.serviceLine1, UpdateService.serviceLine2)));

				remoteViews.setImageViewResource(R.id.imageView1, UpdateService.icondId);
			}

			// clicking on the widget
			Intent startAppIntent = new Intent(context, getClass());
			startAppIntent.setAction(ACTION_START_APP);
			// Both PendingIntents use request code 0 yet stay distinct, because their actions
			// differ.
			PendingIntent startAppPendingIntent = PendingIntent.getBroadcast(context, 0, startAppIntent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.widgetll, startAppPendingIntent);

			// clicking on the refresh button
			Intent refreshIntent = new Intent(context, getClass());
			refreshIntent.setAction(ACTION_REFRESH);
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent,
					PendingIntent.FLAG_IMMUTABLE);
			remoteViews.setOnClickPendingIntent(R.id.refreshbtn, refreshPendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

}
