package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a dismissed notification and passes its id (a umid, or "all") on
 * to NotificationSyncService.
 */
public class NotificationDeleter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, NotificationSyncService.class);
		i.setAction("net.talrorex.pushover.DELETE_NOTIFICATIONS");
		i.putExtra("id", intent.getStringExtra("id"));
		context.startService(i);
	}
}
