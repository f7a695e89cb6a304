/*
 * A socket factory for Apache HTTP clients that makes TLS sockets from its own SSLContext. Server
 * certificates are checked by the platform's default X509 trust manager over the given truststore.
 * That check is skipped when the leaf certificate's serial number is flagged true in the default
 * shared preferences. Sockets are limited to TLSv1.1 and TLSv1.2. Preferences are read at each
 * handshake, so a changed flag applies to later connections.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SslSocketFactory extends SSLSocketFactory {
    /**
     * This runs before the constructor body; its NoSuchAlgorithmException is covered by the
     * constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public SslSocketFactory(KeyStore truststore, final Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // The factory may return several trust managers; the first X509 one is kept, and finding
        // none aborts construction.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        X509TrustManager found = null;
        for (TrustManager t : tmf.getTrustManagers()) {
            if (t instanceof X509TrustManager) {
                found = (X509TrustManager) t;
                break;
            }
        }
        if (found == null)
            throw new KeyStoreException("No X509TrustManager available");
        final X509TrustManager defaultTrustManager = found;

        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                // certificates whose serial number is flagged in the preferences are accepted without further checks
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The key is the decimal form of the server's leaf serial number, so serial 255
                // gives the key "255".
                if (prefs.getBoolean(chain[0].getSerialNumber().toString(), false))
                    return;

                defaultTrustManager.checkServerTrusted(chain, authType);
                // Run after chain validation, so a leaf certificate outside its validity period is
                // rejected.
                chain[0].checkValidity();
            }

            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };

        // No key managers means no client certificate is offered, and the null random source
        // selects the default SecureRandom.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTlsProtocols(sslContext.getSocketFactory().createSocket());
    }

    private Socket enableTlsProtocols(Socket socket) {
        // Plain sockets are returned unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
