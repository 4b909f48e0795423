/*
 * Holds the six extra keys of the condition bundle and the two operations on it. generateBundle
 * writes all six as strings, and isBundleValid checks only that each key is present. A bundle from
 * generateBundle therefore always passes, even when some values are null, because a key mapped to
 * null still counts as contained.
 */
package net.talrorex.pushover;

import android.os.Bundle;

/**
 * The rules of the Tasker/Locale condition bundle: six match strings, empty meaning "any".
 */
public final class PluginBundleManager {
	static final String TITLE = "net.talrorex.pushover.tasker.TITLE";
	static final String MESSAGE = "net.talrorex.pushover.tasker.MESSAGE";
	static final String APPLICATION = "net.talrorex.pushover.tasker.APPLICATION";
	static final String URL = "net.talrorex.pushover.tasker.URL";
	static final String URL_TITLE = "net.talrorex.pushover.tasker.URL_TITLE";
	static final String PRIORITY = "net.talrorex.pushover.tasker.PRIORITY";
	/**
	 * isBundleValid checks this array, while generateBundle writes its keys one by one, so the two
	 * must list the same keys.
	 */
	private static final String[] KEYS = { TITLE, MESSAGE, APPLICATION, URL, URL_TITLE, PRIORITY };

	/** Valid means the bundle is there and holds all six keys. */
	public static boolean isBundleValid(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		for (String key : KEYS) {
			if (!bundle.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	public static Bundle generateBundle(String title, String message, String application, String url, String url_title, String priority) {
		Bundle b = new Bundle();
		b.putString(TITLE, title);
		b.putString(MESSAGE, message);
		b.putString(APPLICATION, application);
		b.putString(URL, url);
		b.putString(URL_TITLE, url_title);
		b.putString(PRIORITY, priority);
		return b;
	}
}
