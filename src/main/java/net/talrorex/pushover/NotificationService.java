/*
 * Receives push messages from Firebase Cloud Messaging and routes each one to a stored account. It
 * then either runs it as a control command, or stores it and shows it as an Android notification.
 * onMessageReceived makes one long pass: it turns the data payload into a Bundle, picks the
 * account, undoes transport and end-to-end encryption, runs any clear, logs, sync or chanrev
 * command, and parses the message fields into ContentValues for MessageDatabase. After storing, it
 * waits briefly for the app icon and any attachment and schedules a background sync. It then
 * either leaves the message to a visible activity or builds a grouped, picture or messaging-style
 * notification. The active-notification map kept in AppSettings carries across calls and decides
 * grouping, the count and the inbox lines.
 */
package net.talrorex.pushover;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import plugin.PluginIntents;

import common.AppLog;
import common.ApiClient;

import core.Account;
import core.Notifications;
import core.MessageDatabase;
import core.EncryptionKeyStore;
import core.FieldCrypto;
import core.MessageSyncher;
import core.AppSettings;
import core.AppUtils;
import core.MediaPlayerThread;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.talrorex.pushover.tasker.PushoverTaskerPluginActivity;
import net.talrorex.pushover.ui.MessageHistoryActivity;
import net.talrorex.pushover.ui.MessageViewActivity;
import net.talrorex.pushover.util.MessageSyncherThrottler;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {
	public static final Integer defaultCode = 6;

	/**
	 * Packs one message into a Bundle for a plugin query broadcast. Each null string becomes "" so
	 * a receiver always finds every key, and the id goes out as decimal text rather than a long.
	 * It is called on both the visible-activity path and the notification path, which come after
	 * storage and the hide check, so messages dropped or hidden earlier are never broadcast.
	 */
	private void broadcastMessageToTasker(long id, String title, String message, String application,
	                                      String url, String url_title, int priority, String message_html, boolean quiet) {
		Bundle extras = new Bundle();
		extras.putString("id", id + "");
		extras.putString("title", (title == null ? "" : title));
		extras.putString("message", (message == null ? "" : message));
		extras.putString("application", (application == null ? "" : application));
		extras.putString("url", (url == null ? "" : url));
		extras.putString("url_title", (url_title == null ? "" : url_title));
		extras.putInt("priority", priority);
		extras.putString("message_html", (message_html == null ? "" : message_html));
		extras.putBoolean("quiet", quiet);

		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
		fire.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
				PushoverTaskerPluginActivity.class.getName());
		PluginIntents.Query.putData(fire, extras);

		sendBroadcast(fire);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Data values from FCM are strings. Going through JSONObject and reading back with
		// getString gives a Bundle of strings, which every later step reads with a (String) cast.
		// A key that fails conversion is logged and skipped, and the rest of the bundle stays
		// intact.
		Map<String, String> dataMap = remoteMessage.getData();
		JSONObject jData = new JSONObject(dataMap);
		Iterator<String> it = jData.keys();
		Bundle fcmMessageBundle = new Bundle();
		String currentKey;
		while(it.hasNext()) {
			try {
				currentKey = it.next();
				fcmMessageBundle.putString(currentKey, jData.getString(currentKey));
			} catch(JSONException e) {
				AppLog.exception("Pushover/NotificationService", "failed json->bundle conversion", e);
			}
		}

		Context context = getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Route the message to the account matching its `eid`. With exactly
		// one account and no `eid` in the payload, fall back to that account;
		// otherwise drop the message if nothing matches.
		String stampedEid = (String) fcmMessageBundle.get("eid");
		Account targetAccount = null;
		if (stampedEid != null && !stampedEid.isEmpty()) {
			targetAccount = Account.findByEid(context, stampedEid);
		}
		// Example: with two accounts and no eid, count is 2, so the message is dropped. With one
		// account and an eid that matches nothing, the eid is non-empty, so the fallback is
		// skipped and the message is dropped too.
		if (targetAccount == null
			&& (stampedEid == null || stampedEid.isEmpty())
			&& Account.count(context) == 1) {
			List<Account> all = Account.getAll(context);
			if (!all.isEmpty()) targetAccount = all.get(0);
		}
		if (targetAccount == null) {
			AppLog.error("Pushover/NotificationService",
				"no account matches eid \"" + stampedEid + "\", dropping FCM message");
			return;
		}

		// does this look encrypted?

		String incoming_encrypted_msg = (String) fcmMessageBundle.get("e");
		// The eid has already been used for routing, so the account secret is known before
		// decryption. The decrypted bundle replaces fcmMessageBundle wholesale, so every later
		// lookup, including the control keys and uu, reads from the decrypted fields.
		if (incoming_encrypted_msg != null && !incoming_encrypted_msg.equals("")) {
			int ev_int = 1;

			try {
				// Any ev other than the exact string "2", including a missing one, decrypts as
				// version 1.
				String encV = (String) fcmMessageBundle.get("ev");

				if (encV != null && encV.equals("2")) {
					ev_int = 2;
				}

				fcmMessageBundle = AppUtils.decryptMessage(incoming_encrypted_msg, targetAccount.secret, ev_int);
			} catch (Exception e) {
				// decryption failed, alert the user
				AppLog.exception("Pushover/NotificationService", "error decrypting version " + ev_int + " notification: " + incoming_encrypted_msg, e);

				// This failure posts a fixed notice under notification id -1 with request code -1.
				// The two e2ee failures below use -2 and -3, so each kind of error replaces only
				// its own earlier notice.
				NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder
						(context, AppUtils.channelFor(this, 0, "po", true));

				notifyBuilder.setAutoCancel(true);
				notifyBuilder.setContentTitle("Error decrypting Pushover notification");
				notifyBuilder.setContentText("Error code: " + e.getMessage());
				notifyBuilder.setTicker("Error decrypting Pushover notification");

				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover_emergency);

				Notification notice = notifyBuilder.build();
				Intent clickIntent = new Intent(this, MessageHistoryActivity.class);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent occ = PendingIntent.getActivity(this, -1, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				notice.contentIntent = occ;

				nm.notify(-1, notice);

				return;
			}
		}

		// hide messages?
		String msgs_to_remove = (String) fcmMessageBundle.get("clear");
		// The control keys are checked in the order clear, logs, sync, chanrev, and the first one
		// present ends the call. A payload carrying two commands runs only the first, and no
		// command is stored as a message.
		if (msgs_to_remove != null && !msgs_to_remove.equals("")) {
			AppLog.info("Pushover/NotificationService", "control message to clear notifications: " + msgs_to_remove);

			// With the dismissal-sync preference off, the clear command is still consumed and
			// returns without touching any notification.
			boolean sync_dismissals = prefs.getBoolean("alerts_sync_dismissals", false);
			if (sync_dismissals) {
				if (msgs_to_remove.equals("*")) {
					nm.cancelAll();
				} else {
					// Example: "5,,7" splits into "5", "" and "7". The empty piece is skipped, and
					// a non-numeric piece only logs a warning, so the remaining ids are still
					// cleared. nm.cancel takes an int, so intValue keeps only the low 32 bits of
					// the id, the same as the (int) casts used when posting.
					String[] ids = msgs_to_remove.split(",");
					for (String id_str : ids) {
						try {
							if (!id_str.equals("")) {
								Long id = Long.parseLong(id_str, 10);

								AppSettings.removeNotification(context, id);

								nm.cancel(id.intValue()); // actually remove it
							}
						} catch (Exception e) {
							AppLog.warn("Pushover/NotificationService", "error clearing notification id " + id_str + ": " + e);
						}
					}
				}
			}

			return;


		}

		// send debug logs?
		String send_logs = (String) fcmMessageBundle.get("logs");
		if (send_logs != null && !send_logs.equals("")) {
			AppLog.info("Pushover/NotificationService", "control message to send debug logs");

			AppLog.sendLogs();

			return;
		}

		// force sync?
		String force_sync = (String) fcmMessageBundle.get("sync");
		if (force_sync != null && !force_sync.equals("")) {
			AppLog.info("Pushover/NotificationService", "control message to sync");

			// no handler to report back to
			MessageSyncher syncher = new MessageSyncher(null, context);
			syncher.sync();
			return;
		}

		// bump notification channel revision?
		String channel_rev = (String) fcmMessageBundle.get("chanrev");
		if (channel_rev != null && !channel_rev.equals("")) {
			AppLog.info("Pushover/NotificationService", "control message to increment notification channel revision");

			// The revision is saved before AppUtils.updateChannels is called. Example: revision 4
			// is stored as 5, then the channels are updated.
			long new_rev = AppSettings.getChannelRevision(context) + 1;

			AppSettings.setChannelRevision(context, new_rev);

			AppUtils.updateChannels(context);

			return;
		}

		// If the message names a user (`uu`), it must match the account
		// we routed to via `eid`; refuse to store it in the wrong account.
		String msgUu = (String) fcmMessageBundle.get("uu");
		// This check runs after the control commands, so those run with no uu match at all. A
		// missing or empty uu passes.
		if (msgUu != null && !msgUu.isEmpty()
			&& !msgUu.equals(targetAccount.userKey)) {
			AppLog.error("Pushover/NotificationService",
				"notification uu " + msgUu + " does not match routed account "
				+ targetAccount.userKey);
			return;
		}

		// End-to-end encrypted notification? Decrypt the visible fields
		// with the key stored for this account; without a key, show an
		// error instead of the message.
		String e2eeFlag = (String) fcmMessageBundle.get("e2ee");
		if (e2eeFlag != null && e2eeFlag.equals("1")) {
			// The key is looked up by the routed account's user key only, so no other account's
			// key is ever tried.
			byte[] encKey = EncryptionKeyStore.load(context, targetAccount.userKey);
			if (encKey == null) {
				AppLog.error("Pushover/NotificationService", "received e2ee:1 message for account "
					+ targetAccount.userKey + " but no encryption key is configured");
				NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder
						(context, AppUtils.channelFor(this, 0, "po", true));
				notifyBuilder.setAutoCancel(true);
				notifyBuilder.setContentTitle("Encrypted Pushover notification");
				notifyBuilder.setContentText("No encryption key configured for this account; open Pushover settings to set one.");
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover_emergency);
				Notification notice = notifyBuilder.build();
				Intent clickIntent = new Intent(this, MessageHistoryActivity.class);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent occ = PendingIntent.getActivity(this, -2, clickIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notice.contentIntent = occ;
				nm.notify(-2, notice);
				return;
			}
			try {
				// Replace the visible fields with their decrypted form.
				String[] encFields = new String[]{"title", "message", "url", "urlt"};
				// Fields are decrypted in place in the bundle, and empty or missing ones are left
				// as they are. A failure on any field abandons the whole message with notification
				// -3, so a partly decrypted message is never stored.
				for (String fieldKey : encFields) {
					String val = (String) fcmMessageBundle.get(fieldKey);
					if (val != null && !val.isEmpty()) {
						String dec = FieldCrypto.decrypt(val, encKey);
						fcmMessageBundle.putString(fieldKey, dec);
					}
				}
				AppLog.debug("Pushover/NotificationService", "decrypted e2ee fields for account "
					+ targetAccount.userKey);
			} catch (Exception ex) {
				AppLog.exception("Pushover/NotificationService", "e2ee field decryption failed for account "
					+ targetAccount.userKey, ex);
				NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder
						(context, AppUtils.channelFor(this, 0, "po", true));
				notifyBuilder.setAutoCancel(true);
				notifyBuilder.setContentTitle("Error decrypting Pushover notification");
				notifyBuilder.setContentText("E2EE error: " + ex.getMessage());
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover_emergency);
				Notification notice = notifyBuilder.build();
				Intent clickIntent = new Intent(this, MessageHistoryActivity.class);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent occ = PendingIntent.getActivity(this, -3, clickIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notice.contentIntent = occ;
				nm.notify(-3, notice);
				return;
			}
		}

		long id;

		try {
			// "" + null yields the text "null", so a missing id or umid fails parseLong and the
			// message is dropped after logging. A value outside the long range fails the same way.
			id = Long.parseLong("" + (String) fcmMessageBundle.get("id"));
		} catch (Exception e) {
			AppLog.exception("Pushover/NotificationService", "error parsing gcm message id", e);

			return;
		}
		long umid;

		try {
			umid = Long.parseLong("" + (String) fcmMessageBundle.get("umid"));
		} catch (Exception e) {
			AppLog.exception("Pushover/NotificationService", "error parsing gcm user message id", e);

			return;
		}

		ContentValues msgFields = new ContentValues();

		String title = (String) fcmMessageBundle.get("title");

		msgFields.put("title", title);

		String message = (String) fcmMessageBundle.get("message");

		msgFields.put("message", message);

		// Only the exact string "1" marks the message quiet. The flag feeds the sound and channel
		// choice and the plugin broadcast.
		String quiet_str = (String) fcmMessageBundle.get("q");
		boolean quiet = false;
		if (quiet_str != null && quiet_str.equals("1")) {
			quiet = true;
		}

		// The numeric priority drives most later branches. Below 2, duplicates and hidden messages
		// stop early. At 2 and above the message gets the emergency icon, max priority and an
		// acknowledge action. At 1 and above it gets the message category and possible alarm
		// playback. At -2 it is never posted as a notification.
		int priority = Integer.parseInt((String) fcmMessageBundle.get("pri"));

		msgFields.put("priority", priority);

		String application = (String) fcmMessageBundle.get("app");

		msgFields.put("app", application);

		long aid = Long.parseLong((String) fcmMessageBundle.get("aid"));

		msgFields.put("aid", aid);

		String icon = (String) fcmMessageBundle.get("icon");

		msgFields.put("icon", icon);

		// Dates are Unix seconds. A missing date, or one of 0 or less, stores the current time,
		// but the local date keeps its parsed value. So with 0, setWhen is skipped and the
		// messaging timestamp uses the current clock.
		String date_str = (String) fcmMessageBundle.get("date");
		long date = date_str != null ? Long.parseLong(date_str) : 0;

		// without a usable date, store the device time
		if (date_str == null || date <= 0) {
			msgFields.put("date", System.currentTimeMillis() / 1000l);
		} else {
			msgFields.put("date", date);
		}

		// queued date?
		if (fcmMessageBundle.get("qdate") != null) {
			long qdate = Long.parseLong((String) fcmMessageBundle.get("qdate"));

			if (qdate > 0) {
				msgFields.put("queued_date", qdate);
			}
		}

		// expiring?
		long expiring = 0;
		// exp is compared in seconds against now, and a message already past it returns before
		// storage. Example: exp 1000 with now 1005 is dropped. A value of 0 or less is stored
		// without this check and later skips setTimeoutAfter.
		if (fcmMessageBundle.get("exp") != null) {
			expiring = Long.parseLong((String) fcmMessageBundle.get("exp"));

			if (expiring > 0) {
				// ignore messages that already expired
				long now = System.currentTimeMillis() / 1000;

				if (expiring < now) {
					AppLog.info("Pushover/NotificationService", "message " + id + " already expired, ignoring");
					return;
				}
			}

			msgFields.put("expiration_date", expiring);
		}

		String url = (String) fcmMessageBundle.get("url");

		msgFields.put("url", url);

		String url_title = (String) fcmMessageBundle.get("urlt");

		msgFields.put("url_title", url_title);

		String ack_id_str = (String) fcmMessageBundle.get("rec");

		msgFields.put("receipt", ack_id_str);

		// Only the exact string "1" stores the message as acked; anything else, including a
		// missing value, stores 0.
		String acked = (String) fcmMessageBundle.get("ack");
		msgFields.put("acked", ((acked != null && acked.equals("1")) ? 1 : 0));

		if (fcmMessageBundle.get("sub") != null) {
			long sub = Long.parseLong((String) fcmMessageBundle.get("sub"));
			msgFields.put("sub_id", sub);
		}

		// message_html starts as the plain message and goes only to the plugin broadcast. With
		// html above 0 it becomes mhtml even when that is missing, while the stored message is
		// replaced only by a non-empty mhtml. is_html is stored whenever html is present,
		// including 0.
		String html_str = (String) fcmMessageBundle.get("html");
		String message_html = message;

		if (html_str != null) {
			int html = Integer.parseInt(html_str);

			if (html > 0) {
				String html_message_str = (String) fcmMessageBundle.get("mhtml");
				message_html = html_message_str;
				if (html_message_str != null && !html_message_str.equals("")) {
					msgFields.put("message", html_message_str);
				}
			}

			msgFields.put("is_html", html);
		}

		String mono_str = (String) fcmMessageBundle.get("mono");
		if (mono_str != null) {
			int mono = Integer.parseInt(mono_str);

			msgFields.put("is_monospace", mono);
		}

		// The attachment columns are written only for a non-empty attid. The status starts at
		// Notifications.initialStatus and the last-fetch time is in seconds; the same uuid drives
		// the fetch wait and the picture style below.
		String attachment_uuid = (String) fcmMessageBundle.get("attid");
		if (attachment_uuid != null && !attachment_uuid.equals("")) {
			msgFields.put("attachment_uuid", attachment_uuid);
			msgFields.put("attachment_filename", (String) fcmMessageBundle.get("attfn"));
			msgFields.put("attachment_content_type", (String) fcmMessageBundle.get("attct"));
			msgFields.put("attachment_status", Notifications.initialStatus);
			msgFields.put("attachment_last_fetch", System.currentTimeMillis() / 1000);
		}

		// The sound name is not stored; it only picks the notification channel and the sound uri.
		String sound = (String) fcmMessageBundle.get("s");

		AppLog.info("Pushover/NotificationService", "received " + (quiet ? "quiet " : "") +
				"FCM message from " + application + " with id " + id +
				" (umid " + umid + ") for eid " + stampedEid +
				(priority != 0 ? " (priority " + priority + ")" : ""));


		// store message
		MessageDatabase db = new MessageDatabase(context);
		// store it under the account it was routed to
		msgFields.put("account_id", targetAccount.id);
		// A false result is treated as an id already stored. The duplicate is dropped unless it is
		// priority 2 or higher, which falls through so a repeated emergency can notify again.
		boolean newInsert = db.insertMessage(id, msgFields);

		if (!newInsert && priority < 2) {
			AppLog.info("Pushover/NotificationService", "didn't insert for " + id + " (already did?)");
			return;
		}

		// if we're now inserting an emergency, check if we've already
		// acked it and, if we have, ack it again
		if (!newInsert && priority >= 2) {
			// An already-acked emergency only re-sends the acknowledgement for its receipt through
			// the routed account and shows nothing.
			if (db.isAcked(id)) {
				AppLog.info("Pushover/NotificationService", "already acked message " + id + ", re-sending ack for " + ack_id_str);

				new ApiClient(this, targetAccount).acknowledge(ack_id_str);

				return;
			}
		}

		// see if we were asked to hide this particular message
		// (note we still want to store it!)
		boolean hide_specific = priority < 2 && AppSettings.isHidden(context, Long.valueOf(umid));
		// Hiding is keyed by umid and used once: clearHidden removes the mark, so a later message
		// with the same umid would be shown. Priorities of 2 and above ignore the mark entirely.
		if (hide_specific) {
			AppSettings.clearHidden(context, umid);

			AppLog.info("Pushover/NotificationService", "got previous notice to hide notification " + umid);

			return;
		}

		Bitmap app_icon = null;

		// There are up to three lookups with two one-second sleeps, so this thread waits at most
		// about two seconds. An exception and a still-missing icon both leave app_icon null for
		// the fallback below.
		if (icon != null && !icon.equals("")) {
			// try to load it up to 3 times
			try {
				app_icon = db.appIcon(application, aid);

				if (app_icon == null) {
					AppLog.info("Pushover/NotificationService", "app icon for " + application + " (" + icon + ") still fetching, waiting");
					SystemClock.sleep(1000);
					app_icon = db.appIcon(application, aid);

					if (app_icon == null) {
						AppLog.warn("Pushover/NotificationService", "app icon for " + application + " still fetching, waiting some more");
						SystemClock.sleep(1000);
						app_icon = db.appIcon(application, aid);
					}
				}
			} catch (Exception e) {
				AppLog.exception("Pushover/NotificationService", "error fetching app icon:", e);
			}

			if (app_icon == null) {
				AppLog.info("Pushover/NotificationService", "app icon for " + application + " never fetched, using fallback icon");
			}
		}

		// The large icon, the wearable badge and the messaging Person all draw app_icon. Every
		// path that reaches them uses either the fetched icon or this resource.
		if (app_icon == null) {
			// something went wrong, fall back to generic icon
			app_icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_stat_pushover);
		}

		String attachment_path = null;

		if (attachment_uuid != null && !attachment_uuid.equals("")) {
			Notifications notifications = new Notifications(this);

			// request an attachment fetch, and then wait for it
			notifications.requestFetch(attachment_uuid);

			// requestFetch starts the download, and the loop polls cachedPath every 500 ms for up
			// to 10 tries, about 5 seconds in all. Example: the log after the fourth miss reads
			// 2000ms. An exception stops waiting at once, and a null path means the notification
			// is shown without the picture.
			int tries = 0;
			while (tries < 10) {
				try {
					SystemClock.sleep(500);

					attachment_path = Notifications.cachedPath(this, attachment_uuid);

					if (attachment_path != null) {
						break;
					} else {
						tries++;

						AppLog.debug("Pushover/NotificationService", "attachment " + attachment_uuid + " still fetching after " + (tries * 500) + "ms, waiting");
					}
				} catch (Exception e) {
					AppLog.exception("Pushover/NotificationService", "error fetching attachment:", e);

					break;
				}
			}

			if (attachment_path == null) {
				AppLog.info("Pushover/NotificationService", "failed waiting for fetch of attachment " + attachment_uuid);
			}
		}

		// The sound uri is resolved once and serves both foreground playback and alarm-stream
		// playback; a null result skips both.
		Uri sound_uri = AppUtils.soundUri(context, priority, sound, quiet);

		// sync messages in the background once connected
		Constraints syncerConstraints = new Constraints.Builder()
			.setRequiredNetworkType(NetworkType.CONNECTED)
			.build();

		// REPLACE on the unique name means each new message cancels a pending sync and restarts
		// the 2 second delay. A burst of messages therefore leads to one sync about 2 seconds
		// after the last one, once a network is connected.
		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MessageSyncherThrottler.class)
			// wait 2 seconds before syncing
			.setInitialDelay(2, TimeUnit.SECONDS)
			.setConstraints(syncerConstraints)
			.build();

		WorkManager.getInstance(context).enqueueUniqueWork("sync_messages", ExistingWorkPolicy.REPLACE, workRequest);

		// if MessageHistoryActivity is visible just have it reload
		if (MessageHistoryActivity.visible || MessageViewActivity.resumed
			|| priority == -2) {
			// Priority -2 takes this path even with no activity open. It is stored and broadcast
			// but never posted, and it is not added to the active notifications, so grouping
			// counts ignore it.
			AppLog.info("Pushover/NotificationService", "visible:" + (MessageHistoryActivity.visible ? "MHA" : "") + (MessageViewActivity.resumed ? "MVA" : "") + ", not displaying notification");

			// if someone is listening, push it through.
			broadcastMessageToTasker(id, title, message, application, url, url_title, priority, message_html, quiet);

			// The NEW_MESSAGE broadcast that follows is limited by setPackage to this app's own
			// receivers.
			AppUtils.markSeen(context, umid, true);

			// let our own activities know about the new message
			context.sendBroadcast(new Intent(
				"net.talrorex.pushover.NEW_MESSAGE").setPackage(getApplicationContext().getPackageName()));

			if (prefs.getBoolean("alerts_tone_in_foreground", false) && sound_uri != null) {
				AppLog.info("Pushover/NotificationService", "playing alert in foreground: " + sound_uri);

				// start ringing through mediaplayer
				Message alert = new Message();

				alert.what = 3;

				alert.obj = sound_uri;

				try {
					// The handler message carries the sound uri in obj. A failure to start
					// MediaPlayerThread is only logged, and the call still returns without posting
					// a notification.
					MediaPlayerThread.getInstance(context).sendMessage(alert);
				} catch (Exception e) {
					AppLog.exception("Pushover/NotificationService", "failed starting MediaPlayerThread to play " + sound_uri, e);
				}
			}
			return;
		}

		// group_alerts holds the string "true" or "false", and every later branch compares it with
		// equals("true").
		String group_alerts = prefs.getBoolean("alerts_group", false) ? "true" : "false";

		Map<Long, String> activeMap = new TreeMap<>();

		try {
			// A NullPointerException here is logged and the empty TreeMap is kept. The count then
			// becomes 1, which turns grouping off for this message.
			activeMap = AppSettings.getActiveNotifications(context);
		} catch (NullPointerException e) {
			AppLog.error("Pushover/NotificationService", "NPE walking active notifications");
		}

		// increase the count because we got the current message
		int numNotifications = activeMap.size() + 1;

		// Example: with grouping on and 3 active notifications, numNotifications is 4 and one
		// summary shows 4 lines; with none active it is 1, and the message is shown on its own.
		// With grouping off, more than 20 tracked notifications cancels one before posting.
		if (group_alerts.equals("true") && numNotifications <= 1) {
			// nothing to group with yet
			group_alerts = "false";
		} else if (!group_alerts.equals("true") && activeMap.size() > 20) {
			// too many separate notifications, drop the one with the lowest id
			Iterator<Map.Entry<Long, String>> activeIt = activeMap.entrySet().iterator();
			if (activeIt.hasNext()) {
				Long oldestId = activeIt.next().getKey();
				AppSettings.removeActiveNotification(context, oldestId);
				nm.cancel((int) oldestId.longValue());
			}
		}

		broadcastMessageToTasker(id, title, message, application, url, url_title, priority, message_html, quiet);

		// record how many notifications are being displayed
		AppUtils.recordNotificationCount(this, numNotifications);

		NotificationCompat.Builder notifyBuilder;

		notifyBuilder = new NotificationCompat.Builder
			(context, AppUtils.channelFor(this, priority, sound, quiet));

		notifyBuilder.setAutoCancel(true);
		notifyBuilder.setContentText(message);
		notifyBuilder.setTicker(((title != null && !title.equals("")) ? title : application) + ": " + message);

		if (group_alerts.equals("true")) {
			notifyBuilder.setNumber(numNotifications);

		} else {
			notifyBuilder.setNumber(1);
		}

		// The grouped path is posted under the fixed id 1 below, so each new grouped message
		// replaces the previous summary instead of adding another.
		if (group_alerts.equals("true")) {
			// grouped notifications list every active message in inbox style
			NotificationCompat.InboxStyle notifyInboxStyle = new NotificationCompat.InboxStyle();

			try {
				for (Map.Entry<Long, String> messageTitle : activeMap.entrySet()) {
					notifyInboxStyle.addLine(messageTitle.getValue());
				}
			} catch (NullPointerException e) {
				AppLog.error("Pushover/NotificationService", "NPE walking active notifications");
			}

			notifyInboxStyle.addLine(message);

			notifyBuilder.setContentTitle("" + numNotifications + " new Pushover notification" + (numNotifications == 1 ? "" : "s" ));
			notifyBuilder.setStyle(notifyInboxStyle);

			// even if there were a series of low priority messages, make
			// this pop if there's an emergency
			if (priority >= 2) {
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover_emergency);
			} else {
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover);
			}

			if (group_alerts.equals("true")) {
				AppUtils.refreshNotifications(context, false, false);
			}
		} else {
			// if we have an actual title, make that the header and only
			// put the app name if that doesn't exist
			notifyBuilder.setContentTitle((title != null && !title.equals("")) ? title : application );

			// scale the large icon on high density screens
			if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
				// On extra-high-density screens the icon is scaled to a square of the icon_large
				// dimension, in pixels, with filtering.
				int largeIconSize = (int) getResources().getDimension(
					R.dimen.icon_large);
				Bitmap largeIcon = Bitmap.createScaledBitmap(
					app_icon,
					(int)getResources().getDimension(R.dimen.icon_large),
					largeIconSize,
					true);

				notifyBuilder.setLargeIcon(largeIcon);
			} else {
				notifyBuilder.setLargeIcon(app_icon);
			}

			// Priority 2 and above maps to MAX, 1 maps to HIGH, and everything else, such as 0 or
			// -1, maps to DEFAULT.
			if (priority >= 2) {
				notifyBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			} else if (priority == 1) {
				notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			} else {
				notifyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			}

			if (priority >= 2) {
				Intent ackIntent = new Intent(this, MessageHistoryActivity.class);
				ackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ackIntent.putExtra("ack_id", id);
				ackIntent.putExtra("receipt", ack_id_str);
				ackIntent.putExtra("ack_token", AppSettings.getAckToken(this));
				// umid is the request code, so each notification keeps its own action; the action
				// name keeps it apart from the click intent, which has the same request code.
				ackIntent.setAction("net.talrorex.pushover.ACKNOWLEDGE");
				notifyBuilder.addAction(
					R.drawable.ic_stat_pushover,
					"Acknowledge",
					PendingIntent.getActivity(
						context,
						(int) umid,
						ackIntent,
						PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE
					)
				);
			}

			if (url != null && !url.equals("")) {
				// The URL action shares request code umid with the ack and click intents. Its
				// ACTION_VIEW and data uri keep it a separate PendingIntent. Without a url_title,
				// the label is "Open " followed by the raw url.
				Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				PendingIntent pending_url = PendingIntent.getActivity(context, (int) umid,
						openUrlIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

				String actionUrlTitle;
				if (url_title != null && !url_title.equals("")) {
					actionUrlTitle = url_title;
				} else {
					actionUrlTitle = "Open " + url;
				}
				notifyBuilder.addAction(
					R.drawable.ic_stat_pushover,
					actionUrlTitle,
					pending_url
				);
			}

			if (priority >= 2) {
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover_emergency);
			} else {
				notifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover);
			}

			if (date > 0) {
				// Seconds become milliseconds; for example 1000 becomes 1000000.
				notifyBuilder.setWhen(date * 1000);
			}

			// if it has an expiration date, automatically clear it
			if (expiring > 0) {
				// The expiry was already checked against now above, so this is the remaining time
				// in seconds. Example: an exp 90 seconds away gives setTimeoutAfter(90000).
				long timeFromNow = expiring - (System.currentTimeMillis() / 1000);

				AppLog.info("Pushover/NotificationService", "expiring notification for " + id + " in " + timeFromNow + " sec(s)");

				notifyBuilder.setTimeoutAfter(timeFromNow * 1000); // it wants millis
			}

			// group notifications per application
			if (Build.VERSION.SDK_INT >= 36) {
				// The group key uses the app id, so one app's notifications stack together; the
				// grouping applies only from SDK 36.
				notifyBuilder.setGroup("net.talrorex.Pushover." + aid);
				// Every message in the group still alerts.
				notifyBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL);
			}

			// draw the app icon onto the badge as the wearable background;
			// the notification works without it
			try {
				// The badge is copied into a mutable ARGB_8888 bitmap because a Canvas draws only
				// into a mutable bitmap. Any failure leaves the notification without a wearable
				// background.
				Bitmap badgeImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_notification_badge).copy(Bitmap.Config.ARGB_8888, true);
				Canvas drawCanvas = new Canvas(badgeImage);
				drawCanvas.drawBitmap(app_icon, 164, 114, (new Paint(Paint.FILTER_BITMAP_FLAG)));

				notifyBuilder.extend(new NotificationCompat.WearableExtender().setBackground(badgeImage));
			} catch (Exception e) {
			}
		}

		// The message is recorded under umid with its text after the builder is set up but before
		// posting. The next grouped summary reads this text as an inbox line, and the map's size
		// feeds the next count. Messages that returned earlier never reach this line.
		AppSettings.addActiveNotification(context, umid, message);

		if (priority >= 1) {
			notifyBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
		}

		Notification notice;
		// A grouped summary keeps the inbox style. An image attachment that finished fetching gets
		// the big picture style. Everything else, including a non-image attachment or one still
		// fetching, gets the messaging style.
		if (group_alerts.equals("true")) {
			notice = notifyBuilder.build();
		} else if (attachment_path != null && Notifications.isImage(this, attachment_uuid)) {
			NotificationCompat.BigPictureStyle notifyBigPicStyle = new
					NotificationCompat.BigPictureStyle(notifyBuilder);

			notifyBigPicStyle.setSummaryText(message);

			Bitmap resizedbmp;
			// The picture is requested at 500 by 500; a null result posts the notification without
			// a picture.
			resizedbmp = Notifications.scaledBitmap(this, attachment_uuid, 500, 500);

			if (resizedbmp == null) {
				AppLog.error("Pushover/NotificationService", "failed resizing attachment, returned null");

				notice = notifyBuilder.build();
			} else {
				AppLog.debug("Pushover/NotificationService", "resized attachment to " + resizedbmp.getByteCount() + " bytes");

				notifyBigPicStyle.bigPicture(resizedbmp);
				// hide the large icon in the expanded view
				notifyBigPicStyle.bigLargeIcon((Bitmap) null);

				notice = notifyBuilder.setStyle(notifyBigPicStyle).build();
			}
		} else {
			// messaging style, with the title (or app) as the sender
			String titleOrApp = (title == null || title.equals("")) ? application : title;

			IconCompat personIcon = IconCompat.createWithBitmap(app_icon);
			// The key is application plus aid, so messages from the same app share one sender
			// identity, while the self Person named from a string resource stands for the device
			// user.
			Person person = new Person.Builder()
				.setName(titleOrApp)
				.setIcon(personIcon)
				.setKey(application + ":" + aid)
				.build();

			Person self = new Person.Builder().setName(getString(R.string.messaging_self_name)).build();
			NotificationCompat.MessagingStyle notifyStyle = new NotificationCompat.MessagingStyle(self);

			notifyStyle.addMessage(message,
				date > 0 ? date * 1000 : System.currentTimeMillis(), person);

			notice = notifyBuilder.setStyle(notifyStyle).build();
		}

		// play high-priority sounds through the alarm stream, if enabled
		if (priority >= 1 && sound_uri != null) {
			// The volume preference is stored as a string with "0" as its default; a non-numeric
			// value throws, is logged, and the notification keeps its own sound. The sound is
			// cleared only after startAlarm returns, so it never plays on both streams.
			if (prefs.getBoolean("alerts_tone_alarm", false)) {
				try {
					int alert_volume = Integer.parseInt(prefs.getString("alerts_tone_alarm_volume", "0"));

					AppLog.info("Pushover/NotificationService", "playing " + sound_uri + " through alarm channel with volume " + alert_volume);

					AlarmPlaybackService.startAlarm(this, sound_uri, alert_volume);
					// neutralize notification sound, AlarmPlaybackService plays it
					notice.sound = null;
				} catch (Exception e) {
					AppLog.exception("Pushover/NotificationService", "couldn't play high-priority alarm sound", e);
				}
			}
		}

		// clicking the notification shows the history
		Intent clickIntent = new Intent(this, MessageHistoryActivity.class);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A grouped click opens the history without an id. It uses request code 0 without
		// CANCEL_CURRENT, so one PendingIntent is reused. Individual clicks carry the id and use
		// umid with CANCEL_CURRENT, replacing any older intent for the same umid.
		if (!group_alerts.equals("true")) {
			clickIntent.putExtra("id", id);
		}

		PendingIntent occ = null;
		if (group_alerts.equals("true")) {
			occ = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			occ = PendingIntent.getActivity(this, (int) umid, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		notice.contentIntent = occ;

		// deletion receiver
		Intent notAckIntent = new Intent(context, NotificationDeleter.class);
		// NotificationDeleter gets "all" for a summary or the umid for a single notice. The
		// broadcast is one-shot, and its request code is umid even for a summary.
		if (group_alerts.equals("true")) {
			notAckIntent.putExtra("id", "all");
		} else {
			notAckIntent.putExtra("id", "" + umid);
		}

		notice.deleteIntent = PendingIntent.getBroadcast(
			context, (int) umid, notAckIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		try {
			if (group_alerts.equals("true")) {
				// The summary always uses id 1. Individual notices use umid truncated to int, so a
				// repeat of the same umid updates the existing notification.
				nm.notify(1, notice);
			} else {
				nm.notify((int)umid, notice);
			}
		} catch (SecurityException e) {
			// fall back to a plain error notification
			AppLog.exception("Pushover/NotificationService", "SecurityException when generating notification with sound " + sound + " and attachment " + attachment_path + ": ", e);

			// The fallback is a text-only notice on a channel chosen with a null sound, reusing
			// the click intent. It is posted under umid even in grouped mode, and a second
			// SecurityException is only logged.
			NotificationCompat.Builder errorNotifyBuilder = new NotificationCompat.Builder
					(context, AppUtils.channelFor(this, priority, null, quiet));
			errorNotifyBuilder.setSmallIcon(R.drawable.ic_stat_pushover);
			errorNotifyBuilder.setAutoCancel(true);
			errorNotifyBuilder.setContentText("Error posting Pushover notification, check storage permissions");
			NotificationCompat.BigTextStyle safeStyle = new
					NotificationCompat.BigTextStyle(errorNotifyBuilder);
			safeStyle.bigText("Error posting Pushover notification, check storage permissions");

			// rebuild and hope it works
			Notification noticefallback = safeStyle.build();
			noticefallback.contentIntent = occ;
			try {
				nm.notify((int)umid, noticefallback);
			} catch (SecurityException e2) {
				AppLog.exception("Pushover/NotificationService", "SecurityException when trying to catch SecurityException!", e2);
			}
		}
	}

	@Override
	public void onNewToken(String token) {
		// Stores the new FCM registration token in AppSettings, labelled with "onNewToken" as its
		// source; nothing else happens here.
		AppSettings.setToken(this, token, "onNewToken");
	}
}
