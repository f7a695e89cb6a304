package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.Map;

/**
 * Contract between the contact picker screen and a presenter that fills its list and reports the
 * chosen contact.
 */
public interface ContactPickerContract {

    /**
     * Views switch between a list and an error message. showError drops the current adapter.
     */
    interface ContactPickerView extends MvpView<Presenter> {
        void showAdapter(RecyclerView.Adapter adapter);
        void showSearchBar();
        void hideSearchBar();
        void showError(String message);
        void hideKeyboard();
    }

    /**
     * Presenters are reset each time the picker resumes, and are asked to search again on every
     * text change.
     */
    interface Presenter extends Resettable {
        /**
         * This is called when user's search text changes.
         * @param query the current search text
         */
        void onSearchTextChanged(String query);

        /**
         * Interface to communicate to the contact when one is chosen
         */
        interface ContactResultCallback {
            /**
             * Called when the contact is chosen
             *
             * @param displayName Name of the contact
             * @param numberLabels A map consisting of the contact's phone numbers and a label that tells the nature of the number (mobile, home etc)
             */
            void onContactChosen(String displayName, Map<String, String> numberLabels, boolean academicIdsEncountered);
        }
    }
}
