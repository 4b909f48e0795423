package net.talrorex.pushover;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the notifications showing and the ids to hide. Clearing cancels the notification and, when
 * dismissal sync is on, sends the ids to the server until a sent_ids intent confirms them. It is
 * bound by GcmIntentService and the DashClock extension and started for DELETE_NOTIFICATIONS.
 * The maps are static so that they outlive one binding, as the notifications themselves do.
 */
public class NotificationSyncService extends Service {
	private static final String TAG = "Pushover/NotificationSyncService";

	/** umid -> "title: message" of each notification showing */
	static ConcurrentHashMap<Long, String> alertsShowing = new ConcurrentHashMap<Long, String>();
	/** umids dismissed elsewhere before their message arrived */
	static ConcurrentHashMap<Long, Boolean> alertsToHide = new ConcurrentHashMap<Long, Boolean>();
	/** dismissed umids the server has not confirmed yet */
	static Set<String> dismissalsToSend = ConcurrentHashMap.newKeySet();

	private final IBinder mBinder = new NotificationSyncBinder();

	public class NotificationSyncBinder extends Binder {
		NotificationSyncService getService() {
			return NotificationSyncService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String sent = intent.getStringExtra("sent_ids");
			if (sent != null) {
				dismissalsToSend.removeAll(Arrays.asList(sent.split(",")));
			}
			if ("net.talrorex.pushover.DELETE_NOTIFICATIONS".equals(intent.getAction())) {
				String id = intent.getStringExtra("id");
				try {
					if ("all".equals(id)) {
						clearAllNotifications(true);
					} else if (id != null) {
						clearNotification(Long.parseLong(id));
					}
				} catch (NumberFormatException e) {
					Log.w(TAG, "bad notification id " + id);
				}
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void clearNotification(long id) {
		clearNotification(id, true);
	}

	public void clearNotification(long id, boolean doDismissalSync) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
		if (doDismissalSync && syncDismissals()) {
			dismissalsToSend.add(String.valueOf(id));
			sendDismissals();
		}
		alertsShowing.remove(id);
		updateMessageCountListeners();
	}

	/**
	 * Without doDismissalSync only the posted notifications go; the showing set stays, as
	 * GcmIntentService re-posts it as one grouped notification.
	 */
	public void clearAllNotifications(boolean doDismissalSync) {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if (doDismissalSync) {
			if (syncDismissals()) {
				for (Long id : alertsShowing.keySet()) {
					dismissalsToSend.add(String.valueOf(id));
				}
				sendDismissals();
			}
			alertsShowing.clear();
		}
		updateMessageCountListeners();
	}

	private boolean syncDismissals() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alerts_sync_dismissals", false);
	}

	/** Sends every dismissal the server has not confirmed yet. */
	private void sendDismissals() {
		if (!dismissalsToSend.isEmpty()) {
			new PushoverRestClient(this).updateDeviceDismissed(TextUtils.join(",", dismissalsToSend));
		}
	}

	public void addShowingNotification(long id, String s) {
		alertsShowing.put(id, s);
	}

	public int alertsShowingCount() {
		return alertsShowing.size();
	}

	/** The showing texts, one a line. */
	public String alertSummary() {
		return TextUtils.join("\n", alertsShowing.values());
	}

	/** Tells the lists, the widget and DashClock that the messages or the count changed. */
	public void updateMessageCountListeners() {
		sendBroadcast(new Intent("net.talrorex.pushover.NEW_MESSAGE"));
	}
}
