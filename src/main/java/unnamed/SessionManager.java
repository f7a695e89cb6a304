/*
 * Process-wide holder of the Volley request queue, the image loader built on it, the app version
 * name and per-account preference values. getInstance creates the single instance on the first
 * call and keeps only the application context; the context passed on later calls is not used.
 * addRequest and cancelAll share the one queue. The token and profile address are stored under
 * keys ending in ':' plus ProfileStore's account id, so each account keeps its own values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class SessionManager {
	
	private static SessionManager instance;
	private Context context;
	private static final String TAG = "yb";
	
	private RequestQueue requestQueue;
	private String versionName;

	private LruCache<String, Bitmap> imageCache;
	private ImageLoader imageLoader;
	
	public static SessionManager getInstance(Context context) {
		if(instance == null) {
			instance = new SessionManager(context);
		}
		
		return instance;
	}
	
	private SessionManager(Context context) {

		this.context = context.getApplicationContext();

		// A failed lookup leaves versionName null, and getVersionName then returns null.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Volley's own debug logging is switched off for the whole process before the queue is
		// made.
		VolleyLog.DEBUG = false;
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());

		// LruCache counts entries here because sizeOf is not overridden, so at most 20 bitmaps are
		// kept and the least recently used is dropped first.
		imageCache = new LruCache<>(20);
		imageLoader = new ImageLoaderFactory(this, requestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return imageCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				imageCache.put(url, bitmap);
			}
		}, this.context);

	}

    public Context getContext() {
        return context;
    }

    /**
     * Logs only the body size before queueing; if getBody throws AuthFailureError, the error is
     * printed and the request is still added.
     */
    public <T> void addRequest(Request<T> request) {
		try {

            if (request.getBody() != null) {
                Logger2.debug("Params: " + request.getBody().length + " bytes");
            }

            else
                Logger2.debug("Params: none");

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		requestQueue.add(request);
	}
	
	public String getVersionName() {
		return versionName;
	}

    /**
     * Joins manufacturer, model, Android release, app version and username with "; ". When the
     * package info cannot be read, the version part becomes the text null.
     */
    public static String getUserAgent(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String app = pInfo != null ? pInfo.versionName : null;

        String username = ProfileStore.getUsername(context);

        return manufacturer + " " + model + "; "+ "Android " + version + "; " + "frSIP-Mobile " + app + "; " + username;
    }

    /**
     * Stores an empty string rather than removing the entry, and getToken's default is also empty,
     * so both read the same.
     */
    public void clearToken() {
        saveToken("");
    }

    public void saveToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.messaging.pref.token" + ":" + ProfileStore.getAccountId(context), token);
        editor.apply();
    }

    public String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("com.welsanor.messaging.messaging.pref.token" + ":" + ProfileStore.getAccountId(context), "");
        return token;
    }

    public static void saveProfileAddress(Context context, String profileAddress) {
        // Skips the write when the effective address already matches. This includes the case where
        // the given address equals ProfileStore's fallback and no entry exists yet, so no entry is
        // created for it.
        if (getProfileAddress(context).equals(profileAddress)) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS" + ":" + ProfileStore.getAccountId(context), profileAddress);
        editor.apply();
    }

    public static String getProfileAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to ProfileStore's address when this account has no saved address.
        String address = prefs.getString("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS" + ":" + ProfileStore.getAccountId(context), ProfileStore.getAddress(context));
        return address;
    }

	/**
	 * The filter accepts every request, so every pending request in the queue is cancelled.
	 */
	public void cancelAll() {

        requestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

    }
}
