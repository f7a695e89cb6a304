/*
 * Creates TLS sockets whose certificates are checked by a CertificateTrustManager built from the
 * given Context and Handler. Each createSocket overload delegates to a factory from a "TLS"
 * SSLContext, then enables every supported protocol whose name does not start with "SSL".
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory2 extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory2(Context context, Handler handler) throws KeyManagementException, NoSuchAlgorithmException {

        // get sslcontext
        TrustManager[] trustManagers = new TrustManager[] {
                new CertificateTrustManager(context, handler)
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; the trust manager array holds
        // only the one CertificateTrustManager.
        sslContext.init(null , trustManagers , new SecureRandom());
        delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket; autoClose decides whether closing the TLS socket also
        // closes the underlying one.
        Socket result = delegate.createSocket(socket, host, port, autoClose);
        return enableAllProtocols(result);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket result = delegate.createSocket(host, port);
        return enableAllProtocols(result);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket result = delegate.createSocket(host, port, localHost, localPort);
        return enableAllProtocols(result);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket result = delegate.createSocket(host, port);
        return enableAllProtocols(result);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket result = delegate.createSocket(address, port, localAddress, localPort);
        return enableAllProtocols(result);
    }

    /**
     * Example: supported SSLv3, TLSv1, TLSv1.1 and TLSv1.2 give enabled TLSv1, TLSv1.1 and
     * TLSv1.2, which can switch on versions that were not enabled by default. If every supported
     * name starts with "SSL", the enabled list is left untouched; sockets that are not SSLSockets
     * are returned unchanged.
     */
    private Socket enableAllProtocols(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (!protocol.startsWith("SSL")) {
                    protocols.add(protocol);
                }
            }
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
