package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

public class RequestQueue {
	
	private static RequestQueue instance;
	private Context context;
	private static final String TAG = "yb";
	
	private qk requestQueue;
	private String versionName;

	private ih<String, Bitmap> imageCache;
	private rc imageLoader;
	
	public static RequestQueue getInstance(Context context) {
		if(instance == null) {
			instance = new RequestQueue(context);
		}
		
		return instance;
	}
	
	private RequestQueue(Context context) {

		this.context = context;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		qr.b = false;
		requestQueue = rh.a(context.getApplicationContext());

		imageCache = new ih<>(20);
		imageLoader = new ImageLoaderFactory(this, requestQueue, new rc.b() {
			@Override
			public Bitmap a(String url) {
				return imageCache.a(url);
			}

			@Override
			public void a(String url, Bitmap bitmap) {
				imageCache.a(url, bitmap);
			}
		}, context);

	}

    public Context getContext() {
        return context;
    }

    public <T> void addRequest(qj<T> request) {
		try {

            if (request.p() != null) {
                Logger2.debug("Params: " + request.p().length + " bytes");
            }

            else
                Logger2.debug("Params: none");

		} catch (pw e) {
			e.printStackTrace();
		}

		requestQueue.a(request);
	}
	
	public String getVersionName() {
		return versionName;
	}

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

        String username = AccountUtils.getUsername(context);

        return manufacturer + " " + model + "; "+ "Android " + version + "; " + "frSIP-Mobile " + app + "; " + username;
    }

    public void clearToken() {
        saveToken("");
    }

    public void saveToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.messaging.pref.token" + ":" + AccountUtils.getAccountId(context), token);
        editor.apply();
    }

    public String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("com.welsanor.messaging.messaging.pref.token" + ":" + AccountUtils.getAccountId(context), "");
        return token;
    }

    public static void saveProfileAddress(Context context, String profileAddress) {
        if (getProfileAddress(context).equals(profileAddress)) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS" + ":" + AccountUtils.getAccountId(context), profileAddress);
        editor.apply();
    }

    public static String getProfileAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String address = prefs.getString("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS" + ":" + AccountUtils.getAccountId(context), AccountUtils.getAddress(context));
        return address;
    }

	public void cancelAll() {

        requestQueue.a(new qk.a() {

            @Override
            public boolean a(qj<?> request) {
                return true;
            }
        });

    }
}
