package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens, with the host names of BaseFragment2: views of a
 * presenter answer getActivity through Fragment's own, and a subclass narrows the host in
 * getHostActivity.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    public Activity getHostActivity() {
        return getActivity();
    }

    /** The application context, or null while the fragment is not attached. */
    public Context getAppContext() {
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    /** True while the view can be updated: the fragment is added and has its view. */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }
}
