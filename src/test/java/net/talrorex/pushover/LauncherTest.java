/*
 * Checks where launching the history screen leads, depending on the stored sign-up state. With
 * nothing stored it finishes and starts the login screen. With only a secret stored it goes to
 * device registration. Once the user is registered it stays open, and the login screen forwards to
 * it. NATIVE graphics mode lets the first test render the login screen into a real bitmap and save
 * it as a PNG.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The launcher routes a fresh install to login; the README's start command runs this. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends AppTestCase {
	@Test
	public void freshInstallShowsLogin() throws Exception {
		Activity launcher = launch(MessageHistoryActivity.class, null);
		assertTrue(launcher.isFinishing());
		Activity shown = next();
		assertEquals(LoginActivity.class, shown.getClass());
		System.out.println("Screen showing: " + shown.getClass().getSimpleName() + " (" + shown.getTitle() + ")");
		screenshot(shown, "target/screen-" + shown.getClass().getSimpleName() + ".png");
	}

	@Test
	public void routesBySignUpAndRegistration() throws Exception {
		// A stored secret with no device registration sends the user to device registration
		// instead of login.
		Prefs.get(app).edit().putString(Prefs.SECRET, "abc").commit();
		assertTrue(launch(MessageHistoryActivity.class, null).isFinishing());
		assertEquals(DeviceRegistrationActivity.class, next().getClass());

		signUpAndRegister("a@example.com", "phone");
		Activity history = launch(MessageHistoryActivity.class, null);
		assertFalse(history.isFinishing());
		// the login screen of a registered user moves on to the history
		assertTrue(launch(LoginActivity.class, null).isFinishing());
		assertEquals(MessageHistoryActivity.class, next().getClass());
	}

	/**
	 * The decor view is measured and laid out at exactly 480 by 800 pixels before drawing, because
	 * an unlaid view would draw nothing into the bitmap.
	 */
	static void screenshot(Activity a, String path) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// FileOutputStream throws if the parent directory of path does not exist.
		// Try-with-resources closes the stream even when compress fails.
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot saved: " + path);
	}
}
