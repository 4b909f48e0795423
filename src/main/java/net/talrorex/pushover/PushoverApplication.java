/*
 * Application subclass that sets up ACRA crash reporting when the process starts and creates the
 * shared database helper. The annotation picks the fields each crash report carries, shows a toast
 * on a crash, and supplies the report's text and icon resources.
 */
package net.talrorex.pushover;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
formKey = "",
customReportContent = {
	    ReportField.CUSTOM_DATA,
	    ReportField.SHARED_PREFERENCES,
        ReportField.USER_EMAIL,
		ReportField.USER_APP_START_DATE,
		ReportField.USER_CRASH_DATE,
        ReportField.STACK_TRACE,
        ReportField.LOGCAT,
        ReportField.APP_VERSION_CODE,
		ReportField.ANDROID_VERSION,
		ReportField.PHONE_MODEL,
		ReportField.BRAND,
		ReportField.DISPLAY,
		ReportField.CRASH_CONFIGURATION
    },
resToastText = R.string.crash_toast_text,
resDialogText = R.string.crash_dialog_text,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogIcon = R.drawable.app_icon,
resDialogTitle = R.string.crash_dialog_title,
mode = ReportingInteractionMode.TOAST,
resDialogOkToast = R.string.crash_dialog_ok_toast,

formUri = "https://crashreports.example/support/bug_report",
forceCloseDialogAfterToast = false
)
public class PushoverApplication extends Application {

	// Static, so one instance is shared process-wide once onCreate has run; it is null before
	// that.
	static DatabaseHelper dbh;
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised first so the config and error reporter used below exist.
		ACRA.init(this);
		// A set system property points the reports at another server; the annotation's is the default.
		String crashReportUri = System.getProperty("pushover.crash_report_uri");
		if (crashReportUri != null) {
			ACRA.getConfig().setFormUri(crashReportUri);
		}
		// Attaches the user UUID and app version to later reports; both are read once at startup,
		// so a UUID saved afterwards appears only after the next process start.
		ACRA.getErrorReporter().putCustomData("uuid", Prefs.getUUID(this) );
		ACRA.getErrorReporter().putCustomData("device_info", Superutil.getAppVersion(this) );
		dbh = new DatabaseHelper(this);
	}

}
