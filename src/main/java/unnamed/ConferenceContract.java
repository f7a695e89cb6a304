/*
 * Pairs a conference list view with a presenter. The view shows loading, the list or a message;
 * the presenter requests conferences, handles a chosen number, and registers or unregisters
 * itself.
 */
package unnamed;

import java.util.List;

public interface ConferenceContract {
    interface ConferenceView extends ActivityBinding<ConferencePresenter> {


        void setLoading(boolean loading);
        void showConferences(List<Conference> conferences);

        void showMessage(String str);


    }

    interface ConferencePresenter extends Presenter {

        void requestConferences();

        void selectNumber(String number);

        void register();

        void unregister();

    }
}
