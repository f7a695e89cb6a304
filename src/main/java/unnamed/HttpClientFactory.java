/*
 * Builds an OkHttpClient that opens TLS connections through TlsSocketFactory2, speaks only
 * HTTP/1.1 and checks host names with OkHttp's standard verifier. Any failure during setup is
 * rethrown unchecked.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HttpClientFactory {

    public static OkHttpClient createHttpClient(Context context) {
        try {
            OkHttpClient httpClient = new OkHttpClient();

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            httpClient.setSslSocketFactory(new TlsSocketFactory2(context, new Handler()));
            // Listing only HTTP/1.1 keeps the client from negotiating HTTP/2 with servers.
            httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            httpClient.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
            return httpClient;
        } catch (Exception e) {
            // Wrapping the exception lets callers build the client without handling checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }



}
