/*
 * Fetches the neighbours of the current username through ExtensionListLoader, keeps the full list
 * in neighbours, and redraws through showFiltered (search matches) and showSelection (the stored
 * picks). The selection lives in PickupNeighbour.store rather than here, so picks persist beyond
 * this screen. Once unsubscribe has run, loader callbacks and redraws leave the view alone.
 * Searches, refreshes and taps can come in any order; each redraw reads the current query and
 * store afresh.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the pickup neighbours of the signed-in extension (GET
 * get/user/callpickupgroup/pickupneighbours/{extension}), filters them by the search text and keeps
 * the user's selection of at most three (PickupNeighbour.store, per account), which the dialer
 * offers as pickup buttons.
 */
public class PickupGroupSelectionPresenter implements ItemListContract.ItemListPresenter {

    private final Context context;
    private final ItemListContract.ItemListView view;
    private final List<PickupNeighbour> neighbours = new ArrayList<>();
    /**
     * Trimmed and lower-cased by search; "" matches every neighbour.
     */
    private String query = "";
    /**
     * Starts true and only ever turns false; nothing resubscribes, so a new presenter is needed
     * after unsubscribe.
     */
    private boolean subscribed = true;

    public PickupGroupSelectionPresenter(Activity activity, ItemListContract.ItemListView view) {
        // Only the application context is kept, so the presenter does not hold the activity.
        this.context = activity.getApplicationContext();
        this.view = view;
        view.setPresenter(this);
        // the screen makes the presenter before its list view exists: only the fetch starts here
        fetch();
    }

    /** Shows the neighbours whose name or extension contains the text (all of them for ""). */
    public void search(String text) {
        // Example: "  Ann " becomes "ann", which matches a neighbour named "Anne Smith".
        query = text != null ? text.trim().toLowerCase(Locale.getDefault()) : "";
        showFiltered();
    }

    @Override
    public void onRefresh() {
        // A refresh shows the spinner and the stored selection at once, then fetches again.
        load();
    }

    @Override
    public void unsubscribe() {
        subscribed = false;
    }

    @Override
    public void onItemSelected(PickupNeighbour item) {
        PickupNeighbour.PickupNeighbourStore store = PickupNeighbour.store;
        // Unselecting always works, even at the limit; only adding a neighbour is checked by
        // canAddNeighbour.
        if (store.isSelected(item, context)) {
            store.setSelected(item, false, context);
        } else if (store.canAddNeighbour(context)) {
            store.setSelected(item, true, context);
        } else {
            Toast.makeText(context, AppResources3.StringRes.pickup_group_max_selected, Toast.LENGTH_SHORT).show();
            // Nothing changed, so there is no redraw.
            return;
        }
        showSelection();
    }

    @Override
    public void onPositionSelected(int position) {
        // position indexes the stored selection, not the shown list; one out of range, e.g. 3 with
        // two selected, is ignored.
        List<PickupNeighbour> selected = PickupNeighbour.store.getNeighbours(context);
        if (position >= 0 && position < selected.size()) {
            PickupNeighbour.store.setSelected(selected.get(position), false, context);
            showSelection();
        }
    }

    private void load() {
        view.setLoading(true);
        showSelection();
        fetch();
    }

    private void fetch() {
        ExtensionListLoader.INSTANCE.loadExtensionList(context, ProfileStore.getUsername(context),
                new ExtensionListLoader.ExtensionListener() {
                    @Override
                    public void onExtensionsLoaded(List<PickupNeighbour> loaded) {
                        if (!subscribed) {
                            return;
                        }
                        // The previous list is replaced as a whole; a null result leaves it empty.
                        neighbours.clear();
                        if (loaded != null) {
                            neighbours.addAll(loaded);
                        }
                        // The spinner stops before both lists redraw, and the filtered list uses
                        // whatever query was typed while loading.
                        view.setLoading(false);
                        showSelection();
                        showFiltered();
                    }

                    @Override
                    public void onError(String message) {
                        if (!subscribed) {
                            return;
                        }
                        // On error the earlier neighbours stay in the field, so a later search
                        // still filters them.
                        view.setLoading(false);
                        view.showEmptyState();
                        // Only a non-empty message is toasted; otherwise the empty state alone
                        // shows the failure.
                        if (message != null && !message.isEmpty()) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void showFiltered() {
        if (!subscribed) {
            return;
        }
        List<PickupNeighbour> matching = new ArrayList<>();
        for (PickupNeighbour neighbour : neighbours) {
            // The name is lower-cased to match the lower-cased query; the extension is compared as
            // it is, e.g. query "12" matches extension "1203".
            String name = neighbour.getDisplayName() != null ? neighbour.getDisplayName().toLowerCase(Locale.getDefault()) : "";
            String extension = neighbour.getExtensionNumber() != null ? neighbour.getExtensionNumber() : "";
            if (query.isEmpty() || name.contains(query) || extension.contains(query)) {
                matching.add(neighbour);
            }
        }
        // The list is passed even when empty, so old rows are replaced before the empty state
        // appears.
        view.showItems(matching);
        if (matching.isEmpty()) {
            view.showEmptyState();
        }
    }

    /** The selection buttons: one per selected neighbour, in name order. */
    private void showSelection() {
        if (!subscribed) {
            return;
        }
        List<PickupNeighbour> selected = PickupNeighbour.store.getNeighbours(context);
        // With nothing selected the empty state is hidden and no labels are set.
        if (selected.isEmpty()) {
            view.hideEmptyState();
            return;
        }
        // The first three picks go to the title, subtitle and error slots in that order; with two
        // picks the third slot is not set.
        view.showTitle(label(selected.get(0)));
        if (selected.size() > 1) {
            view.showSubtitle(label(selected.get(1)));
        }
        if (selected.size() > 2) {
            view.showError(label(selected.get(2)));
        }
    }

    private static String label(PickupNeighbour neighbour) {
        // Example: name "Ann" and extension "1203" give "Ann (1203)".
        return neighbour.getDisplayName() + " (" + neighbour.getExtensionNumber() + ")";
    }
}
