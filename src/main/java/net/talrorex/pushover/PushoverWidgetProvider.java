/*
 * Home-screen widget provider that fills a message list through PushoverWidgetService and wires
 * taps on the header, the mark-read button and the list rows. onUpdate and onReceive return early
 * unless Superutil.okToRunWidget allows them to run. A NEW_MESSAGE broadcast only tells each
 * widget instance that its list data changed. The mark-read action starts NotificationSyncService,
 * and any other action goes to the base class, which routes update broadcasts to onUpdate.
 */
package net.talrorex.pushover;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class PushoverWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "Pushover/PushoverWidget";
    public static final String ACTION_MARK_READ = "net.talrorex.pushover.ACTION_MARK_READ";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {

		/* Don't do anything unless widget is OK to run. */
		if (!Superutil.okToRunWidget()) {
			return;
		}

        super.onUpdate(context, appWidgetManager, appWidgetIds); 

        // Each id gets its own RemoteViews so that its adapter and header intents carry that id.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(context, appWidgetIds[i]);
        }
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		/* Don't do anything unless widget is OK to run. */
		if (!Superutil.okToRunWidget()) {
			return;
		}

		if (action.equals("net.talrorex.pushover.NEW_MESSAGE")) {

			/* Tell every widget instance that its message list changed. */
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
				new ComponentName(context, PushoverWidgetProvider.class));
			
			for (int id : appWidgetIds) {
				// Only the collection is refreshed: the adapter's factory reloads its data, and
				// the rest of the layout is left as it is.
				appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_message_list);
			}
		} else if (action.equals(ACTION_MARK_READ)) {
			Intent i = new Intent(context, NotificationSyncService.class);
			i.setAction("net.talrorex.pushover.DELETE_NOTIFICATIONS");
			i.putExtra("id", "all");
			context.startService(i);
		} else {
			super.onReceive(context, intent);
		}
	}
	
    private static void updateWidget(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.widget);

        Intent svcIntent = new Intent(context, PushoverWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI form into its data makes the intents for different widget
        // ids compare as unequal, since intent comparison ignores extras. Without this, all
        // widgets would share one adapter.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(appWidgetId, R.id.widget_message_list, svcIntent);
		
		Intent activityIntent = new Intent(context, MessageHistoryActivity.class);
		// The widget id goes into the data URI for the same reason. With request code 0 and
		// FLAG_UPDATE_CURRENT, equal intents would share one PendingIntent and one widget's id.
		Uri data = Uri.withAppendedPath(Uri.parse("data://widget/id/"), String.valueOf(appWidgetId));
		activityIntent.setData(data);
		PendingIntent history_intent = PendingIntent.getActivity(context, 0,
            activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_header, history_intent);

		/* Set up the "mark all read" button click handler. */
		Intent markAllReadIntent = new Intent(context, PushoverWidgetProvider.class);
		markAllReadIntent.setAction(ACTION_MARK_READ);
		// This intent is the same for every widget, so all instances share one broadcast
		// PendingIntent.
		PendingIntent pendingMarkAllReadIntent = PendingIntent.getBroadcast(
			context, 0, markAllReadIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_mark_read_button, pendingMarkAllReadIntent);

		Intent intent = new Intent(context, MessageViewActivity.class);
        // NEW_TASK allows the start from a widget, which is outside any activity. SINGLE_TOP
        // reuses the view activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Rows of the list fill in their own extras against this template, which every widget
        // instance shares.
        views.setPendingIntentTemplate(R.id.widget_message_list, pending);
		
        // Replaces this widget's entire view set with the one built above.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
            views);
    }
}
