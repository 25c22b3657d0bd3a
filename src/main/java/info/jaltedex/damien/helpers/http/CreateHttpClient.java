/*
 * Builds the Apache DefaultHttpClient of one monitoring instance. One timeout is used for both
 * connecting and reading. A PKCS#12 file, when given, supplies the client key through a
 * KeyManagerFactory, and the insecure flag swaps in a trust manager and host name verifier that
 * accept any server. Both feed a single TLS SSLContext, whose socket factory is registered for
 * https on port 443 beside plain http on port 80, under a BasicClientConnectionManager.
 */
package info.jaltedex.damien.helpers.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP client of an instance: timeouts, an optional PKCS#12 client certificate, and
 * optionally trust in any server certificate.
 */
public class CreateHttpClient {

	/**
	 * @param timeoutMs connection and read timeout in milliseconds, 0 for none
	 * @param certificatePath PKCS#12 client certificate file, or null
	 * @param certificatePassword its password, or null
	 * @param insecure accept any server certificate and host name
	 */
	public static DefaultHttpClient getGenericHttpClient(int timeoutMs, String certificatePath, String certificatePassword, boolean insecure)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);

		KeyManager[] keyManagers = null;
		if (certificatePath != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			try {
				// The store and its key are opened with the same password, and a null password
				// becomes an empty char array for both.
				kmf.init(keyStoreFromFile(certificatePath, certificatePassword), passwordChars(certificatePassword));
			} catch (GeneralSecurityException e) {
				// Key errors are rewrapped as KeyStoreException so callers handle only the
				// declared exceptions.
				throw new KeyStoreException(e);
			}
			keyManagers = kmf.getKeyManagers();
		}
		// A null array leaves the platform's default trust managers in place.
		TrustManager[] trustManagers = insecure ? new TrustManager[] { new TrustAll() } : null;

		SSLContext context = SSLContext.getInstance("TLS");
		try {
			// The null SecureRandom lets the provider choose its default source.
			context.init(keyManagers, trustManagers, null);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException(e);
		}
		SSLSocketFactory sslSocketFactory = new SSLSocketFactory(context.getSocketFactory());
		if (insecure)
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, 443));
		// BasicClientConnectionManager holds a single connection, so requests through this client
		// run one at a time.
		return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
	}

	public static KeyStore keyStoreFromFile(String path, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The file is closed in finally whether load succeeds or throws, for example on a wrong
		// password.
		InputStream in = new FileInputStream(path);
		try {
			keyStore.load(in, passwordChars(password));
		} finally {
			in.close();
		}
		return keyStore;
	}

	private static char[] passwordChars(String password) {
		return password == null ? new char[0] : password.toCharArray();
	}

	private static class TrustAll implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
