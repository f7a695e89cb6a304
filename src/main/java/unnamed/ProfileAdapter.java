/*
 * Turns a flat list of profiles into RecyclerView rows, with a server header row followed by that
 * server's profile rows, and binds them through an ItemViewHandler. setProfiles copies the input
 * into a snapshot and groups it by server name. It then builds RecyclerItem entries and records,
 * for each input index, the adapter position of its row, and DiffUtil dispatches only the changes.
 * The index-to-position map links the two numbering schemes: controller callbacks and
 * notifyProfileChanged use input indexes, while RecyclerView uses positions. Type 1 rows are
 * profiles and type 2 rows are server headers.
 */
package unnamed;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileAdapter<Server extends View, Profile extends View> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives clicks and long clicks and answers selection questions, all keyed by the profile's
     * index in the list given to setProfiles, never by adapter position.
     */
    private final RecyclerItemController mRecyclerItemController;
    /**
     * Creates the header and profile row views and fills them with data.
     */
    private final ItemViewHandler<Server, Profile> mItemViewHandler;
    /**
     * Rows currently shown, headers and profiles mixed; its size is the item count and each
     * entry's getType picks the view type.
     */
    private List<? extends RecyclerItem> mRecyclerViewItemList;
    /**
     * Maps an index in the last profiles list to the adapter position of that profile's row;
     * header positions have no entry.
     */
    private final SparseIntArray mPositionsByProfile;
    /**
     * Copy of the last list converted, used to skip repeated calls with an equal list and to look
     * profiles up by index.
     */
    private List<unnamed.Profile> mCredentialsSnapshot;

    public ProfileAdapter(RecyclerItemController recyclerItemController, ItemViewHandler<Server, Profile> itemViewHandler) {
        super();
        mRecyclerItemController = recyclerItemController;
        mItemViewHandler = itemViewHandler;
        mRecyclerViewItemList = CollectionsKt.emptyList();
        mPositionsByProfile = new SparseIntArray();
        mCredentialsSnapshot = CollectionsKt.emptyList();
    }

    /**
     * The diff is computed against the old list before the field is swapped, and dispatch comes
     * after the swap, so by the time notifications reach RecyclerView the adapter already reports
     * the new rows and count.
     */
    private final void setRecyclerViewItemList(List<? extends RecyclerItem> items) {
        if (Intrinsics.areEqual(mRecyclerViewItemList, items)) {
            Logger.warn("mRecyclerViewItemList setting to the same value as before");
            return;
        }
        Logger.debug("Setting data, old size: " + mRecyclerViewItemList.size() + ", new: " + items.size());
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ProfileDiffCallback(mRecyclerViewItemList, items));
        mRecyclerViewItemList = items;
        diffResult.dispatchUpdatesTo(this);
    }

    public final void setProfiles(List<unnamed.Profile> profiles) {
        // A list equal to the snapshot is ignored, so calling again with the same data causes no
        // rebuild or animation.
        if (Intrinsics.areEqual(profiles, mCredentialsSnapshot)) {
            return;
        }
        convertToRecyclerViewItemList(profiles);
    }

    /**
     * Example: profiles [a on s1, b on s2, c on s1] give groups s1=[a,c] and s2=[b], rows [header
     * s1, a, c, header s2, b], and the map {0→1, 2→2, 1→4}.
     */
    private final void convertToRecyclerViewItemList(List<unnamed.Profile> profiles) {
        if (Intrinsics.areEqual(profiles, mCredentialsSnapshot)) {
            Logger.warn("convertToRecyclerViewItemList profiles == mProfilesSnapshot");
            return;
        }
        // The snapshot is a separate list, so later changes to the caller's list do not alter what
        // the next call is compared against.
        List<unnamed.Profile> snapshot = new ArrayList<>();
        snapshot.addAll(profiles);
        mCredentialsSnapshot = snapshot;
        // group the profiles by server, keeping the order of first appearance
        Map<String, List<unnamed.Profile>> profilesByServer = new LinkedHashMap<>();
        for (unnamed.Profile profile : profiles) {
            String server = profile.getServerName();
            List<unnamed.Profile> group = profilesByServer.get(server);
            if (group == null) {
                group = new ArrayList<>();
                profilesByServer.put(server, group);
            }
            group.add(profile);
        }
        // Capacity is one header per server plus one row per profile, which is the exact final
        // size.
        ArrayList<RecyclerItem> items = new ArrayList<>(profilesByServer.keySet().size() + profiles.size());
        // Cleared before filling because indexOfUnplaced treats any index already in the map as
        // taken.
        mPositionsByProfile.clear();
        int position = 0;
        for (String server : profilesByServer.keySet()) {
            items.add(new ServerHeaderItem(server));
            // Headers take a position but get no map entry, so header positions never map back to
            // a profile index.
            position++;
            List<unnamed.Profile> group = profilesByServer.get(server);
            if (group != null) {
                for (unnamed.Profile profile : group) {
                    items.add(new ProfileItem(profile));
                    // Equal profiles each take the next index that has no position yet, so every
                    // index keeps its own position in the map.
                    mPositionsByProfile.put(indexOfUnplaced(profiles, profile), position);
                    position++;
                }
            }
        }
        Logger.debug("*** convertToRecyclerViewItemList ***\n" + mPositionsByProfile);
        setRecyclerViewItemList(items);
    }

    /**
     * Finds the first index whose profile equals the given one and has no map entry yet; with
     * equal profiles at indexes 3 and 5, the first call gets 3 and the second 5. Returns -1 when
     * no such index is left.
     */
    private int indexOfUnplaced(List<unnamed.Profile> profiles, unnamed.Profile profile) {
        for (int i = 0; i < profiles.size(); i++) {
            if (Intrinsics.areEqual(profiles.get(i), profile) && mPositionsByProfile.indexOfKey(i) < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes an index into the profiles list, maps it to the row position and asks RecyclerView to
     * rebind that row.
     */
    public final void notifyProfileChanged(int index) {
        int position = getPositionByProfile(index);
        Logger.debug("notifyProfileChanged: " + position);
        notifyItemChanged(position);
    }

    private final int getPositionByProfile(int index) {
        return mPositionsByProfile.get(index);
    }

    /**
     * Reverse lookup: finds the map slot holding this position and returns its key. Each profile
     * row got its own position, so the first match is the only one.
     */
    private final int getProfileIndexOf(int position) {
        int indexOfValue = mPositionsByProfile.indexOfValue(position);
        return mPositionsByProfile.keyAt(indexOfValue);
    }

    /**
     * View types match RecyclerItem.getType: 1 builds a profile row, 2 a server header row, and
     * any other value throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                holder = new ProfileViewHolder(mItemViewHandler.createProfileView());
                break;
            case 2:
                holder = new ServerHeaderViewHolder(mItemViewHandler.createServerHeaderView());
                break;
            default:
                throw new RuntimeException("invalid view type: " + viewType);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewItemList.size();
    }

    /**
     * Returns the Profile for a profile row and the server name String for a header row;
     * onBindViewHolder branches on which of the two it gets. A type that disagrees with the
     * entry's class, or a null payload, throws.
     */
    public final Object getItem(int position) {
        Object item;
        switch (getItemViewType(position)) {
            case 1:
                {
                    Object candidate = mRecyclerViewItemList.get(position);
                    ProfileItem profileItem = (ProfileItem) (!(candidate instanceof ProfileItem) ? null : candidate);
                    if (profileItem != null) {
                        item = profileItem.getLoginCredentials();
                        if (item != null) {
                            break;
                        }
                    }
                    throw new RuntimeException("item at position: " + position + " is not of type ProfileItem");
                }
            case 2:
                {
                    Object candidate = mRecyclerViewItemList.get(position);
                    ServerHeaderItem headerItem = (ServerHeaderItem) (!(candidate instanceof ServerHeaderItem) ? null : candidate);
                    if (headerItem != null) {
                        item = headerItem.getServerName();
                        if (item != null) {
                            break;
                        }
                    }
                    throw new RuntimeException("item at position: " + position + " is not of type ServerHeaderItem");
                }
            default:
                throw new RuntimeException("Unknown type for item at position: " + position + ", viewType: " + getItemViewType(position));
        }
        return item;
    }

    public final unnamed.Profile getProfile(int index) {
        // The index is into the snapshot, the same index space the controller callbacks use, not
        // an adapter position.
        return mCredentialsSnapshot.get(index);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For a profile row, the position is turned back into the profile index before the
        // listeners are wired, because the controller and selection state are keyed by index.
        Object item = getItem(position);
        if (item instanceof unnamed.Profile) {
            // Final so the listeners created below act on the index this row had at bind time; a
            // rebind after a data change replaces them.
            final int index = getProfileIndexOf(position);
            View itemView = holder.itemView;
            if (!(itemView instanceof View)) {
                itemView = null;
            }
            if (itemView == null) {
                throw new RuntimeException("onBindViewHolder wrong item type, "
                        + holder.itemView.getClass().getSimpleName() + " is not P");
            }
            ItemViewHandler<Server, Profile> handler = mItemViewHandler;
            ((ItemViewHandler) handler).bindProfile(itemView, (unnamed.Profile) item);
            ((ItemViewHandler) handler).setProfileActivated(itemView, mRecyclerItemController.isItemChecked(index));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A click reaches the controller only for an index it reports as selectable.
                    if (mRecyclerItemController.isItemSelectable(index)) {
                        mRecyclerItemController.onItemClick(index);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    // The long click starts selection only when the controller allows it;
                    // returning false leaves the event unconsumed.
                    return mRecyclerItemController.canEnterSelectionMode(index) ? mRecyclerItemController.onItemLongClick(index) : false;
                }
            });
        } else {
            // Header rows carry the server name as a String; any other payload class throws.
            if (!(item instanceof String)) {
                throw new RuntimeException("invalid view type: " + String.valueOf(item.getClass()));
            }
            View itemView = holder.itemView;
            if (!(itemView instanceof View)) {
                itemView = null;
            }
            if (itemView == null) {
                throw new RuntimeException("onBindViewHolder wrong item type, "
                        + holder.itemView.getClass().getSimpleName() + " is not S");
            }
            ((ItemViewHandler) mItemViewHandler).bindServerHeader(itemView, (String) item);
        }
    }

    /**
     * The type comes straight from the stored row, which keeps onCreateViewHolder and getItem in
     * step with the list.
     */
    @Override
    public int getItemViewType(int position) {
        return mRecyclerViewItemList.get(position).getType();
    }
}
