/*
 * Pairs a password view with a presenter whose validatePasswords checks the admin and user new and
 * confirm fields.
 */
package unnamed;

public interface PasswordContract {

    interface PasswordView extends ActivityBinding<PasswordPresenter> {}

    interface PasswordPresenter extends Presenter {

        boolean validatePasswords(EditTextValidator adminNewPass, EditTextValidator adminConfirmPass, EditTextValidator userNewPass, EditTextValidator userConfirmPass);
    }
}
