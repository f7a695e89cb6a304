/*
 * Application object for the messaging client that wires up shared services at start: XMPP port
 * and providers, the Messaging singleton's application reference, default HTTPS settings, and a
 * Picasso singleton whose own request handler records an MD5 of each downloaded avatar. It also
 * holds app-wide state that other components read and write: session user, open chat id, current
 * activity, messaging service and a lazily built image loader. Sign-out stops the messaging
 * service after the base sign-out. Subclasses supply the API base URL, JID-to-name mapping, avatar
 * URL resolution and preference migration.
 */
package com.welsanor.messaging.application;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import unnamed.ImageLoader2;
import unnamed.AppComponent;
import unnamed.AvatarCache;
import unnamed.FileUtil;
import unnamed.HttpClientFactory;
import unnamed.StreamUtil;
import unnamed.TlsSocketFactory2;
import unnamed.XmppConnectionManager;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Subclasses must be registered as the application class, since activities cast getApplication()
 * to this type.
 */
public abstract class MessagingApplication extends FrsipApplication {

    private ImageLoader2 imageLoader;
    private static final String logTag = "MessagingApplication";
    private AppComponent appComponent;
    /** The id FrsipMessagingService shows chat messages under. */
    private static final int CHAT_NOTIFICATION_ID = 5;
    private String activeChat = "";
    private MessagingBaseActivity currentActivity;
    private FrsipMessagingService messagingService;
    private boolean sessionActive;
    private String sessionUserId;

    /**
     * An empty address marks the session inactive and any other marks it active. The address is
     * stored either way, and it must not be null because equals is called on it.
     */
    public void qualifyAddress(String addr) {
        if (addr.equals("")) {
            this.sessionActive = false;
        } else {
            this.sessionActive = true;
        }

        this.sessionUserId = addr;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public String getSessionUserId() {
        return sessionUserId;
    }

    /**
     * Order matters: the file path and XMPP settings are set first, the SSL defaults are installed
     * before the HTTP client is built, and the Picasso singleton is set before initLibraries calls
     * Picasso.with, so that call returns the configured instance and not a default one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FileUtil.setAppPath(this.getApiBaseUrl());

        // 5222 is the standard XMPP client port.
        XmppConnectionManager.setPort2(5222);
        XmppConnectionManager.registerProviders();

        this.setAppComponent(new AppComponent(this));

        Messaging.getInstance().setApplication(this);

        MessagingApplication.SslSetup.configureSsl(this);

        OkHttpClient okHttpClient = HttpClientFactory.createHttpClient(this);

        // The HTTP cache is capped at Integer.MAX_VALUE bytes, so in practice only disk space
        // limits it.
        okHttpClient.setCache(new Cache(AvatarCache.getCacheDirectory(this), Integer.MAX_VALUE));

        final AvatarCache picassoCache = new AvatarCache(this);

        final OkHttpDownloader downloader = new OkHttpDownloader(okHttpClient);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(downloader);
        builder.memoryCache(picassoCache);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                if (e != null && e.getLocalizedMessage() != null) {
                    e.getLocalizedMessage().contains("304");
                }
            }
        });

        // Accepts every request that reaches it and downloads through the shared OkHttp
        // downloader. A null response or null body yields null.
        builder.addRequestHandler(new RequestHandler() {
            @Override
            public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {

                Downloader.Response res = downloader.load(request.uri, networkPolicy);
                if (res == null) return null;

                InputStream stream = res.getInputStream();

                if (stream == null) return null;

                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                try {
                    // The whole body is read into memory in 1024-byte chunks until read returns
                    // -1, and the stream is closed even when a read throws.
                    while ((len = stream.read(buffer)) > -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                } finally {
                    stream.close();
                }
                byteBuffer.flush();

                String ck = AvatarCache.buildCacheKey(MessagingApplication.this, request.uri.toString());
                // The MD5 is taken over the downloaded bytes and saved under the avatar cache key
                // for the request URI.
                String md5Hash = FileUtil.md5Hex(StreamUtil.readAll(new ByteArrayInputStream(byteBuffer.toByteArray())));
                Messaging.getInstance().saveAvatar(MessagingApplication.this, ck, md5Hash);

                // Picasso gets a fresh stream over the same buffered bytes, reported as loaded
                // from the network.
                return new RequestHandler.Result(new ByteArrayInputStream(byteBuffer.toByteArray()), Picasso.LoadedFrom.NETWORK);
            }

            @Override
            public boolean canHandleRequest(Request data) {
                return true;
            }
        });

        Picasso built = builder.build();

        // Turns off the debug color markers and request logging.
        built.setIndicatorsEnabled(false);
        built.setLoggingEnabled(false);

        Picasso.setSingletonInstance(built);

        initLibraries();
    }

    private void initLibraries() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both flags default to true, so the image cache is cleared on the first start. Both are
        // then set to false, so later starts skip the clear unless the preferences are wiped.
        boolean shouldClearCache = prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3", true) ||
                prefs.getBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3_1", true);

        if (shouldClearCache) {
            PicassoTools.clearCache(Picasso.with(this));
            prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3", false).apply();
            prefs.edit().putBoolean("com.welsanor.messaging.application.MessagingApplication.CLEAR_AVATARS_4_3_1", false).apply();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Drops the Messaging singleton's reference to this application.
        Messaging.getInstance().setApplication(null);
    }

    /** The loader of chat pictures (thumbnails, quoted replies): one for the whole app. */
    public ImageLoader2 getImageLoader() {
        // Built on the first call and reused after that.
        if (imageLoader == null) {
            imageLoader = new ImageLoader2(this);
        }
        return imageLoader;
    }

    /** The name to show for a user's JID (see switchHttpsAddress). */
    public String getDisplayName(String jid) {
        // Both this and getFullName return the subclass's switchHttpsAddress result unchanged.
        return switchHttpsAddress(jid);
    }

    /** The same name, as the block list and the conversation details ask for it. */
    public String getFullName(String jid) {
        return switchHttpsAddress(jid);
    }

    /**
     * The conversation (user or room id) that the chat window shows, "" while none is open; a
     * message for it needs no notification.
     */
    public void setActiveChat(String chatId) {
        // Null is stored as "", so getActiveChat never returns null.
        activeChat = chatId != null ? chatId : "";
    }

    public String getActiveChat() {
        return activeChat;
    }

    /** A chat window came to the front: the chat message notification is no longer needed. */
    public void onChatWindowResumed() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels the notification shown under CHAT_NOTIFICATION_ID.
            manager.cancel(CHAT_NOTIFICATION_ID);
        }
    }

    public boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    private void setAppComponent(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    /**
     * MessagingBaseActivity.onDestroy passes null here.
     */
    public void setCurrentActivity(MessagingBaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public FrsipMessagingService getMessagingService() {
        return messagingService;
    }

    public void setMessagingService(FrsipMessagingService messagingService) {
        this.messagingService = messagingService;
    }

    /**
     * Signs out and also stops the messaging service if there is one.
     */
    @Override
    public void signOut(boolean remote) {
        // The base sign-out runs first and the remote flag is passed through unchanged; the
        // service is stopped only if one has been registered with setMessagingService.
        super.signOut(remote);
        if (getMessagingService() != null) {
            getMessagingService().stopMessaging();
        }
    }

    public abstract String getApiBaseUrl();

    public abstract String switchHttpsAddress(String st);

    public abstract String resolveAvatarUrl(String st);

    public abstract Class<? extends Activity> migrateSharedPreferences();

    public static class SslSetup {

        /**
         * Installs the app's SSL socket factory and hostname verifier as the
         * defaults for HTTPS connections.
         */
        public static void configureSsl(Context context) {
            try {
                // The Handler is created on the calling thread, which needs a Looper; onCreate
                // calls this on the main thread.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory2(context, new Handler()));
                // The platform verifier is captured before it is replaced, so the installed
                // verifier passes each check on to it and does not call itself.
                final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return platformVerifier.verify(s, sslSession);
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
