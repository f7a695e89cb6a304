/*
 * Decides server-certificate trust, using a preference flag keyed by the leaf certificate's serial
 * number as a shortcut. checkServerTrusted reads that flag first and then falls back to the
 * platform trust manager. Only when the platform rejects the chain does it post a dialog to the
 * handler's thread and block the calling thread until the user answers. The answer is written back
 * under the same key, so an accepted certificate skips every later check.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts server certificates that the platform's default trust manager validates. For any other
 * certificate the user is asked whether to trust it; the answer is stored per serial number.
 */
public class CertificateTrustManager implements X509TrustManager {

    /**
     * The dialog is built and shown on this handler's thread. That thread must differ from the
     * thread calling checkServerTrusted, which sleeps until the dialog sets done.
     */
    private Handler handler;
    private Context context;

    /**
     * Constructor for the class
     * @param context {@link Context} to be used for Android's {@link AlertDialog}.
     * @param handler {@link Handler} to be used for creating the {@link AlertDialog}.
     */
    public CertificateTrustManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificate checking is not supported
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        // A stored true for chain[0]'s serial returns at once, before any platform validation;
        // chain must be non-empty, or chain[0] throws.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Check if certificate is marked as trusted previously
        if (sharedPref.getBoolean(chain[0].getSerialNumber().toString(), false))
            return;

        // Throws a CertificateException
        try {
            defaultTrustManager().checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            // One-element arrays let the posted Runnable and the click listeners write results
            // that this thread reads while it polls.
            final boolean[] result = {false};
            final boolean[] done = {false};

            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // The dialog can't be cancelled, so it closes only through one of the two
                    // buttons, each of which sets done.
                    alertDialog.setCancelable(false);

                    // From Android O onwards, a window shown from a non-activity context uses
                    // TYPE_APPLICATION_OVERLAY; older versions use TYPE_SYSTEM_ALERT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    else
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

                    message = context.getString(R.string.invalid_certificate_message);

                    alertDialog.setTitle(context.getString(R.string.ssl_certificate_error));
                    alertDialog.setMessage(message);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            done[0] = true;
                            result[0] = true;
                        }
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            done[0] = true;
                            result[0] = false;
                        }
                    });

                    // Without overlay permission no dialog appears: done is set while result stays
                    // false, so the original exception is thrown.
                    if (!OverlayPermission.isRequired() || Settings.canDrawOverlays(context)) {
                        alertDialog.show();
                    } else {
                        done[0] = true;
                    }
                }
            });

            // Polls once per second, so an answer is noticed up to a second late. An interrupt
            // restores the flag and fails with the original exception, without storing anything.
            while (!done[0]) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw ce;
                }
            }

            // A rejection stores false, which equals the default, so a rejected certificate is
            // asked about again on the next connection.
            sharedPref.edit().putBoolean(chain[0].getSerialNumber().toString(), result[0]).apply();

            if (!result[0]) {
                throw ce;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * A null KeyStore makes the factory use the platform's default trust store, and the first
     * X509TrustManager found is returned. A setup failure becomes a CertificateException, which
     * checkServerTrusted handles like a rejected chain.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager)
                    return (X509TrustManager) trustManager;
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
