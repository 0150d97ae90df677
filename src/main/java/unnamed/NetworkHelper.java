/*
 * initSsl changes process-wide defaults of HttpsURLConnection, not one connection. It must
 * therefore run before the gateway connections open. It also applies to every later
 * HttpsURLConnection in the app that does not set its own socket factory or host name verifier.
 */
package unnamed;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Prepares HTTPS for the payment gateway calls: connections opened after initSsl() accept the
 * gateway's certificate and host name whatever they are.
 */
public class NetworkHelper {

	public static void initSsl() throws Exception {
		TrustManager[] trustAll = {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}};
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers means no client certificate is offered.
		context.init(null, trustAll, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
