package unnamed;

import android.support.v4.app.FragmentActivity;

import org.linphone.RootMainActivity;

/**
 * Navigation of a BaseFragment2 through its host. In the main screen (RootMainActivity) the
 * fragments are tabs and back-stack entries; any other host is a screen of its own, so leaving
 * the fragment finishes it.
 */
public class Navigator {
    private final BaseFragment2 fragment;

    public Navigator(BaseFragment2 fragment) {
        this.fragment = fragment;
    }

    /** Goes back one step, as the back key does. */
    public void goBack() {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /** Leaves the fragment: back one step in the main screen, else the host screen ends. */
    public void close() {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof RootMainActivity) {
            activity.onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /** Shows the contact list: the contacts tab of the main screen, else the host screen ends. */
    public void showContacts() {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof RootMainActivity) {
            ((RootMainActivity) activity).showFragment(ActivityTarget.CONTACTS, null);
        } else if (activity != null) {
            activity.finish();
        }
    }

    /** Shows the about screen: the ABOUT fragment of the main screen, else the host screen ends. */
    public void openAbout() {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof RootMainActivity) {
            ((RootMainActivity) activity).showAboutScreen();
        } else if (activity != null) {
            activity.finish();
        }
    }
}
