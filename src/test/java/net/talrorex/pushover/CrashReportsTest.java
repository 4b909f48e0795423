package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;

/** J19: the application gives ACRA the user id and the device info. */
public class CrashReportsTest extends AppTestCase {
	@Test
	public void startWithStoredUserNamesItInReports() {
		Prefs.get(app).edit().putString(Prefs.USER_UUID, "uQ7x").commit();
		// Robolectric made the application before a user could be stored, so it starts again as
		// the next process would; ACRA.init itself acts only at the sandbox's first start.
		app.onCreate();
		ErrorReporter reporter = ACRA.getErrorReporter();
		assertEquals("uQ7x", reporter.getCustomData("uuid"));
		assertEquals("1.0|" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER
			+ "|" + Build.MODEL, reporter.getCustomData("device_info"));
	}
}
