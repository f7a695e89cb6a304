/*
 * Groups the registration screen's contracts: the presenter handles login and receiver
 * registration, and the view shows errors, progress and the registered account.
 */
package unnamed;

public class RegistrationContract {
    interface RegistrationPresenter extends Presenter {
        void login(String password, String domain, String displayName);
        boolean isRegistered();
        void register();
        void unregister();
    }

    public interface RegistrationView extends ActivityBinding<RegistrationPresenter> {
        void showError(String failure);
        void showRegistered(String password, String domain, String username, String displayName);
        void showProgress(boolean block, String message);
    }
}
