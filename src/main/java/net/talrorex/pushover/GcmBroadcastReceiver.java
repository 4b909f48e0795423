package net.talrorex.pushover;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands GCM deliveries and the boot and package-replaced broadcasts to GcmIntentService. Only GCM
 * deliveries hold a wake lock, as only they are completed with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			context.startService(intent.setComponent(comp));
		} else {
			startWakefulService(context, intent.setComponent(comp));
		}
	}
}
