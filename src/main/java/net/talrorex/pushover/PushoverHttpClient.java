/*
 * Builds an Apache HttpClient whose HTTPS connections go through LockedSSLSocketFactory, with a 5
 * second connect timeout and a 10 second read timeout. If anything in that setup throws, it
 * returns a default client without the custom factory or these timeouts.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.util.Log;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PushoverHttpClient {
	final static String TAG = "Pushover/PushoverHttpClient";
	/**
	 * Both timeouts are in seconds and are multiplied by 1000 below because HttpConnectionParams
	 * takes milliseconds.
	 */
	final static int CONN_TIMEOUT = 5;
	final static int READ_TIMEOUT = 10;
	
	public static DefaultHttpClient lockedClient( Context c ) {
		DefaultHttpClient c_httpclient;
		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Plain HTTP keeps the platform socket factory on port 80.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sf = null;
			try {
				sf = new LockedSSLSocketFactory(null);
				schemeRegistry.register(new Scheme("https", sf, 443));
			}
			catch ( Exception e ) {
				Log.e(TAG,"couldn't create sslsocketfactory",e);
				// a null scheme is rejected, which falls through to the plain client below
				schemeRegistry.register(null);
			}
			final HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT*1000);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT*1000);
			// set up to use our cipher locked socket factory
			ClientConnectionManager ccm = new SingleClientConnManager(params, schemeRegistry);
			c_httpclient = new DefaultHttpClient(ccm, params);
		} catch ( Exception e ) {
			Log.w(TAG,e);
			c_httpclient = new DefaultHttpClient();
		}
		return c_httpclient;
	}

}
