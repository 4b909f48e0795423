/*
 * Draws the home-screen widget and reacts to its buttons. updateWidget fills the RemoteViews for
 * one instance: a header color from the theme, a bell whose click broadcast turns do-not-disturb
 * on or off, the caption, a list fed by PushoverWidgetService, and click targets for history,
 * mark-as-read and list rows. The buttons send broadcasts back to this provider. onReceive acts on
 * the action, then redraws every instance and tells each list that its data changed. While
 * do-not-disturb runs, each redraw also hands over PushoverWidgetDNDCanceler work under one fixed
 * name.
 */
package net.talrorex.pushover.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import d0.L_2;
import d0.d_2;
import d0.h_2;
import d0.u_2;
import d0.w_2;

import core.AppSettings;
import core.AppUtils;

import java.util.concurrent.TimeUnit;

import net.talrorex.pushover.R;
import net.talrorex.pushover.ui.MessageHistoryActivity;
import net.talrorex.pushover.ui.MessageViewActivity;

import p.a_2;

public class PushoverWidgetProvider extends AppWidgetProvider {
    private static void updateWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        // set background color
        if (AppSettings.isBlackTheme(context)) {
            // black themes
            views.setInt(R.id.appwidget_header, "setBackgroundColor",
                    a_2.c(context, R.color.colorPrimaryDarkBlack));
        } else if (AppSettings.isDarkTheme(context)) {
            // dark theme
            views.setInt(R.id.appwidget_header, "setBackgroundColor",
                    a_2.c(context, R.color.colorPrimaryDarkGrey));
        } else {
            // light theme
            views.setInt(R.id.appwidget_header, "setBackgroundColor",
                    a_2.c(context, R.color.colorPrimary));
        }

        // quiet hours / DND
        long until = AppUtils.getDoNotDisturbUntil(context);
        // The end time is in seconds and is compared with the clock in seconds; an unset value
        // (zero or negative) or a past one gives 0. Example: until 10600 with the clock at 10000
        // leaves 600 seconds.
        long dndRemaining = (until <= 0 || System.currentTimeMillis() / 1000 > until)
                ? 0 : until - System.currentTimeMillis() / 1000;
        if (dndRemaining > 0) {
            views.setImageViewBitmap(R.id.appwidget_dnd_icon,
                    ((BitmapDrawable) a_2.e(context, R.drawable.ic_bell_active))
                            .getBitmap());
            Intent intent = new Intent(context, PushoverWidgetProvider.class);
            intent.setAction("net.talrorex.pushover.ACTION_DND_DEACTIVATE");
            // All three broadcasts use request code 0, but their actions differ, so each gets its
            // own PendingIntent; these carry no widget id, so every instance shares them.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_dnd, pending);
            // The request is built for PushoverWidgetDNDCanceler with dndRemaining + 1 in
            // TimeUnit.SECONDS and u_2.CONNECTED; with 600 seconds left, 601 is passed.
            w_2 work = new w_2.a_2(PushoverWidgetDNDCanceler.class)
                    .j((int) (dndRemaining + 1), TimeUnit.SECONDS)
                    .h(new d_2.a_2().b(u_2.CONNECTED).a())
                    .a();
            // The name is fixed, so the redraw of each widget instance passes its request under
            // the same "dnd_canceler" name, with h_2.REPLACE.
            L_2.e(context).c("dnd_canceler", h_2.REPLACE, work);
        } else {
            // With no time left, the inactive bell is shown and a click sends the activate action,
            // which onReceive handles with the duration taken from the settings.
            views.setImageViewBitmap(R.id.appwidget_dnd_icon,
                    ((BitmapDrawable) a_2.e(context, R.drawable.ic_bell_inactive))
                            .getBitmap());
            Intent intent = new Intent(context, PushoverWidgetProvider.class);
            intent.setAction("net.talrorex.pushover.ACTION_DND_ACTIVATE");
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_dnd, pending);
        }

        views.setTextViewText(R.id.appwidget_caption, AppSettings.getWidgetCaption(context));

        // set up the RemoteViewsFactory that drives the ListView contents
        // data URI needs to be unique for each app widget ID
        // (see documentation for RemoteViews.setRemoteAdapter(int, Intent))
        Intent listServiceIntent = new Intent(context, PushoverWidgetService.class);
        listServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        listServiceIntent.setData(Uri.parse(listServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(widgetId, R.id.appwidget_list, listServiceIntent);

        // buttons in the header
        Intent historyIntent = new Intent(context, MessageHistoryActivity.class);
        historyIntent.setData(Uri.withAppendedPath(Uri.parse("data://widget/id/"), String.valueOf(widgetId)));
        PendingIntent historyPendingIntent = PendingIntent.getActivity(context, 0,
                historyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_status, historyPendingIntent);

        // Intent for clicking the mark-as-read button
        Intent markReadIntent = new Intent(context, PushoverWidgetProvider.class);
        markReadIntent.setAction("net.talrorex.pushover.ACTION_MARK_READ");
        PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(context, 0,
                markReadIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.appwidget_mark_read, markReadPendingIntent);

        // Intent for clicking an entry in the ListView
        Intent viewIntent = new Intent(context, MessageViewActivity.class);
        // NEW_TASK is required because the start comes from outside any activity; SINGLE_TOP
        // reuses a MessageViewActivity already on top instead of stacking another.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The template must be mutable so that each list row's fill-in intent can add its "id"
        // extra. FLAG_UPDATE_CURRENT keeps the one template that every widget instance holds valid.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0,
                viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.appwidget_list, viewPendingIntent);

        // Replaces this instance's whole layout, so every view and click target must be set above
        // on each call.
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts to onUpdate and the other
        // callbacks, so those run before the custom actions are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action != null && action.equals("net.talrorex.pushover.ACTION_MARK_READ")) {
            AppUtils.markAllRead(context, true, true);
        } else if (action != null && action.equals("net.talrorex.pushover.ACTION_DND_ACTIVATE")) {
            AppUtils.activateDoNotDisturb(context, AppSettings.getDoNotDisturbDuration(context));
        } else if (action != null && action.equals("net.talrorex.pushover.ACTION_DND_DEACTIVATE")) {
            AppUtils.deactivateDoNotDisturb(context);
        }

        // This runs for every broadcast, standard ones included, so an update broadcast redraws
        // its widgets once in onUpdate and again here.
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        int[] ids = wm.getAppWidgetIds(new ComponentName(context, PushoverWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, id);
            // Makes each list's factory run onDataSetChanged, which reopens its cursor, before the
            // rows are drawn again.
            wm.notifyAppWidgetViewDataChanged(id, R.id.appwidget_list);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // call updateWidget() for every widget instance
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId);
        }
    }
}
