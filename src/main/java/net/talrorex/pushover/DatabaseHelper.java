/*
 * Stores received messages and the apps that sent them in a local SQLite database, and runs the
 * queries that the message and app lists read. The database handle and the context are static, so
 * every instance shares the connection opened by the first constructor that finds none open.
 * insertMessage resolves or creates the app row (by aid, falling back to name), trims the oldest
 * messages to a count taken from preferences, and then inserts. When an app's icon_version
 * changes, its stored icon_data is cleared and an IconUpdater is started with the new version.
 */
package net.talrorex.pushover;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	static final String TAG = "Pushover/DatabaseHelper";
	static final String dbName = "pushover.db";
	static final String tblMessages = "messages";
	static final String tblApps = "apps";
	static Context context;
	static boolean syncRunning = false;
	/**
	 * Raising this makes onUpgrade run on existing databases. Every schema change needs both a new
	 * step there and a matching change in onCreate.
	 */
	static final int DB_VERSION = 7;

	static SQLiteDatabase db = null;

	public DatabaseHelper(Context ctx) {
		super(ctx, dbName, null, DB_VERSION);
		context = ctx;
		// Opens a writable database only when no open shared handle exists. Later instances reuse
		// that handle.
		if(db == null||!db.isOpen()){
			db = getWritableDatabase();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades run inside getWritableDatabase, before the constructor stores its result, so
		// the shared handle is assigned here so that later steps can use it.
		this.db = db;
		Log.w(TAG, "upgrading pushover db from " + oldVersion + " to " + newVersion);

		// The steps are separate ifs, not else-ifs, so they add up. A version-1 database runs
		// every step from 2 through 7 in order.
		if (oldVersion < 2) {
			this.db.execSQL("ALTER TABLE messages ADD COLUMN url TEXT");
			this.db.execSQL("ALTER TABLE messages ADD COLUMN url_title TEXT");
		}

		if (oldVersion < 3) {
			this.db.execSQL("ALTER TABLE apps ADD COLUMN aid INTEGER");
		}

		if (oldVersion < 4) {
			// migrate prior tone preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// This runs only when the old default-tone flag is false. A stored custom tone "x"
			// becomes alerts_tone_url "x" and the flag is set back to true. An empty or missing
			// tone keeps the flag false.
			if (!prefs.getBoolean("alerts_tone_default", true)) {
				String tone = prefs.getString("alerts_tone", null);
				if (tone != null && !tone.equals("")) {
					Log.w(TAG, "migrating old custom tone preference (" + tone + ") to new preference");
					editor.putString("alerts_tone_url", tone);
					editor.putBoolean("alerts_tone_default", true);
				} else {
					Log.w(TAG, "migrating old silent tone preference to new disabled tone preference");
					editor.putBoolean("alerts_tone_default", false);
				}
			}
			editor.commit();
		}

		if (oldVersion < 5) {
			this.db.execSQL("ALTER TABLE messages ADD COLUMN acked INTEGER");
			this.db.execSQL("ALTER TABLE messages ADD COLUMN receipt TEXT");
		}

		if (oldVersion < 6) {
			this.db.execSQL("CREATE INDEX messages_app_id_idx ON messages(app_id)");
		}

		if (oldVersion < 7) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// Copies the current tone URL to the high-priority key. When no URL is set this writes
			// null, which the editor treats as removing that key.
			editor.putString("alerts_high_priority_tone_url", prefs.getString("alerts_tone_url", null));
			editor.commit();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG, "creating sqlite db");
		// onCreate builds the latest schema directly, so it must include every column and index
		// that the upgrade steps add.
		db.execSQL("CREATE TABLE " + tblMessages
				+ " (_id INTEGER PRIMARY KEY, date INTEGER, app_id INTEGER, title TEXT, message TEXT, priority INTEGER, url TEXT, url_title TEXT, acked INTEGER, receipt TEXT)");
		// icon_data is declared BLOB, but every read here takes it as a string and base64-decodes
		// it.
		db.execSQL("CREATE TABLE " + tblApps
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon_version TEXT, icon_data BLOB, aid INTEGER)");

		db.execSQL("CREATE INDEX messages_app_id_idx ON messages(app_id)");

		this.db = db;
	}

	/**
	 * Returns the apps._id for a sender. It looks up by aid first. If that finds nothing, it
	 * adopts a row with the same name and no aid by writing the aid onto it. If that also finds
	 * nothing, it inserts a new row. Each simple-query lookup throws SQLiteDoneException when no
	 * row matches, and that exception drives the fallback chain.
	 */
	public long getOrCreateAppIdForNameAndAid(String app_name, String icon_version, long app_aid) {
		long id;
		boolean need_refresh = false;

		// The lock is this helper object. Calls made through different helper objects are not
		// serialised against each other.
		synchronized (this) {
			try {
				SQLiteStatement stmt = db.compileStatement("SELECT _id FROM " + tblApps + " WHERE aid = ?");
				stmt.bindLong(1, app_aid);
				id = DatabaseUtils.longForQuery(stmt, null);
			} catch (SQLiteDoneException e) {
				try {
					SQLiteStatement stmt = db.compileStatement("SELECT _id FROM " + tblApps + " WHERE name = ? AND aid IS NULL");
					stmt.bindString(1, app_name);
					id = DatabaseUtils.longForQuery(stmt, null);
					if (id != 0) {
						stmt = db.compileStatement("UPDATE " + tblApps + " SET aid = ? WHERE _id = ?");
						stmt.bindLong(1, app_aid);
						stmt.bindLong(2, id);
						stmt.execute();
					}
				} catch (SQLiteDoneException e2) {
					ContentValues cv = new ContentValues();
					cv.put("name", app_name);
					cv.put("aid", app_aid);
					// insert returns the new row id, or -1 if the insert fails.
					id = db.insert(tblApps, null, cv);
				}
			}

			SQLiteStatement stmt = db.compileStatement("SELECT icon_version FROM " + tblApps + " WHERE _id = ?");
			stmt.bindLong(1, id);

			String old_icon_version = null;

			// If no row exists for id, old_icon_version stays null.
			try {
				old_icon_version = DatabaseUtils.stringForQuery(stmt, null);
			} catch (SQLiteDoneException e) { }

			// The && binds tighter than ||, so icon work is skipped only when both the old and new
			// versions are null or empty. For stored "v1" and incoming "v2", the version is saved,
			// icon_data is cleared and a refresh is queued. For stored "v1" and incoming null,
			// both columns are cleared and no refresh happens. For stored "v1" and incoming "v1",
			// nothing changes.
			if (old_icon_version != null && !old_icon_version.equals("") ||
			   icon_version != null && !icon_version.equals("")) {
				if (old_icon_version == null || !old_icon_version.equals(icon_version)) {
					if (icon_version != null && !icon_version.equals("")) {
						SQLiteStatement stmt2 = db.compileStatement("UPDATE " + tblApps + " SET icon_version = ?, icon_data = NULL WHERE _id = ?");
						stmt2.bindString(1, icon_version);
						stmt2.bindLong(2, id);
						stmt2.execute();

						need_refresh = true;
					} else {
						Log.d(TAG, "deleting icon for app " + app_name);

						SQLiteStatement stmt2 = db.compileStatement("UPDATE " + tblApps + " SET icon_version = NULL, icon_data = NULL WHERE _id = ?");
						stmt2.bindLong(1, id);
						stmt2.execute();
					}
				}
			}
		}

		// Started after the synchronized block has been left.
		if (need_refresh) {
			new IconUpdater(context).execute(icon_version);
		}

		return id;
	}

	/**
	 * Clears the stored icon and refetches it using the stored version. Apps with no stored
	 * version are left as they are. An id with no row makes stringForQuery throw
	 * SQLiteDoneException to the caller.
	 */
	public void refreshIconForAppId(Context context, long id) {
		String iconVersion = DatabaseUtils.stringForQuery(db.compileStatement("SELECT icon_version FROM " + tblApps + " WHERE _id = " + id), null);

		if (iconVersion != null && !iconVersion.equals("")) {
			db.compileStatement("UPDATE " + tblApps + " SET icon_data = NULL WHERE _id = " + id).execute();
			new IconUpdater(context).execute(iconVersion);
		}
	}

	public void deleteAllMessages() {
		db.execSQL("DELETE FROM " + tblMessages);
	}

	public void deleteAllMessagesForAppId(Long app_id) {
		db.execSQL("DELETE FROM " + tblMessages + " WHERE app_id = " + app_id);
	}

	public void deleteMessage(long id) {
		db.execSQL("DELETE FROM " + tblMessages + " WHERE _id = " + id);
	}

	public void markMessageAcked(long id) {
		db.execSQL("UPDATE " + tblMessages + " SET acked = 1 WHERE _id = " + id);
	}

	/**
	 * Joins the message to its app's icon_data, name and aid. The left join keeps the message even
	 * when no app row matches. The cursor is returned unpositioned, and the caller closes it.
	 */
	public Cursor getMessage(long id) {
		return db.rawQuery("SELECT " + tblMessages + ".*, " + tblApps + ".icon_data, " + tblApps
				+ ".name, " + tblApps + ".aid FROM " + tblMessages + " LEFT OUTER JOIN " + tblApps
				+ " ON app_id = " + tblApps + "._id" + " WHERE " + tblMessages + "._id = '" + id
				+ "'", null);
	}

	/**
	 * Returns a cursor already positioned on the app row, or null when there is no such row or the
	 * query throws. The caller closes it.
	 */
	public Cursor getApp(long id) {
		Cursor c = null;

		try {
			c = db.rawQuery("SELECT * FROM " + tblApps + " WHERE _id = '" + id + "'", null);

			if (c != null) if (!c.moveToFirst()) {
				c.close();
				c = null;
			}
		} catch (Exception e) {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Looks up by aid first and by name only when no aid row matches. Returns null when no icon
	 * text is found or decoding fails.
	 */
	public Bitmap getAppIconForAid(String name, long aid) {
		Bitmap bitmap = null;
		String icon64 = null;

		try {
			SQLiteStatement stmt = db.compileStatement("SELECT icon_data  FROM " + tblApps + " WHERE aid = ?");
			stmt.bindLong(1, aid);
			icon64 = DatabaseUtils.stringForQuery(stmt, null);
		} catch (SQLiteDoneException e) {
			try {
				SQLiteStatement stmt = db.compileStatement("SELECT icon_data  FROM " + tblApps + " WHERE name = ?");
				stmt.bindString(1, name);
				icon64 = DatabaseUtils.stringForQuery(stmt, null);
			} catch (SQLiteDoneException ee) { }
		}

		if (icon64 != null && !icon64.equals("")) {
			try {
				byte[] imageBytes = Base64.decode(icon64, Base64.DEFAULT);

				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			} catch (Exception e) {
				Log.w(TAG, "error pulling icon for " + name + ": " + e.getMessage());
			}
		}

		return bitmap;
	}

	/**
	 * Returns true only for a newly inserted message. An id that already exists is updated in
	 * place, keeping its app link, and returns false. Any failed write also returns false.
	 */
	public boolean insertMessage(long id, long date, String app_name, long app_aid, String app_icon_version, String title, String message, int priority, String url, String url_title, String receipt, int acked) {
		boolean already_have = false;

		try {
			final SQLiteStatement stmt = db.compileStatement("SELECT _id FROM " + tblMessages + " WHERE _id = ?");
			stmt.bindLong(1, id);

			long messageid = DatabaseUtils.longForQuery(stmt, null);

			if (messageid == id) {
				already_have = true;
			}
		} catch (Exception e) { }

		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("date", date);
		cv.put("title", title);
		cv.put("message", message);
		cv.put("priority", priority);
		cv.put("url", url);
		cv.put("url_title", url_title);
		cv.put("receipt", receipt);
		cv.put("acked", acked);

		if (already_have) {
			try {
				db.update(tblMessages, cv, "_id = " + id, null);
			} catch (Exception e) {
				Log.d(TAG, "failed updating message " + id, e);
				return false;
			}
		} else {
			// limit the number of messages that we store in the database
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String maxmess_s = prefs.getString("messages_count", context.getResources().getText(R.string.pref_messages_count_default).toString());
			// The limit is stored as a string, so a non-numeric value throws NumberFormatException
			// out of this method. Zero or a negative value turns trimming off.
			int maxmess = Integer.parseInt(maxmess_s);

			if (maxmess > 0) {
				long count = DatabaseUtils.queryNumEntries(db, tblMessages);

				// Removes enough of the oldest messages (by date, then _id) to make room for one
				// more. For example, maxmess 100 and count 103 give LIMIT 4, which leaves 99 rows,
				// and the insert brings that to 100.
				if (count >= maxmess) {
					db.execSQL("DELETE FROM " + tblMessages + " WHERE _id IN (SELECT _id FROM "
						+ tblMessages + " ORDER BY date, _id LIMIT " + (count - maxmess + 1) + ")");
				}

			}

			// The app is resolved only for new messages, and resolving it may start an icon
			// download.
			long app_id = getOrCreateAppIdForNameAndAid(app_name, app_icon_version, app_aid);

			try {
				cv.put("app_id", app_id);
				// insertOrThrow turns a primary-key conflict into an exception, which is logged as
				// a duplicate and returns false.
				db.insertOrThrow(tblMessages, null, cv);
			} catch (Exception e) {
				Log.d(TAG, "already have message " + id, e);
				return false;
			}
		}

		return !already_have;
	}

	public boolean anyMessagesNeedingAck() {
		// only priority >= 2 messages can be in need of ack
		SQLiteStatement st = db.compileStatement("SELECT COUNT(*) FROM " + tblMessages + " WHERE priority >= 2 AND acked = 0");
		return st.simpleQueryForLong() > 0;
	}

	public Cursor getOldestMessageNeedingAck() {
		// Ordered by message _id ascending, so the first row is the smallest id still needing an
		// ack. The caller moves to it.
		return db.rawQuery("SELECT " + tblMessages + ".*, " + tblApps + ".icon_data, " + tblApps
				+ ".name, " + tblApps + ".aid FROM " + tblMessages + " LEFT OUTER JOIN " + tblApps
				+ " ON app_id = " + tblApps + "._id" + " WHERE " + tblMessages + ".priority >= 2 AND " + tblMessages + ".acked = 0" + " ORDER BY _id ASC", null);
	}

	public Cursor getMessagesCursor(long app_id) {
		// An app_id of 0 selects messages from every app, including those whose app row is
		// missing. Any other value selects only that app's messages. Newest date comes first, and
		// ties go to the higher _id.
		return db.rawQuery("SELECT " + tblMessages + ".*, " + tblApps + ".icon_data, " + tblApps
				+ ".name FROM " + tblMessages + " LEFT OUTER JOIN " + tblApps + " ON "
				+ tblMessages + ".app_id = " + tblApps + "._id" + (app_id == 0 ? "" : (" WHERE "
				+ tblApps + "._id = '" + app_id + "'")) + " ORDER BY date DESC, " + tblMessages
				+ "." + "_id" + " DESC", null);
	}

	/**
	 * Builds the app list. A synthetic first row has _id 0, the localised label and the total
	 * message count. It is followed by one row for each app with at least one message, carrying
	 * that app's own count. sortorder 0 and 1 keep the synthetic row first, and apps then sort by
	 * name ignoring case. The label is escaped because it is spliced into the SQL text. Its _id 0
	 * matches getMessagesCursor's use of 0 for every app.
	 */
	public Cursor getAppsCursor() {
		String id = BaseColumns._ID;
		String defname = context.getResources().getText(R.string.main_all_notifications).toString();

		return db.rawQuery("SELECT 0 AS " + id + ", " + DatabaseUtils.sqlEscapeString(defname)
						+ " AS name, NULL AS icon_version, NULL AS icon_data, 0 AS aid, COUNT(" + tblMessages + "." + id
						+ ") AS msg_count, 0 AS sortorder FROM " + tblMessages
						+ " UNION SELECT * FROM (SELECT " + tblApps + "." + id + ", " + tblApps
						+ ".name, " + tblApps + ".icon_version, " + tblApps + ".icon_data, " + tblApps
						+ ".aid, COUNT(" + tblMessages + "." + id + ") AS msg_count, 1 AS sortorder FROM " + tblApps
						+ " LEFT OUTER JOIN " + tblMessages + " ON " + tblMessages + ".app_id = "
						+ tblApps + "." + id + " WHERE " + tblApps + "." + id + " IN (SELECT DISTINCT app_id FROM "
						+ tblMessages + ") GROUP BY " + tblMessages + ".app_id)"
						+ " ORDER BY sortorder, name COLLATE NOCASE"
						, null);
	}
}
