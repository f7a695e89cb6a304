package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.linphone.RootMainActivity;

/**
 * A screen of the main activity where the user edits a contact (ActivityTarget.EDIT_CONTACT).
 * When the user leaves it with unsaved changes, the main activity asks whether to save: Yes calls
 * save(), or saveAndNavigate() when the user was on the way to another screen.
 *
 * save() may finish later (on a background task); the subclass calls onSaveFinished when it has.
 * A navigation asked for through saveAndNavigate happens then, and only if the save succeeded.
 */
public abstract class ContactFormFragment extends BaseFragment2 {

    private ActivityTarget pendingTarget;
    private Bundle pendingArgs;
    private boolean pendingDisableAnim;

    /** Saves the contact as the form holds it. */
    public abstract void save();

    /** Saves the contact, then shows target (with args) in the main activity. */
    public void saveAndNavigate(ActivityTarget target, Bundle args, boolean disableAnim) {
        pendingTarget = target;
        pendingArgs = args;
        pendingDisableAnim = disableAnim;
        save();
    }

    /**
     * To be called by the subclass when a save ends. After a successful save the navigation that
     * saveAndNavigate asked for is carried out; after a failed one it is dropped, and the user
     * stays on the form.
     */
    protected void onSaveFinished(boolean success) {
        ActivityTarget target = pendingTarget;
        Bundle args = pendingArgs;
        boolean disableAnim = pendingDisableAnim;
        pendingTarget = null;
        pendingArgs = null;
        if (!success || target == null) {
            return;
        }
        FragmentActivity host = getActivity();
        if (host instanceof RootMainActivity) {
            ((RootMainActivity) host).showFragmentWithOptions(target, args, disableAnim);
        }
    }
}
