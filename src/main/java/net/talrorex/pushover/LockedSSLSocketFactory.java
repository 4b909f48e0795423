/*
 * Narrows the TLS settings of sockets made through the HttpClient socket factory. createSocket()
 * passes the socket from the superclass through lock(). lock() intersects each fixed list with
 * what that socket reports as supported, and enables only that intersection, in the order of the
 * fixed list.
 */
package net.talrorex.pushover;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of PushoverHttpClient: every socket it makes for a direct connection
 * (PushoverHttpClient sets no proxy) enables only the protocols and cipher suites of the fixed
 * strong lists below that the platform supports.
 */
public class LockedSSLSocketFactory extends SSLSocketFactory {
	/**
	 * The order of these arrays is the order handed to the socket, since supported() keeps it.
	 */
	static final String[] LOCKED_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };
	static final String[] LOCKED_CIPHER_SUITES = {
		"TLS_AES_256_GCM_SHA384",
		"TLS_AES_128_GCM_SHA256",
		"TLS_CHACHA20_POLY1305_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
		"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
	};

	public LockedSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}

	@Override
	public Socket createSocket() throws IOException {
		return lock(super.createSocket());
	}

	/**
	 * A socket that is not an SSLSocket passes through unchanged, and the same instance is always
	 * returned, so createSocket can wrap the superclass result in one expression.
	 */
	static Socket lock(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			ssl.setEnabledProtocols(supported(LOCKED_PROTOCOLS, ssl.getSupportedProtocols()));
			ssl.setEnabledCipherSuites(supported(LOCKED_CIPHER_SUITES, ssl.getSupportedCipherSuites()));
		}
		return socket;
	}

	/**
	 * Keeps each entry of wanted that appears in supported, in wanted's order. For example, wanted
	 * {TLSv1.3, TLSv1.2} against supported {TLSv1, TLSv1.1, TLSv1.2} gives {TLSv1.2}, and no
	 * overlap gives an empty array.
	 */
	private static String[] supported(String[] wanted, String[] supported) {
		// The list view makes contains() available; each lookup is a linear scan of the supported
		// names.
		List<String> have = Arrays.asList(supported);
		List<String> ret = new ArrayList<String>();
		for (String s : wanted) {
			if (have.contains(s)) {
				ret.add(s);
			}
		}
		return ret.toArray(new String[0]);
	}
}
