/*
 * Supplies the rows of a home-screen collection widget from stored messages. The service gives
 * each request a factory bound to the widget id carried in the intent. On each data-set change the
 * factory closes its old database cursor and opens a new one, then builds one row per cursor
 * position when asked. Each row shows the message's title, body, formatted time, a tint set by
 * priority and an icon, plus a click fill-in intent carrying the message id. One static lock,
 * shared by every factory, covers cursor replacement, closing and row reads, so no row is built
 * from a cursor being closed.
 */
package net.talrorex.pushover;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.HashMap;

public class PushoverWidgetService extends RemoteViewsService {
	private static final String TAG = "Pushover/PushoverWidgetService";
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new PushoverViewFactory(this.getApplicationContext(), intent);
	}
	
	/**
	 * Static, so it is shared by every factory in the process: one widget's refresh also waits on
	 * another widget's row building.
	 */
	private static final Object sWidgetLock = new Object();
	
	private static class PushoverViewFactory implements RemoteViewsFactory {
		private final int mAppWidgetId;
		private final AppWidgetManager mAppWidgetManager;
		private final Context mContext;
		private Cursor mMessageCursor;
		
		public PushoverViewFactory(Context context, Intent intent) {
			mContext = context;
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			mAppWidgetManager = AppWidgetManager.getInstance(context);
		}
		
		@Override
		public void onCreate() {
			
		}

		@Override
		public void onDestroy() {
			synchronized (sWidgetLock) {
				if (mMessageCursor != null && !mMessageCursor.isClosed()) {
					mMessageCursor.close();
					mMessageCursor = null;
				}
			}
		}
		
		@Override
		public void onDataSetChanged() {
			synchronized (sWidgetLock) {
				if (mMessageCursor != null) {
					mMessageCursor.close();
					mMessageCursor = null;
				}
				
				// The old cursor is closed just above, so only one open cursor exists per factory
				// across refreshes.
				mMessageCursor = new DatabaseHelper(mContext).getMessagesCursor(0);
			}
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			synchronized (sWidgetLock) {
				final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_message_row);
				
				// Reads the row at this position into a map whose keys are used below; the host
				// keeps position below getCount().
				HashMap<String,Object> message = MessageAdapter.fetchMessageFromCursor(mMessageCursor, position);
				
				rv.setTextViewText(R.id.widget_msg_row_title, (String)message.get("title"));
				rv.setTextViewText(R.id.widget_msg_row_message, (String)message.get("message"));
				rv.setTextViewText(R.id.widget_msg_row_date, Superutil.formatTime(((Long)message.get("date")), false, mContext));
				
				// Priority 1 gets a light red tint (alpha 0x18), 2 or more a stronger one (alpha
				// 0x28), and anything else, 0 or negative included, an alpha-0 gray, so no visible
				// tint. Example: priority 3 gives 0x28FF0000.
				if (((Integer)message.get("priority")).intValue() == 1) {
					rv.setInt(R.id.widget_msg_layout, "setBackgroundColor", 0x18FF0000);
				} else if (((Integer)message.get("priority")).intValue() >= 2) {
					rv.setInt(R.id.widget_msg_layout, "setBackgroundColor", 0x28FF0000);
				} else {
					rv.setInt(R.id.widget_msg_layout, "setBackgroundColor", 0x00F3F3F3);
				}
				
				BitmapDrawable img = (BitmapDrawable)message.get("icon");
				if (img != null && !img.equals("")) {
					rv.setImageViewBitmap(R.id.widget_msg_row_icon, img.getBitmap());
				} else {
					// Falls back to the bundled icon when the message has no icon.
					rv.setImageViewResource(R.id.widget_msg_row_icon, R.drawable.notify_icon_big);
				}
				
				// Only the message id is supplied here; the platform merges this fill-in into the
				// collection's pending-intent template when the row is tapped.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.putExtra("id", (Long)message.get("id"));
				rv.setOnClickFillInIntent(R.id.widget_msg_layout, i);
				
				return rv;
			}
		}

		@Override
		public RemoteViews getLoadingView() {
			final RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_loading);
			return rv;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id, consistent with hasStableIds returning false.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift as messages arrive.
			return false;
		}

		@Override
		public int getCount() {
			// Reports 0 before the first onDataSetChanged and after onDestroy, so no row is
			// requested from a null cursor.
			return (mMessageCursor == null) ? 0 : mMessageCursor.getCount();
		}
		
	}
}
