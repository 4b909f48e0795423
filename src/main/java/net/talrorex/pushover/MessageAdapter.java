/*
 * Renders message rows from a cursor whose columns include the message fields plus the sending
 * app's name and base64 icon. getView fetches each row through fetchMessageFromCursor, which moves
 * the cursor, applies defaults and decodes the icon into a drawable cached by message id, then
 * fills the inflated message_row layout; bindView is left empty because getView does all the
 * binding. The icon cache is static, shared by all callers of fetchMessageFromCursor, and replaced
 * with an empty one by each new adapter.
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

public class MessageAdapter extends CursorAdapter {
    static final private String TAG = "Pushover/MessageAdapter";
    private final LayoutInflater mInflater;
    private MessageHistoryActivity mContext;
    /**
     * Keyed by message _id; entries are only added, never evicted, until a new adapter replaces
     * the table.
     */
    static Hashtable<Long,BitmapDrawable> iconCache;

    public MessageAdapter(MessageHistoryActivity activity, Cursor c) {
        super(activity, c);
        mContext = activity;
        mInflater = LayoutInflater.from(activity);
        iconCache = new Hashtable<Long,BitmapDrawable>();
    }

    /**
     * Throws IllegalStateException when the position is outside the cursor; the returned map uses
     * the keys that getView reads back.
     */
    static public HashMap<String, Object> fetchMessageFromCursor(Cursor c, int position) {
        if (!c.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to "+position);
        }
        long id = c.getLong(c.getColumnIndex("_id"));
        String app_name = c.getString(c.getColumnIndex("name"));
        String title = c.getString(c.getColumnIndex("title"));
        // An empty or missing title falls back to the app name.
        if (title == null || title.equals("")) {
        	title = app_name;
        }
        String message = c.getString(c.getColumnIndex("message"));
        String url = c.getString(c.getColumnIndex("url"));
        String url_title = c.getString(c.getColumnIndex("url_title"));
        String ts = c.getString(c.getColumnIndex("date"));
        long date = 0L;
        // date is stored as text; null or empty becomes 0, while non-numeric text makes parseLong
        // throw.
        if (ts != null && !ts.equals("")) {
            date = Long.parseLong(ts);
        }
        int priority = 0;
    	// Values below 1 collapse to 0, so priority 2 stays 2 but -1 or -2 becomes 0.
    	if (c.getInt(c.getColumnIndex("priority")) >= 1) {
    		priority = c.getInt(c.getColumnIndex("priority"));
    	}
        // Needed when this static method runs before any adapter has been constructed.
        if (iconCache == null) {
        	iconCache = new Hashtable<Long,BitmapDrawable>();
        }

        BitmapDrawable drawable = iconCache.get(id);
        if (drawable == null) {
            String icon64 = c.getString(c.getColumnIndex("icon_data"));
            if (icon64 != null && !icon64.equals("")) {
                try {
                    byte[] imageBytes = Base64.decode(icon64, Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0,
                            imageBytes.length);
                    // decodeByteArray returns null for bytes it cannot read; nothing is cached
                    // then, so the decode is retried on the next call.
                    if (image != null) {
                        drawable = new BitmapDrawable(image);
                        iconCache.put(id, drawable);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error presenting icon: " +
                        e.getMessage());
                }
            }
        }

        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("id", id);
        ret.put("app_name", app_name);
        ret.put("title", title);
        ret.put("message", message);
        ret.put("url", url);
        ret.put("url_title", url_title);
        ret.put("date", date);
        ret.put("priority", priority);
        ret.put("icon", drawable);
        return ret;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	HashMap<String,Object> m = fetchMessageFromCursor(getCursor(), position);
        View v;
        if (convertView == null || convertView.getId() != R.layout.message_row) {
            v = mInflater.inflate(R.layout.message_row, parent, false);
        } else {
        	v = convertView;
        }
        FontUtils.setRobotoFont(mContext, (ViewGroup)v);
        // Priority 1 gets a faint red tint with alpha 0x18, priority 2 a stronger one with 0x28.
        if (((Integer)m.get("priority")) == 1) {
        	v.setBackgroundColor(0x18FF0000);
        } else if (((Integer)m.get("priority")) == 2) {
        	v.setBackgroundColor(0x28FF0000);
        }

        ((TextView) v.findViewById(R.id.msg_row_title)).setText((String) m.get("title"));
        ((TextView) v.findViewById(R.id.msg_row_message)).setText((String) m.get("message"));
        ((TextView) v.findViewById(R.id.msg_row_date)).setText(Superutil.formatTime((Long) m.get("date"), false, mContext));
        ImageView iv = (ImageView)v.findViewById(R.id.msg_row_icon);
        // The row's tag carries the message id as a string.
        v.setTag(String.valueOf(m.get("id")));
        BitmapDrawable drawable = (BitmapDrawable)m.get("icon");
    	// Messages without a decoded icon show the default notify_icon_big image.
    	if (drawable == null || drawable.equals("")) {
        	iv.setImageResource(R.drawable.notify_icon_big);
    	} else {
        	iv.setImageDrawable(drawable);
    	}
        return v;
    }
    
    /**
     * Linear scan of adapter ids, returning the first position whose id matches or -1 when none
     * does.
     */
    public int getPositionOfMessageId(long id) {
    	for (int i=0; i < getCount(); i++) {
    		if (getItemId(i) == id) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Inflates the same message_row layout that getView uses.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.message_row, parent, false);
        return view;
    }
}
