/*
 * Feeds GCM deliveries through the receiver named in the manifest into GcmIntentService, then
 * checks what follows. The checks cover the stored message and the notification with its icon,
 * action, sound and vibration. They also cover the Tasker and notificationData broadcasts, control
 * messages that clear, sync or re-register, dismissals reported to the server, boot and upgrade
 * rechecks, alarm-stream playback, and grouping into one summary. Before each test, one
 * NotificationSyncService instance is bound so the app's binds reach it, and a user is signed up
 * and registered. push builds a full delivery for that user, and broadcast handles it on the test
 * thread, so assertions can follow at once. The static alertsShowing and dismissalsToSend of
 * NotificationSyncService are read directly as shared state.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.dinglisch.android.tasker.TaskerPlugin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Push, dismissal, and grouping set on the settings screen. */
public class PushTest extends AppTestCase {
	/**
	 * This is the single service instance that runSyncService hands each start intent to.
	 */
	private NotificationSyncService sync;
	private ShadowNotificationManager nm;

	@Before
	public void bindSyncService() throws Exception {
		sync = Robolectric.setupService(NotificationSyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, NotificationSyncService.class), sync.onBind(null));
		// The shadow manager gives access to the notifications posted, looked up by id.
		nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		signUpAndRegister("ann@example.com", "phone");
	}

	/** Delivers the broadcast to the receiver the manifest names and runs the service it starts. */
	private GcmIntentService broadcast(Intent i) {
		shadowOf(app).clearStartedServices();
		List<BroadcastReceiver> rs = shadowOf(app).getReceiversForIntent(i);
		// Exactly one receiver must be declared for the action; none or several fail here.
		assertEquals(1, rs.size());
		rs.get(0).onReceive(app, i);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread. The service is returned so a test
		// can reach its looper thread.
		GcmIntentService s = Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().get();
		idle();
		return s;
	}

	/** A GCM delivery of message umid (id = umid) for this user; pairs add or replace fields. */
	private void push(long umid, String... pairs) {
		broadcast(pushIntent(umid, pairs));
	}

	private Intent pushIntent(long umid, String... pairs) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Base fields go in first and pairs after, and putExtra replaces an existing key, so a
		// pair overrides a base field. For example, push(13, "uu", "someone-else") addresses
		// another user.
		String[] base = { "id", "" + umid, "umid", "" + umid, "uu", Prefs.getUUID(app), "title", "Alarm",
			"message", "disk " + umid, "pri", "0", "app", "Monitor", "aid", "1", "date", "1400000000" };
		for (String[] p : new String[][] { base, pairs }) {
			// pairs must have an even length; an odd one throws ArrayIndexOutOfBoundsException on
			// the last key.
			for (int k = 0; k < p.length; k += 2) {
				i.putExtra(p[k], p[k + 1]);
			}
		}
		return i;
	}

	private boolean stored(long id) {
		Cursor c = new DatabaseHelper(app).getMessage(id);
		// True only when exactly one row has this id. The cursor is closed before returning.
		boolean found = c.getCount() == 1;
		c.close();
		return found;
	}

	/** The broadcasts the app sent that carry this extra. */
	private List<Intent> sent(String extra) {
		List<Intent> l = new ArrayList<Intent>();
		// Broadcasts collect from the test's start until cleared, so earlier pushes' broadcasts
		// are included.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.hasExtra(extra)) {
				l.add(i);
			}
		}
		return l;
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	@Test
	public void pushIsStoredAndNotifiedByPriority() {
		// This setting turns on the broadcast carrying notificationData that is checked below.
		prefs().putBoolean("pebble_send", true).commit();
		// Priority 2 with a receipt makes an emergency message, which gets the acknowledge action
		// and the emergency icon.
		push(11, "pri", "2", "rec", "r11");
		assertTrue(stored(11));
		Notification n = nm.getNotification(11);
		assertEquals("Acknowledge Notification", n.actions[0].title);
		assertEquals(R.drawable.notify_icon_emerg, n.icon);
		// The Tasker pass-through bundle carries the message id as a string.
		assertEquals("11", TaskerPlugin.Event.retrievePassThroughData(
			sent(TaskerPlugin.Event.PASS_THROUGH_BUNDLE_KEY).get(0)).getString("id"));
		assertTrue(sent("notificationData").get(0).getStringExtra("notificationData").contains("Alarm: disk 11"));

		// A URL with a urlt title gives an action labelled with that title and the normal icon.
		push(12, "url", "http://example.com/d", "urlt", "Open disk page");
		assertEquals("Open disk page", nm.getNotification(12).actions[0].title);
		assertEquals(R.drawable.notify_icon, nm.getNotification(12).icon);
		assertEquals(2, nm.size());

		// A delivery for another user's uuid is neither stored nor notified.
		push(13, "uu", "someone-else");
		assertFalse(stored(13));
		assertNull(nm.getNotification(13));
	}

	@Test
	public void pushesHandledBeforeTheBindAreAllNotified() {
		// Both deliveries are handled directly before idle() runs, and each must still end up
		// posted.
		GcmIntentService s = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		s.onHandleIntent(pushIntent(14));
		s.onHandleIntent(pushIntent(15));
		idle();
		assertTrue(stored(14));
		assertNotNull(nm.getNotification(14));
		assertNotNull(nm.getNotification(15));
	}

	@Test
	public void eachNotificationKeepsItsOwnAction() throws Exception {
		push(16, "pri", "2", "rec", "r16");
		push(17, "pri", "2", "rec", "r17");
		// Firing 16's action after 17 was posted must still carry id 16, so each notification's
		// PendingIntent has to stay distinct.
		nm.getNotification(16).actions[0].actionIntent.send();
		assertEquals(16, shadowOf(app).getNextStartedActivity().getLongExtra("ack_id", 0));
		push(18, "url", "http://example.com/d");
		push(19, "url", "http://example.com/d");
		nm.getNotification(18).actions[0].actionIntent.send();
		assertEquals("http://example.com/d", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void controlMessagesAct() throws Exception {
		push(21);
		push(22);
		// umid 0 together with a clear field makes this a control message rather than a new
		// message.
		push(0, "clear", "21");
		assertNotNull("clear is ignored with dismissal sync off", nm.getNotification(21));

		prefs().putBoolean("alerts_sync_dismissals", true).commit();
		// 21 is cleared now, and 23, which has not arrived yet, is remembered, so its later push
		// is stored but not shown. "*" then clears everything.
		push(0, "clear", "21,23");
		assertNull(nm.getNotification(21));
		push(23);
		assertTrue(stored(23));
		assertNull("a message cleared before it came is not shown", nm.getNotification(23));
		push(0, "clear", "*");
		assertEquals(0, nm.size());
		assertTrue(NotificationSyncService.alertsShowing.isEmpty());

		send(server.addApplication("Backup", null), "backup done");
		// A sync control message makes the app fetch the server's messages, which stores message
		// 1.
		push(0, "sync", "1");
		assertTrue("the stand-in's message 1 is synced", stored(1));

		// A new registration id is passed on in a broadcast with an id extra.
		push(0, "registration_id", "gcm-2");
		assertEquals("gcm-2", sent("id").get(0).getStringExtra("id"));
	}

	@Test
	public void bootAndUpgradeRecheckRegistration() throws Exception {
		Prefs.putDeviceProviderId(app, "gcm-1", false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Each of the two broadcasts sends one intent with an id extra, and the second carries the
		// stored gcm-1.
		GcmIntentService s = broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		List<Intent> l = sent("id");
		assertEquals(2, l.size());
		assertEquals("gcm-1", l.get(1).getStringExtra("id"));
		PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
		// Either no wake lock was taken or the latest one was released.
		assertTrue("no wake lock is left held", w == null || !w.isHeld());
		Thread worker = ReflectionHelpers.<Looper>getField(s, "mServiceLooper").getThread();
		s.onDestroy();
		worker.join(2000);
		assertFalse("the destroyed service's worker thread ends", worker.isAlive());
	}

	@Test
	public void soundAndVibrationFollowPreferences() throws Exception {
		// Three iterations give a pattern of a 0 ms delay followed by 150 on and 150 off,
		// repeated: {0, 150, 150, 150, 150, 150} is three 150 ms buzzes.
		prefs().putString("alerts_vibration_iterations", "3").commit();
		push(31);
		Notification n = nm.getNotification(31);
		assertArrayEquals(new long[] { 0, 150, 150, 150, 150, 150 }, n.vibrate);
		assertEquals("android.resource://net.talrorex.pushover/raw/po", n.sound.toString());
		// q set to 1 quiets the message: no sound and an empty vibration pattern.
		push(32, "q", "1");
		assertNull(nm.getNotification(32).sound);
		assertEquals(0, nm.getNotification(32).vibrate.length);
		// s set to "no" drops the sound.
		push(33, "s", "no");
		assertNull(nm.getNotification(33).sound);

		prefs().putBoolean("alerts_tone_alarm", true).commit();
		// Registering 60 s of media for the default sound lets a player created for it start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, n.sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		push(34, "pri", "1");
		// The alarm stream's volume is still 0 here, so playback is not moved to it.
		assertEquals("alarm volume 0: the notification keeps its sound", n.sound, nm.getNotification(34).sound);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		push(35, "pri", "1");
		assertNull("played on the alarm stream instead", nm.getNotification(35).sound);
		// Playback happens on another thread, so this polls up to 100 times at 20 ms, about 2 s,
		// for the first player to reach STARTED.
		for (int t = 0; t < 100 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED); t++) {
			Thread.sleep(20);
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());

		// Any player given the "gone" sound throws IOException when its data source is set.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("android.resource://net.talrorex.pushover/raw/gone")),
			new IOException("no such sound"));
		// The player thread is captured before the push, so the join below waits on the thread
		// that handles the failing sound.
		Thread playerThread = ReflectionHelpers.getStaticField(MediaPlayerThread.class, "instance");
		push(36, "pri", "1", "s", "gone");
		playerThread.join(2000);
		assertFalse("a sound that cannot play ends the player thread", playerThread.isAlive());
		// The failure must also release the static wake lock.
		assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getStaticField(MediaPlayerThread.class, "wakeLock").isHeld());
	}

	/** Hands the services the app started to the one NotificationSyncService, as the system would. */
	private void runSyncService() {
		// Handling one start intent can start another service, so idle() runs after each until
		// none is left. Each intent must be for NotificationSyncService.
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			assertEquals(NotificationSyncService.class.getName(), i.getComponent().getClassName());
			sync.onStartCommand(i, 0, 1);
		}
	}

	@Test
	public void dismissedNotificationIsSyncedToServer() throws Exception {
		prefs().putBoolean("alerts_sync_dismissals", true).commit();
		push(41);
		push(42);
		shadowOf(app).clearStartedServices();
		// Sending the delete intent acts as the user swiping notification 41 away.
		nm.getNotification(41).deleteIntent.send();
		runSyncService();
		assertNull(nm.getNotification(41));
		assertEquals(Collections.singleton(42L), NotificationSyncService.alertsShowing.keySet());
		// The server records the dismissal against this device's uuid.
		assertEquals(Collections.singleton(41L), server.dismissed(Prefs.getDeviceUUID(app)));
		assertTrue("confirmed ids are not sent again", NotificationSyncService.dismissalsToSend.isEmpty());

		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		// The widget's mark-read button dismisses every showing notification, so the server now
		// holds both 41 and 42.
		awm.getViewFor(awm.createWidget(PushoverWidgetProvider.class, R.layout.widget))
			.findViewById(R.id.widget_mark_read_button).performClick();
		runSyncService();
		assertEquals(0, nm.size());
		assertTrue(NotificationSyncService.alertsShowing.isEmpty());
		assertEquals(new HashSet<Long>(Arrays.asList(41L, 42L)), server.dismissed(Prefs.getDeviceUUID(app)));
	}

	/**
	 * Finds the row by identity with the Preference object and clicks it with a freshly built
	 * view; a key missing from the list clicks nothing.
	 */
	private void tapSetting(PreferencesActivity settings, String key) {
		ListView list = settings.getListView();
		Preference row = settings.findPreference(key);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (list.getAdapter().getItem(p) == row) {
				list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
			}
		}
	}

	@Test
	public void groupingTickedInSettingsCollapsesPushes() {
		PreferencesActivity settings = launch(PreferencesActivity.class, null);
		// The licence row opens the web page named "licensing".
		tapSetting(settings, "license_status");
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("licensing", page.getStringExtra("page"));

		// Tapping the row turns grouping on. Dismissal sync is enabled so the clear below takes
		// effect.
		tapSetting(settings, "alerts_group");
		prefs().putBoolean("alerts_sync_dismissals", true).commit();
		push(51);
		push(52);
		push(53);
		// All three pushes collapse into one summary notification posted under id 1.
		assertEquals(1, nm.size());
		assertEquals("3 new Pushover notifications",
			nm.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
		// Clearing 52 recounts the summary to 2 and leaves the remaining lines newest first.
		push(0, "clear", "52");
		Notification n = nm.getNotification(1);
		assertEquals("2 new Pushover notifications", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("[Alarm: disk 53, Alarm: disk 51]",
			Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
	}
}
