/*
 * Drives the message history screen against the server object from the base test case. It covers
 * the app list with per-app counts, the message list filtered by the selected app, opening a
 * message, and deleting the messages of the current selection. It also covers raising, scrolling
 * to and acknowledging an emergency message, and the resume, broadcast and menu triggers for
 * syncing. The helpers read the rows the two ListViews currently lay out and tap rows by position.
 * Each test stores the activity it last launched in h, and every helper reads from it.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The history screen. */
public class HistoryTest extends AppTestCase {
	/**
	 * Every helper dereferences this field, so a test must launch the screen before calling any of
	 * them.
	 */
	MessageHistoryActivity h;

	@Before
	public void touchScreen() {
		// This runs before every test, so each activity launched in it starts in touch mode.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	ListView list(int id) {
		return (ListView) h.findViewById(id);
	}

	/** The texts of one column of the rows shown, joined by "|". */
	String shown(int listId, int textId) {
		// Only laid-out children are read, so rows scrolled out of view are not in the result.
		ListView l = list(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getChildCount(); i++) {
			// For example, three rows give "All notifications|alarm|Backup", and an empty list
			// gives "".
			sb.append(i == 0 ? "" : "|").append(((TextView) l.getChildAt(i).findViewById(textId)).getText());
		}
		return sb.toString();
	}

	void tap(int listId, int position) {
		ListView l = list(listId);
		// The call passes the row's view, its position and its adapter id, as a real click would;
		// idle() then lets the resulting work run before the next check.
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void appsMessagesTapAndDeleteAll() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		send(server.addApplication("Backup", null), "disk full");
		send(server.addApplication("alarm", null), "door open", "title", "Door");
		h = launch(MessageHistoryActivity.class, null);
		idle();
		// Row 0 is the aggregate entry. Its count of 2 covers both messages, and each app row
		// counts its own.
		assertEquals("All notifications|alarm|Backup", shown(R.id.app_list, R.id.app_name));
		assertEquals("2|1|1", shown(R.id.app_list, R.id.app_msg_count));
		// The newest message comes first, so Door, which was sent second, heads the list.
		assertEquals("Door|Backup", shown(R.id.message_list, R.id.msg_row_title));
		assertEquals("door open|disk full", shown(R.id.message_list, R.id.msg_row_message));

		// Position 2 is the Backup row, so the stored current app id must be that row's adapter
		// id, and only Backup's message stays listed.
		tap(R.id.app_list, 2);
		assertEquals(list(R.id.app_list).getItemIdAtPosition(2), Prefs.getCurAppId(app));
		assertEquals("disk full", shown(R.id.message_list, R.id.msg_row_message));
		tap(R.id.message_list, 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), view.getComponent().getClassName());
		// Backup's message was sent first, so it has id 1.
		assertEquals(1L, view.getLongExtra("id", 0));

		// Delete removes only the current app's messages. The Backup row then disappears, leaving
		// the aggregate row and alarm with one message each.
		shadowOf(h).clickMenuItem(R.id.menu_delete);
		idle();
		assertEquals("", shown(R.id.message_list, R.id.msg_row_message));
		assertEquals("1|1", shown(R.id.app_list, R.id.app_msg_count));
		// With the aggregate row selected, delete clears every message, and only that row remains,
		// with a count of 0.
		tap(R.id.app_list, 0);
		assertEquals("door open", shown(R.id.message_list, R.id.msg_row_message));
		shadowOf(h).clickMenuItem(R.id.menu_delete);
		idle();
		assertEquals("", shown(R.id.message_list, R.id.msg_row_message));
		assertEquals("0", shown(R.id.app_list, R.id.app_msg_count));
	}

	@Test
	public void emergencyRaisedScrolledToAndAcknowledged() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		String token = server.addApplication("Backup", null);
		// Priority 2 makes this an emergency message; its receipt is kept for the acknowledgement
		// below.
		send(token, "fire", "priority", "2");
		String receipt = server.lastReceipt();
		for (int i = 0; i < 3; i++) {
			send(token, "note " + i);
		}
		h = launch(MessageHistoryActivity.class, null);
		idle();
		// Launching with an emergency still unacknowledged raises the message screen without an id
		// extra.
		Intent raised = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), raised.getComponent().getClassName());
		assertFalse(raised.hasExtra("id"));
		// No row tagged "1" is laid out, because message 1 sits below the three newer notes.
		assertNull(list(R.id.message_list).findViewWithTag("1"));

		MessageHistoryActivity.needMessageSync = true; // as after a push: the sync's reload keeps the place
		// The id extra makes the relaunched screen bring message 1's row into view.
		h = launch(MessageHistoryActivity.class, new Intent(app, MessageHistoryActivity.class).putExtra("id", 1L));
		idle();
		assertNotNull(list(R.id.message_list).findViewWithTag("1"));

		// Clearing the started activities lets the final null check show that no message screen is
		// raised once nothing needs an acknowledgement.
		shadowOf(app).clearNextStartedActivities();
		h = launch(MessageHistoryActivity.class, new Intent(app, MessageHistoryActivity.class)
			.putExtra("ack_id", 1L).putExtra("receipt", receipt));
		idle();
		assertTrue(server.isAcknowledged(receipt));
		assertEquals("Notification successfully acknowledged", ShadowToast.getTextOfLatestToast());
		assertFalse(PushoverApplication.dbh.anyMessagesNeedingAck());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void syncTriggersAndMenu() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		String token = server.addApplication("Backup", null);
		// setup() runs create, start and resume. The controller is kept so the test can pause and
		// resume the same activity.
		ActivityController<MessageHistoryActivity> c = Robolectric.buildActivity(MessageHistoryActivity.class).setup();
		h = c.get();
		idle();

		// the last sync is recent: resuming does not sync, unless a push asked for it
		send(token, "one");
		// The sync that ran on setup is recent, so this resume does not fetch "one".
		c.pause().resume();
		idle();
		assertEquals("", shown(R.id.message_list, R.id.msg_row_message));
		MessageHistoryActivity.needMessageSync = true;
		c.pause().resume();
		idle();
		assertEquals("one", shown(R.id.message_list, R.id.msg_row_message));

		send(token, "two");
		// The broadcast makes the screen sync whatever the time of the last sync.
		app.sendBroadcast(new Intent("net.talrorex.pushover.SYNC_MESSAGES"));
		idle();
		assertEquals("two|one", shown(R.id.message_list, R.id.msg_row_message));

		send(token, "three");
		shadowOf(h).clickMenuItem(R.id.menu_refresh);
		idle();
		assertEquals("Message sync complete", ShadowToast.getTextOfLatestToast());
		assertEquals("three|two", shown(R.id.message_list, R.id.msg_row_message));

		// Clearing first means each getNextStartedActivity call below returns the activity that
		// the menu item just started.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(h).clickMenuItem(R.id.menu_subscriptions);
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(h).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
