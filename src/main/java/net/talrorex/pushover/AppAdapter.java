/*
 * Renders one list row per app cursor row, showing the app's name, its message count and an icon
 * decoded from base64 text stored in the row. getView does not use the cursor adapter's bind path.
 * Instead it moves the shared cursor itself through fetchAppFromCursor, which returns the row as a
 * map and caches decoded icons in a static table keyed by row id. A row whose icon is missing or
 * cannot be decoded shows a bundled drawable instead.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Hashtable;

public class AppAdapter extends CursorAdapter {
	static private final String TAG = "Pushover/AppAdapter";
	private final LayoutInflater mInflater;
	private MessageHistoryActivity mContext;
	private Cursor mCursor;
	/**
	 * Static so that fetchAppFromCursor can use it without an instance. Each new adapter replaces
	 * it with an empty table, which drops icons cached earlier.
	 */
	static Hashtable<Long, BitmapDrawable> iconCache;

	public AppAdapter(MessageHistoryActivity context, Cursor cursor) {
		super(context, cursor);
		mCursor = cursor;
		mContext = context;
		mInflater = LayoutInflater.from(context);

		iconCache = new Hashtable<Long, BitmapDrawable> ();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	/**
	 * Leaves the cursor moved to position and copies that row's id, name, icon and msg_count into
	 * a map. A position the cursor cannot reach throws IllegalStateException. The suppression
	 * covers the Resources-less BitmapDrawable constructor.
	 */
	@SuppressWarnings("deprecation")
	static public HashMap <String, Object> fetchAppFromCursor(Cursor cursor, int position) {
		if (!cursor.moveToPosition(position))
			throw new IllegalStateException("couldn't move app cursor to " + position);

		Long id = cursor.getLong(cursor.getColumnIndex("_id"));

		// Created lazily because this static method can run before any adapter constructor has.
		if (iconCache == null)
			iconCache = new Hashtable<Long, BitmapDrawable> ();

		BitmapDrawable iconDrawable = iconCache.get(id);

		// Decoding runs only on a cache miss. A failed decode caches nothing, so that row is
		// decoded again on each later call.
		if (iconDrawable == null) {
			String icon64 = cursor.getString(cursor.getColumnIndex("icon_data"));

			if (icon64 != null && !icon64.equals("")) {
				try {
					byte[] imageBytes = Base64.decode(icon64, Base64.DEFAULT);

					Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

					if (image != null) {
						iconDrawable = new BitmapDrawable(image);

						iconCache.put(id, iconDrawable);
					}
				} catch (Exception e) {
					Log.w(TAG, "error presenting icon: " + e.getMessage());
				}
			}
		}

		HashMap <String, Object> ret = new HashMap <String, Object> ();

		ret.put("id", id);
		ret.put("name", cursor.getString(cursor.getColumnIndex("name")));
		ret.put("icon", iconDrawable);
		// Read as a string so that getView can hand it straight to TextView.setText.
		ret.put("msg_count", cursor.getString(cursor.getColumnIndex("msg_count")));

		return ret;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		HashMap <String, Object> app = fetchAppFromCursor(mCursor, position);

		View itemView;

		// The offered view is reused only when its id equals the layout resource id. Any other
		// view, and null, leads to a fresh inflate.
		if (v != null && v.getId() == R.layout.app_item) {
			itemView = v;
		} else {
			itemView = mInflater.inflate(R.layout.app_item, parent, false);
		}

		FontUtils.setRobotoFont(mContext, (ViewGroup) itemView);

		((TextView)itemView.findViewById(R.id.app_name)).setText((String) app.get("name"));
		((TextView) itemView.findViewById(R.id.app_msg_count)).setText((String) app.get("msg_count"));

		ImageView iconView = (ImageView) itemView.findViewById(R.id.app_icon);
		BitmapDrawable icon_drawable = (BitmapDrawable) app.get("icon");

		if (icon_drawable != null && !icon_drawable.equals("")) {
			iconView.setImageDrawable(icon_drawable);
		} else {
			iconView.setImageResource(R.drawable.app_icon);
		}

		// The row id goes into the tag as a string, so anyone holding the view can tell which app
		// it shows.
		itemView.setTag(String.valueOf(app.get("id")));

		return itemView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates an empty row. Because bindView does nothing, rows made this way carry no app
		// data.
		View v = mInflater.inflate(R.layout.app_item, parent, false);
		return v;
	}
}
