package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Map;

import org.acra.ACRA;
import org.junit.Test;

/** Crash reports: the application gives ACRA the user id and the device info, and its reports reach the server. */
public class CrashReportsTest extends AppTestCase {
	/** Waits for the report whose stack trace holds marker; reports pending from earlier tests may come first. */
	static Map<String, String> reportAt(standin.ApiServer server, String marker) throws InterruptedException {
		for (int t = 0; t < 200; t++) {
			for (Map<String, String> r : server.crashReports()) {
				if (r.getOrDefault("STACK_TRACE", "").contains(marker)) {
					return r;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no report holding " + marker + " reached the stand-in");
	}

	@Test
	public void startWithStoredUserNamesItInReports() throws Exception {
		Prefs.get(app).edit().putString(Prefs.USER_UUID, "uQ7x").commit();
		// Robolectric made the application before a user could be stored, so it starts again as
		// the next process would; ACRA.init itself acts only at the sandbox's first start.
		app.onCreate();
		ACRA.getErrorReporter().handleSilentException(new Exception("probe"));
		String custom = reportAt(server, "probe").get("CUSTOM_DATA");
		assertTrue(custom, custom.contains("uuid = uQ7x"));
		assertTrue(custom, custom.contains("device_info = 1.0|" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE
			+ "|" + Build.MANUFACTURER + "|" + Build.MODEL));
	}
}
