/*
 * Supplies the rows of the widget's message list. The platform asks onGetViewFactory for a factory
 * per widget instance. Each factory holds a cursor from MessageDatabase that onDataSetChanged
 * reopens, that getViewAt turns into one colored RemoteViews row per message through
 * MessageListAdapter, and that onDestroy closes. Reloading, row building and closing run under one
 * static lock, so factories for different widgets never reload and read at the same time. Each row
 * carries its message id as a fill-in for the click template that PushoverWidgetProvider sets on
 * the list.
 */
package net.talrorex.pushover.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import base.AppLog;
import base.MessageListAdapter;

import core.Account;
import core.AppSettings;
import core.AppUtils;
import core.MessageDatabase;

import java.util.HashMap;

import net.talrorex.pushover.R;

import p.a_2;

public class PushoverWidgetService extends RemoteViewsService {
    // multiple instances of PushoverWidgetService have to coordinate their accesses to the
    // database backing the app widget, so the coordination has to happen in a `static` field.
    private static final Object lock = new Object();

    /**
     * Package-visible, so other classes in this package can synchronize on the same object.
     */
    static Object getLock() {
        return lock;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context rather than this service instance.
        return new PushoverRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    private static class PushoverRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final AppWidgetManager appWidgetManager;
        private final int appWidgetId;
        /**
         * Null until the first onDataSetChanged and again after onDestroy; it is only replaced
         * while the shared lock is held.
         */
        private Cursor cursor;

        public PushoverRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            // Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            this.appWidgetManager = AppWidgetManager.getInstance(this.context);
        }

        @Override
        public int getCount() {
            // don't show anything while there is no account registered
            if (this.cursor == null || Account.count(this.context) == 0) {
                return 0;
            }
            // Account.count is checked on every call, so removing the last account empties the
            // list at the next count even though the cursor is still open.
            return this.cursor.getCount();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // The host shows this layout while getViewAt for a row has not yet returned.
            return new RemoteViews(this.context.getPackageName(), R.layout.appwidget_loading);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            boolean error = false;
            HashMap<String, Object> msg;
            // The lock is held across both the read and the building of the row, so a concurrent
            // reload cannot close the cursor between them.
            synchronized (PushoverWidgetService.getLock()) {
                try {
                    msg = MessageListAdapter.getMessageAt(this.cursor, position);
                } catch (Exception e) {
                    AppLog.d("Pushover/PushoverWidgetService", "error fetching message " + position
                            + ": " + e);

                    // force a data set change to reload the cursor
                    this.onDataSetChanged();
                    // Marks the row as a placeholder; the reload above took the lock this thread
                    // already held, which Java's reentrant monitors allow without blocking.
                    error = true;
                    msg = null;
                }

                RemoteViews views = new RemoteViews(this.context.getPackageName(),
                        R.layout.appwidget_item);

                // fill content
                if (error) {
                    // The placeholder gets dashes, the default icon and no fill-in intent, so
                    // tapping it opens nothing.
                    views.setTextViewText(R.id.appwidget_item_title, "-");
                    views.setTextViewText(R.id.appwidget_item_text, "-");
                    views.setImageViewResource(R.id.appwidget_item_icon, R.drawable.ic_pushover);
                } else {
                    views.setTextViewText(R.id.appwidget_item_title, (String) msg.get("title"));

                    // HTML messages
                    if (msg.get("is_html") != null && (int) msg.get("is_html") > 0) {
                        views.setTextViewText(R.id.appwidget_item_text,
                                MessageListAdapter.renderHtml((String) msg.get("message")));
                    } else {
                        views.setTextViewText(R.id.appwidget_item_text, (String) msg.get("message"));
                    }

                    // The date must be stored as a Long for this cast.
                    views.setTextViewText(R.id.appwidget_item_date,
                            AppUtils.formatDate((Long) msg.get("date"),
                                    AppSettings.getDateFormat(this.context), true, this.context));

                    // set icon
                    BitmapDrawable icon = (BitmapDrawable) msg.get("icon");
                    if (icon != null && !icon.equals("")) {
                        views.setImageViewBitmap(R.id.appwidget_item_icon, icon.getBitmap());
                    } else {
                        views.setImageViewResource(R.id.appwidget_item_icon, R.drawable.ic_pushover);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // This "id" extra is merged into the mutable template that
                    // PushoverWidgetProvider set on the list, so a tap opens MessageViewActivity
                    // for this message.
                    intent.putExtra("id", (Long) msg.get("id"));
                    views.setOnClickFillInIntent(R.id.appwidget_item_layout, intent);
                }

                // Dark and black themes share the light text colors and differ only in the default
                // row background below.
                if (AppSettings.isDarkTheme(this.context) || AppSettings.isBlackTheme(this.context)) {
                    //light text for dark themes
                    views.setInt(R.id.appwidget_item_title,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_title_light));
                    views.setInt(R.id.appwidget_item_date,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_date_light));
                    views.setInt(R.id.appwidget_item_text,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_text_light));

                    // set message background color
                    if (!error && (int) msg.get("priority") >= 2) {
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background_prio_2));
                    } else if (!error && (int) msg.get("priority") == 1) {
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background_prio_1));
                    } else if (AppSettings.isBlackTheme(this.context)) {
                        //Set background color to black for black themes
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.colorPrimaryDarkBlack));
                    } else {
                        //Set background to light color
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background_light));
                    }
                } else {
                    //Dark text for light themes
                    views.setInt(R.id.appwidget_item_title,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_title));
                    views.setInt(R.id.appwidget_item_date,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_date));
                    views.setInt(R.id.appwidget_item_text,
                            "setTextColor",
                            a_2.c(this.context, R.color.item_text));

                    // set message background color
                    if (!error && (int) msg.get("priority") >= 2) {
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background_prio_2_dark));
                    } else if (!error && (int) msg.get("priority") == 1) {
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background_prio_1_dark));
                    } else {
                        //Set background to white
                        views.setInt(R.id.appwidget_item_layout,
                                "setBackgroundColor",
                                a_2.c(this.context, R.color.widget_background));
                    }
                }

                // Returning from inside the synchronized block releases the lock.
                return views;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the appwidget_item layout; the loading layout is not counted here.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Nothing is loaded here; the cursor is first opened by onDataSetChanged, which the host
         * calls after creating the factory.
         */
        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            synchronized (PushoverWidgetService.getLock()) {
                // all views get obsoleted
                if (this.cursor != null) {
                    this.cursor.close();
                    this.cursor = null;
                }

                // The new cursor is assigned while the lock is still held, so getViewAt never
                // reads the closed one.
                this.cursor = new MessageDatabase(this.context).getMessages(0);
            }
        }

        @Override
        public void onDestroy() {
            synchronized (PushoverWidgetService.getLock()) {
                // The isClosed test avoids closing twice, and nulling the field makes getCount
                // report 0 afterwards.
                if (this.cursor != null && !this.cursor.isClosed()) {
                    this.cursor.close();
                    this.cursor = null;
                }
            }
        }
    }
}
