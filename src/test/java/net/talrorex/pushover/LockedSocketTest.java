package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.junit.Test;

/**
 * The https sockets of PushoverHttpClient are locked. Here, as on a device, SSLSocketFactory is
 * Android's own class, whose createSocket() makes the SSLSocket that the client's connection
 * operator then connects.
 */
public class LockedSocketTest extends AppTestCase {
	private static HashSet<String> supported(String[] locked, String[] supported) {
		List<String> want = new ArrayList<String>(Arrays.asList(locked));
		want.retainAll(Arrays.asList(supported));
		assertFalse(want.isEmpty());
		return new HashSet<String>(want);
	}

	@Test
	public void httpsSocketsEnableOnlyTheLockedLists() throws Exception {
		SchemeSocketFactory sf = PushoverHttpClient.lockedClient(app).getConnectionManager()
			.getSchemeRegistry().getScheme("https").getSchemeSocketFactory();
		SSLSocket s = (SSLSocket) sf.createSocket(new BasicHttpParams());
		assertEquals(supported(LockedSSLSocketFactory.LOCKED_PROTOCOLS, s.getSupportedProtocols()),
			new HashSet<String>(Arrays.asList(s.getEnabledProtocols())));
		assertEquals(supported(LockedSSLSocketFactory.LOCKED_CIPHER_SUITES, s.getSupportedCipherSuites()),
			new HashSet<String>(Arrays.asList(s.getEnabledCipherSuites())));
	}
}
