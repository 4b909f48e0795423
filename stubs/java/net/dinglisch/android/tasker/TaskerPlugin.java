// Stand-in for the Tasker plugin helper class (only Event pass-through data, as the app uses it).
package net.dinglisch.android.tasker;

import android.content.Intent;
import android.os.Bundle;

public class TaskerPlugin {
	public static class Event {
		public static final String PASS_THROUGH_BUNDLE_KEY = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

		/** Puts data into the intent, merged over any pass-through bundle already there. */
		public static void addPassThroughData(Intent intent, Bundle data) {
			Bundle kept = intent.getBundleExtra(PASS_THROUGH_BUNDLE_KEY);
			Bundle merged = kept == null ? new Bundle() : new Bundle(kept);
			if (data != null) {
				merged.putAll(data);
			}
			intent.putExtra(PASS_THROUGH_BUNDLE_KEY, merged);
		}

		/** The pass-through bundle, or null when the intent carries none. */
		public static Bundle retrievePassThroughData(Intent intent) {
			if (intent == null) {
				return null;
			}
			try {
				return intent.getBundleExtra(PASS_THROUGH_BUNDLE_KEY);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}
}
