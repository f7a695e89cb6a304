package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's support-library fragments. It gives subclasses their host, contexts,
 * resources, arguments and root view under one set of names, answers MvpView.isActive for the
 * fragments that are views of a presenter, and splits the life cycle into hooks:
 * onViewCreated(Bundle) once the view exists, onResume2/onPause2 on resume and pause, and
 * clearSelection for lists that leave their selection mode.
 */
public class BaseFragment2 extends Fragment {

    private Navigator navigator;

    /**
     * The host as an Activity. Views of a presenter (ActivityBinding) answer getActivity through
     * Fragment's own; a subclass that narrows the host does it here.
     */
    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /** The application context, or null while the fragment is not attached. */
    public Context getAppContext() {
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    public Resources getResourceHelper() {
        return getResources();
    }

    public Bundle getArgumentBundle() {
        return getArguments();
    }

    public View getRootView() {
        return getView();
    }

    public void startIntent(Intent intent) {
        startActivity(intent);
    }

    public boolean isFragmentAdded() {
        return isAdded();
    }

    /** True while the view can be updated: the fragment is added and has its view. */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    /** The main screen's name for isActive: the fragment is added to an activity. */
    public boolean isFragmentActive() {
        return isActive();
    }

    /** MvpView: a view is active while its fragment is added to an activity. */
    public boolean isActive() {
        return isAdded();
    }

    /** Moves between the main screens of the host activity. */
    public Navigator getNavigator() {
        if (navigator == null) {
            navigator = new Navigator(this);
        }
        return navigator;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(savedInstanceState);
    }

    /** Called once the root view exists (getRootView is set). */
    public void onViewCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        onResume2();
    }

    @Override
    public void onPause() {
        onPause2();
        super.onPause();
    }

    /** Called at the end of onResume. */
    public void onResume2() {
    }

    /** Called at the start of onPause. */
    public void onPause2() {
    }

    /** Lists with a selection mode leave it here; a fragment without one has nothing to clear. */
    public void clearSelection() {
    }
}
