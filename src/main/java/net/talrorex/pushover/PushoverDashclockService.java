/*
 * A DashClock extension that shows how many push alerts are currently showing. On initialize it
 * listens for the NEW_MESSAGE broadcast and binds to NotificationSyncService. Each broadcast, and
 * any update DashClock requests, runs onUpdateData, which reads the count and summary from the
 * bound service and publishes them with a tap target that opens the message history. Until the
 * binding connects, updates publish a hidden tile with a count of 0.
 */
package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class PushoverDashclockService extends DashClockExtension {
    private static final String TAG = "Pushover/PushoverDashclockService";

	/**
	 * Set when the binding connects; while null, onUpdateData reports zero alerts and an empty
	 * summary.
	 */
	NotificationSyncService mNotificationSyncService;
    boolean mBound = false;

    @Override
    protected void onInitialize(boolean isReconnect) {

        super.onInitialize(isReconnect);

        registerReceiver(mSyncMessageCount, new IntentFilter(
                "net.talrorex.pushover.NEW_MESSAGE"));

        Intent i = new Intent(this, NotificationSyncService.class);
        // bindService returns whether the bind request was accepted; onServiceConnected sets
        // mBound again once the service is actually connected.
        mBound = bindService(i, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when
        // onInitialize did not run; that error is swallowed so unbinding still happens.
        try{
            if ( mSyncMessageCount != null ){
                unregisterReceiver(mSyncMessageCount);
            }
        }catch(Exception e){
            // Ignore
        }

        // mBound makes unbind run only after a successful bind, and at most once.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onDestroy();
    }



    private final BroadcastReceiver mSyncMessageCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Any NEW_MESSAGE broadcast triggers a full republish; the broadcast's extras are not
            // read.
            onUpdateData(UPDATE_REASON_UNKNOWN);
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // cast the IBinder to get the sync service instance
            NotificationSyncService.NotificationSyncBinder binder = (NotificationSyncService.NotificationSyncBinder) service;
            mNotificationSyncService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered until unbindService.
        }
    };

	@Override
	protected void onUpdateData(int reason) {
        // NEW_TASK is needed because the activity is started from a service rather than an
        // activity.
        Intent launchIntent = new Intent(this, MessageHistoryActivity.class);
        launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );

		int showingCount = 0;
		String summ = "";
        boolean vis = false;
        if ( mNotificationSyncService != null ){
            showingCount = mNotificationSyncService.alertsShowingCount();
            summ = mNotificationSyncService.alertSummary();
            // The tile is visible only when at least one alert is showing.
            if (showingCount > 0 ){
                vis = true;
            }
        }

        publishUpdate(new ExtensionData()
            .visible(vis)
            .icon(R.drawable.notify_icon_big)
            .status(""+showingCount)
            .expandedTitle(""+(showingCount == 0 ? "No" : showingCount)+" New Notification"+(showingCount == 1 ? "" : "s"))
            .expandedBody(summ)
            .clickIntent(launchIntent));
	}

}
