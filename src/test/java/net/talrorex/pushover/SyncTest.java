/*
 * Runs MessageSyncher against the test server and checks what it leaves in the database, the
 * preferences and the server. The main scenario follows an emergency (priority 2) message across
 * several syncs: it is stored unacknowledged, stays listed, and is marked acked only once its
 * receipt is acknowledged. The other tests cover failed syncs and the messages_count limit on
 * stored rows.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sync stores messages and licence state, acks emergencies the server dropped, reports the highest id. */
public class SyncTest extends AppTestCase {
	/**
	 * Reads one long from the first row; DatabaseUtils throws if the query returns no row.
	 */
	static long num(String sql) {
		return DatabaseUtils.longForQuery(DatabaseHelper.db, sql, null);
	}

	void sync() {
		new MessageSyncher(app).execute();
		idle();
	}

	@Test
	public void syncStoresAcksAndReportsHighest() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		String device = Prefs.getDeviceUUID(app);
		String token = server.addApplication("Backup", null);
		send(token, "disk full", "priority", "2", "title", "Alert");
		// Starts at -1 so that the later 0 proves the sync wrote the licence state.
		Prefs.putServerLicenseState(app, -1);

		sync();
		assertEquals("disk full", DatabaseUtils.stringForQuery(DatabaseHelper.db,
			"SELECT message FROM messages JOIN apps ON app_id = apps._id WHERE messages._id = 1 AND name = 'Backup'", null));
		assertEquals(0, num("SELECT acked FROM messages WHERE _id = 1"));
		assertEquals(0, Prefs.getServerLicenseState(app));
		assertEquals("the emergency message stays listed", 1, server.pendingCount(device));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
			.map(Intent::getAction).anyMatch("net.talrorex.pushover.NEW_MESSAGE"::equals));

		// later syncs keep it unacknowledged; a local emergency row the listing no longer names is
		// acked up to the highest listed id, and one above that keeps its state
		send(token, "disk ok");
		sync();
		// After the third send the listing holds ids 1 and 3. Row 2 is not listed and is not above
		// 3, so it gets acked, while row 50 is above 3 and keeps 0.
		PushoverApplication.dbh.insertMessage(2, 1, "Backup", 1, null, null, "disk ok", 2, null, null, "r", 0);
		PushoverApplication.dbh.insertMessage(50, 1, "Backup", 1, null, null, "later", 2, null, null, "r", 0);
		send(token, "third");
		sync();
		assertEquals(0, num("SELECT acked FROM messages WHERE _id = 1"));
		assertEquals(1, num("SELECT acked FROM messages WHERE _id = 2"));
		assertEquals(0, num("SELECT acked FROM messages WHERE _id = 50"));
		assertEquals(1, server.pendingCount(device));

		// once its receipt is acknowledged the next sync marks it so and it leaves the listing
		new PushoverRestClient(app).acknowledgeReceipt(server.lastReceipt());
		idle();
		sync();
		assertEquals(1, num("SELECT acked FROM messages WHERE _id = 1"));
		assertEquals(0, server.pendingCount(device));

		// a sync that starts while another runs leaves the stand-in alone
		send(token, "fourth");
		// Forced true so this execute meets a sync that is already running. The one pending
		// message is the fourth, which a sync that actually ran would have reported and let the
		// server drop.
		MessageSyncher.syncRunning = true;
		MessageSyncher user = new MessageSyncher(app);
		user.from_user = true;
		user.execute();
		idle();
		assertEquals("Message sync already running", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.pendingCount(device));
	}

	@Test
	public void failedSyncsToastAndUnlock() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		// A wrong secret is refused by the server, and the stopped server refuses connections.
		// Each time syncRunning must end false, since a true value turns later syncs away, as the
		// previous test shows.
		Prefs.get(app).edit().putString(Prefs.SECRET, "wrong").commit();
		sync();
		assertEquals("Message sync failed: bad server response", ShadowToast.getTextOfLatestToast());
		assertFalse(MessageSyncher.syncRunning);
		server.stop();
		sync();
		assertEquals("Message sync failed: Connection refused", ShadowToast.getTextOfLatestToast());
		assertFalse(MessageSyncher.syncRunning);
	}

	@Test
	public void storeDropsOldestByDate() {
		// With a limit of 2, dates 400, 100, 200, 300 stored as ids 1 to 4 leave ids 1 and 4, the
		// two newest; id 2, the oldest, is checked gone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("messages_count", "2").commit();
		long[] dates = { 400, 100, 200, 300 };
		for (int i = 0; i < dates.length; i++) {
			PushoverApplication.dbh.insertMessage(i + 1, dates[i], "Backup", 1, null, null, "m", 0, null, null, null, 0);
		}
		assertEquals(0, num("SELECT COUNT(*) FROM messages WHERE _id = 2"));
		assertEquals(2, num("SELECT COUNT(*) FROM messages"));
		assertEquals(2, num("SELECT COUNT(*) FROM messages WHERE _id IN (1, 4)"));
	}
}
