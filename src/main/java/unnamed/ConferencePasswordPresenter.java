/*
 * Checks the four password fields of the conference password dialog. When all checks pass, it asks
 * ConferenceManager to create the conference with the admin and user passwords. The constructor
 * binds the view to this presenter.
 */
package unnamed;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;

public final class ConferencePasswordPresenter implements PasswordContract.PasswordPresenter {
    private final Context context;
    private final PasswordContract.PasswordView view;

    private final String conferenceNumber;

    public ConferencePasswordPresenter(Context mContext, PasswordContract.PasswordView mView, String mConferenceNumber) {
        this.context = mContext;
        this.view = mView;
        this.conferenceNumber = mConferenceNumber;

        view.bind(this);

    }

    @Override
    public void start() {
        // Nothing to load: the dialog starts with four empty fields.
    }

    @Override
    public boolean validatePasswords(EditTextValidator adminNewPass, EditTextValidator adminConfirmPass,
                                     EditTextValidator userNewPass, EditTextValidator userConfirmPass) {
        // A true result from any field's validate call ends with false. Because || short-circuits,
        // fields after the first true result are not validated.
        if (adminNewPass.validate() || adminConfirmPass.validate() || userNewPass.validate() || userConfirmPass.validate()) {
            return false;
        } else if (!Intrinsics.areEqual(adminNewPass.getText(), adminConfirmPass.getText())) {
            adminNewPass.showError(context.getString(R.string.meetme_password_doesnt_match));
            adminConfirmPass.showError(context.getString(R.string.meetme_password_doesnt_match));
            return false;
        } else if (!Intrinsics.areEqual(userNewPass.getText(), userConfirmPass.getText())) {
            userNewPass.showError(context.getString(R.string.meetme_password_doesnt_match));
            userConfirmPass.showError(context.getString(R.string.meetme_password_doesnt_match));
            return false;
        } else if (Intrinsics.areEqual(adminNewPass.getText(), userNewPass.getText())) {
            userNewPass.showError(context.getString(R.string.meetme_user_shouldnt_be_same_with_admin_password));
            return false;
        } else {
            // Creation starts only after every check has passed, and true is then returned.
            ConferenceManager.Companion.getInstance(context).createConference(conferenceNumber, adminNewPass.getText(), userNewPass.getText());
            return true;
        }
    }
}
