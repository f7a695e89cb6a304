package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;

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

    /**
     * preference-v7 28 places a row that turns visible by counting the visible rows before it,
     * those of hidden categories included, and throws IndexOutOfBoundsException when a category
     * above is hidden (the settings hide several). The rows are synced again instead.
     */
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onPreferenceVisibilityChange(Preference preference) {
                onPreferenceHierarchyChange(preference);
            }
        };
    }

    /** True while the view can be updated: the fragment is added and has its view. */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }
}
