/*
 * Plays the dashboard host for the DashClock extension and checks what it publishes after a push.
 * It binds a NotificationSyncService instance, installs a host package signed with the API's own
 * signature, and makes binder calls come from that package's uid. It then initialises the
 * extension through its binder with a host that records each published update. A GCM push for the
 * stored user goes through the receiver and the intent service, and the test reads the last
 * update. Finally it destroys the extension and checks that its looper thread stops.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

/** DashClock: the test plays the dashboard host that binds the extension and shows what it publishes. */
public class DashClockTest extends AppTestCase {
	@Test
	public void publishesShowingNotificationsOnNewMessage() throws Exception {
		// Registering this instance's binder under the service's component name means any
		// bindService for that component during the test receives this same instance.
		NotificationSyncService sync = Robolectric.setupService(NotificationSyncService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, NotificationSyncService.class), sync.onBind(null));
		final List<ExtensionData> published = new ArrayList<ExtensionData>();
		// Only publishUpdate records anything; the other callbacks are no-ops because the test
		// reads nothing but the published data.
		IExtensionHost host = new IExtensionHost.Stub() {
			public void publishUpdate(ExtensionData data) {
				published.add(data);
			}

			public void addWatchContentUris(String[] uris) {}
			public void setUpdateWhenScreenOn(boolean on) {}
			public void removeAllWatchContentUris() {}
		};
		// the extension answers only a caller signed as the API's own host
		PackageInfo hostPackage = new PackageInfo();
		hostPackage.packageName = "dashboard.host";
		// The signature is read by reflection from the API's private static field, so the
		// installed package carries exactly the signature the extension compares against.
		hostPackage.signatures = new Signature[] { ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE") };
		shadowOf(app.getPackageManager()).installPackage(hostPackage);
		shadowOf(app.getPackageManager()).setPackagesForUid(4321, "dashboard.host");
		// Binder calls made after this report uid 4321, which the package manager maps to
		// dashboard.host, so the extension's caller check finds the signed package.
		ShadowBinder.setCallingUid(4321);
		PushoverDashclockService extension = Robolectric.setupService(PushoverDashclockService.class);
		// The binder is called through the IExtension interface, as a remote host would call it,
		// so that the caller check runs before initialisation.
		IExtension.Stub.asInterface(extension.onBind(null)).onInitialize(host, false);
		idle();

		// a push for this user, as GCM delivers it
		Prefs.get(app).edit().putString(Prefs.USER_UUID, "u1").commit();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "7").putExtra("umid", "7")
			.putExtra("uu", "u1").putExtra("title", "Alarm").putExtra("message", "disk full").putExtra("pri", "0")
			.putExtra("app", "Monitor").putExtra("aid", "1").putExtra("date", "1400000000");
		// Clearing first makes getNextStartedService return the service that the receiver starts
		// for this push.
		shadowOf(app).clearStartedServices();
		new GcmBroadcastReceiver().onReceive(app, gcm);
		// handleIntent runs the service's onHandleIntent on the test thread, so the message is
		// handled before idle() is called.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		idle();

		// Only the latest update is checked, because more than one may have been published by this
		// point.
		ExtensionData data = published.get(published.size() - 1);
		assertTrue(data.visible());
		// The status is the count of showing notifications, which is one after the single push.
		assertEquals("1", data.status());
		assertEquals("1 New Notification", data.expandedTitle());
		assertEquals("Alarm: disk full", data.expandedBody());

		// The thread is captured before onDestroy. The join waits at most 2000 ms, so a thread
		// that never quits fails the assertion instead of hanging the test.
		Thread worker = ReflectionHelpers.<Looper>getField(extension, "mServiceLooper").getThread();
		extension.onDestroy();
		worker.join(2000);
		assertFalse("the destroyed extension's worker thread ends", worker.isAlive());
	}
}
