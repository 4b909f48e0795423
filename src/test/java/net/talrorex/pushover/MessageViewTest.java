/*
 * Syncs two messages from the server, then drives the message screen on each. The first is an
 * emergency message with a title and a link, and the second is plain. The test checks the header
 * texts and the icon width, opening the link, and the error dialog when nothing can open it. It
 * also checks sharing through a chooser, acknowledging, and deleting with its broadcast. v holds
 * the screen last opened, which text and click read.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The message screen shows a message; link, share, delete and acknowledge work. */
public class MessageViewTest extends AppTestCase {
	Activity v;

	String text(int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the first view whose text matches label; it throws if no view matches.
	 */
	void click(String label) {
		ArrayList<View> found = new ArrayList<View>();
		v.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	void open(long id) {
		v = launch(MessageViewActivity.class, new Intent(app, MessageViewActivity.class).putExtra("id", id));
	}

	@Test
	public void showLinkShareAckAndDelete() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		String token = server.addApplication("Backup", "v1");
		send(token, "disk full", "priority", "2", "title", "Alert", "url", "http://example.com/x", "url_title", "Details");
		String receipt = server.lastReceipt();
		send(token, "disk ok");
		// Syncing before the screen opens stores both messages, so id 1 is the emergency message
		// and id 2 the plain one.
		new MessageSyncher(app).execute();
		idle();

		open(1);
		assertEquals("Backup", v.getTitle().toString());
		assertEquals("Alert", text(R.id.msg_view_title));
		assertTrue(text(R.id.msg_view_app_name_and_date).matches("Emergency Priority\nFrom Backup on .+ at .+"));
		assertEquals("disk full", text(R.id.msg_view_message));
		// Icon version v1 gives a 32-pixel-wide icon, the same width the history rows show.
		assertEquals(32, IconTest.iconWidth(v.getWindow().getDecorView(), R.id.msg_view_icon));

		v.findViewById(R.id.msg_view_link).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.com/x", i.getDataString());
		// With activity checking on, starting ACTION_VIEW with no activity to handle it fails, so
		// the screen shows its error dialog. Checking is turned off again afterwards, so later
		// starts are simply recorded.
		shadowOf(app).checkActivities(true);
		v.findViewById(R.id.msg_view_link).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to open URL"));
		shadowOf(app).checkActivities(false);

		click("Share");
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Alert", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the message, a blank line, then the URL.
		assertEquals("disk full\n\nhttp://example.com/x", send.getStringExtra(Intent.EXTRA_TEXT));

		// Acknowledging both finishes the screen and marks the receipt acknowledged on the server.
		v.findViewById(R.id.msg_view_ack_button).performClick();
		idle();
		assertTrue(v.isFinishing());
		assertTrue(server.isAcknowledged(receipt));
		assertEquals("Notification successfully acknowledged", ShadowToast.getTextOfLatestToast());

		open(2);
		assertTrue(text(R.id.msg_view_app_name_and_date).startsWith("From Backup on "));
		// A plain message with no URL hides both the acknowledge button and the link.
		assertEquals(View.GONE, v.findViewById(R.id.msg_view_ack_button).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.msg_view_link).getVisibility());
		// Clearing the broadcasts means the check below sees only those sent by the delete.
		shadowOf(app).clearBroadcastIntents();
		click("Delete");
		assertTrue(v.isFinishing());
		assertFalse(PushoverApplication.dbh.getMessage(2).moveToFirst());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
			.anyMatch(b -> "net.talrorex.pushover.NEW_MESSAGE".equals(b.getAction())));
	}
}
