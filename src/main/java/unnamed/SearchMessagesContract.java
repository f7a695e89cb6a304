package unnamed;

import java.util.List;

/**
 * Iface for handling search view and presenter
 */

public interface SearchMessagesContract {

    interface View2 extends MvpView<Presenter> {
        /**
         * Rows before split come before the messages header, which is placed at split only when
         * count is above 0.
         */
        void showResults(String query, List<ChatEntry> results, int split, int count);

        void showProgress(boolean show);

        void showNoResults(String query);
    }

    interface Presenter extends Resettable {
        /**
         * Called by the view when the query has changed
         *
         * @param query new query
         */
        void onQueryChanged(String query);

        /**
         * Called when the refresh state has changed
         *
         * @param refreshing whether we are refreshing
         */
        void onRefreshChanged(boolean refreshing);

        /**
         * Called by the view when an entry is selected
         *
         * @param selected the selected entry
         */
        void onResultSelected(ChatEntry selected);
    }
}
