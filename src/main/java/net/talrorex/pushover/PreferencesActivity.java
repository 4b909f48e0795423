package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings: the alert preferences the app reads, messages to keep, the licence status, the
 * support, quiet-hours and licensing pages, rating, and log out.
 */
public class PreferencesActivity extends SherlockPreferenceActivity {
	private final BroadcastReceiver mLoggedOut = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// MessageHistoryActivity hands the user to login
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("license_status").setSummary(Superutil.getLicenseStatus(this));
		registerReceiver(mLoggedOut, new IntentFilter("net.talrorex.pushover.LOGGED_OUT"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mLoggedOut);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(android.preference.PreferenceScreen screen, Preference preference) {
		if ("rate".equals(preference.getKey())) {
			Superutil.openAppReview(this);
			return true;
		} else if ("logout".equals(preference.getKey())) {
			DeviceRegistrar.unregister(this);
			return true;
		}
		return super.onPreferenceTreeClick(screen, preference);
	}
}
