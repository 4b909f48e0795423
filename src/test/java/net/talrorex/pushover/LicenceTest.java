package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Expired trial and licence: the licence state comes from sync; a receipt the server refuses leaves it. */
public class LicenceTest extends AppTestCase {
	@Override
	protected long trialSeconds() {
		return 0;
	}

	@Test
	public void expiredTrialAndRefusedReceipt() throws Exception {
		signUpAndRegister("a@example.com", "phone");
		new MessageSyncher(app).execute();
		idle();
		assertEquals(-1, Prefs.getServerLicenseState(app));
		assertEquals("Message sync failed: your trial has expired, please see Settings", ShadowToast.getTextOfLatestToast());

		new PushoverRestClient(app).verifyAndroidReceipt("receipt-data", "signature");
		idle();
		assertEquals(-1, Prefs.getServerLicenseState(app));
	}
}
