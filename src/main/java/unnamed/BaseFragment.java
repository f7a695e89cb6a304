package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Base of the app's fragments that can also be shown as dialogs (the override and time period
 * editors) or embedded in a screen (the welcome page, the profile picker): a support
 * DialogFragment, which shows a dialog only when it is not added to a container. It gives
 * subclasses their host under one name and an onViewCreated(Bundle) hook, like BaseFragment2.
 */
public class BaseFragment extends DialogFragment {

    /** The host as an Activity; a subclass that narrows the host does it here. */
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(savedInstanceState);
    }

    /** Called once the root view exists. */
    public void onViewCreated(Bundle savedInstanceState) {
    }
}
