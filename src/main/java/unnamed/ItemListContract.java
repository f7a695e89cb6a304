package unnamed;

import android.app.Activity;

import java.util.List;

/**
 * The call pickup group screen: a searchable list of the pickup neighbours the server offers,
 * with up to three selected ones shown as buttons above it.
 */
public interface ItemListContract {

    interface ItemListView {
        Activity getParentActivity();

        void setLoading(boolean isLoading);

        /** Shows the first selected neighbour (and hides the other buttons). */
        void showTitle(String title);

        /** Shows the second selected neighbour. */
        void showSubtitle(String title);

        /** Shows the third selected neighbour. */
        void showError(String error);

        /** Hides the selection buttons: nothing is selected. */
        void hideEmptyState();

        void showItems(List<PickupNeighbour> items);

        /** The list could not be loaded or nothing matches: stops the spinner. */
        void showEmptyState();

        void setPresenter(ItemListPresenter presenter);
    }

    interface ItemListPresenter {
        void onRefresh();

        void unsubscribe();

        /** A list row was tapped: selects or deselects that neighbour. */
        void onItemSelected(PickupNeighbour item);

        /** A selection button (0 to 2) was tapped: deselects that neighbour. */
        void onPositionSelected(int position);
    }
}
