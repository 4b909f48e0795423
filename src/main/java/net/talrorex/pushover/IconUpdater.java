/*
 * Fetches one app icon by version from ICON_ROOT on a background thread and stores it
 * base64-encoded in every apps row carrying that icon_version. When the fetch returns nothing,
 * those rows get both icon columns cleared instead. Either way a NEW_MESSAGE broadcast follows so
 * receivers can redraw.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class IconUpdater extends AsyncTask<String, Void, Boolean> {
    static final String TAG = "Pushover/IconUpdater";
    /**
     * The pushover.icon_root system property overrides the default root; the version string is
     * appended with .png, so version abc becomes ICON_ROOT + abc.png.
     */
    static final String ICON_ROOT = System.getProperty("pushover.icon_root", "https://api.pushover.net/icons/");
    Context context = null;

    public IconUpdater(Context ctx) {
        this.context = ctx;
    }

    protected Boolean doInBackground(String... icon_versions) {
    	// Only the first argument is used; calling execute with no arguments throws here.
    	String icon_version = icon_versions[0];
        String url = ICON_ROOT + icon_version + ".png";
        Log.d(TAG, "fetching out of date icon "+url);
        ByteArrayOutputStream i64_bytes = PushoverRestClient.fetchSynchronously(url, context);
        if (i64_bytes == null) {
        	SQLiteStatement stmt = DatabaseHelper.db.compileStatement("UPDATE apps SET icon_data = NULL, icon_version = NULL"
                    + " WHERE icon_version = ?");
        	stmt.bindString(1, icon_version);
        	stmt.execute();
        	stmt.close();
        } else {
	        String icon_data64 = Base64.encodeToString(i64_bytes.toByteArray(), Base64.DEFAULT);
	        if (icon_data64 != null && !icon_data64.equals("")) {
	        	SQLiteStatement stmt = DatabaseHelper.db.compileStatement("UPDATE apps SET icon_data = ?"
	                + " WHERE icon_version = ?");
	        	stmt.bindString(1, icon_data64);
	        	stmt.bindString(2, icon_version);
	        	stmt.execute();
	        	stmt.close();
	        }
        }
        if (context != null) {
	        context.sendBroadcast(new Intent(
	                "net.talrorex.pushover.NEW_MESSAGE"));
        }
        return true;
    }
}
