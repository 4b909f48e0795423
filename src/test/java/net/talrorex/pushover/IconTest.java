package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

/** A synced app's icon version is fetched, stored and shown; long press in the history refetches it; a failed fetch clears it. */
public class IconTest extends AppTestCase {
	static int iconWidth(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	static String icon(String column) {
		return DatabaseUtils.stringForQuery(DatabaseHelper.db, "SELECT " + column + " FROM apps", null);
	}

	@Test
	public void iconFetchedShownRefetchedAndCleared() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		send(server.addApplication("Backup", "v1"), "disk full");
		MessageHistoryActivity h = launch(MessageHistoryActivity.class, null);
		idle();
		ListView apps = (ListView) h.findViewById(R.id.app_list);
		ListView msgs = (ListView) h.findViewById(R.id.message_list);
		assertEquals("v1", icon("icon_version"));
		assertEquals(32, iconWidth(apps.getChildAt(1), R.id.app_icon));
		assertEquals(32, iconWidth(msgs.getChildAt(0), R.id.msg_row_icon));

		DatabaseHelper.db.execSQL("UPDATE apps SET icon_data = NULL");
		// "All notifications" has no icon to refetch
		apps.getOnItemLongClickListener().onItemLongClick(apps, apps.getChildAt(0), 0, 0);
		apps.getOnItemLongClickListener().onItemLongClick(apps, apps.getChildAt(1), 1, 1);
		idle();
		assertNotNull(icon("icon_data"));

		// a pushed message names a version the server has no icon for
		PushoverApplication.dbh.insertMessage(9, 1, "Backup", Long.parseLong(icon("aid")), "v0", null, "m", 0, null, null, null, 0);
		idle();
		assertNull(icon("icon_version"));
		assertNull(icon("icon_data"));
		assertEquals(48, iconWidth(apps.getChildAt(1), R.id.app_icon));
	}
}
