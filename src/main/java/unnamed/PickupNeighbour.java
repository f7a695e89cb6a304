/*
 * Holds an extension number with a display name, and a static store that saves the selected
 * neighbours for each account in the default SharedPreferences. They are kept as a string set of
 * "extension:name" values. toString produces that stored form, so isSelected and setSelected
 * compare neighbours by their stored string. getNeighbours parses each entry back and sorts the
 * result by display name. canAddNeighbour limits the selection to three. migrateLegacy moves a set
 * stored under an address-based key to the account-based key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class PickupNeighbour {
    private final String extensionNumber;
    private final String displayName;

    /**
     * The single shared store; its public constructor takes a marker only to reach the private
     * constructor.
     */
    public static final PickupNeighbourStore store = new PickupNeighbourStore(null);
    private static final String SELECTED_KEY_SUFFIX = ".SELECTED_PICKUP_NEIGHBOURS";

    public static final class PickupNeighbourStore {
        private final String getStorageKey(Context context) {
            // The key is the account id plus the suffix, so each account keeps its own set.
            // Account "42" uses "42.SELECTED_PICKUP_NEIGHBOURS".
            return ProfileStore.getAccountId(context) + PickupNeighbour.SELECTED_KEY_SUFFIX;
        }

        public final List<PickupNeighbour> getNeighbours(Context context) {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key gives an empty set and so an empty list.
            Set<String> selectedSet = sharedPreference.getStringSet(getStorageKey(context), SetsKt.emptySet());
            Iterable<String> entries = (Iterable) selectedSet;
            Collection<PickupNeighbour> neighbours = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                String entry = (String) iterator.next();
                // Stored as "extension:name"; the name itself may contain ':'
                List<String> list = CollectionsKt.toMutableList(StringsKt.split((CharSequence) entry, new String[]{":"}, false, 0));
                // The first field is the extension, and the rest is joined back with ":" with no
                // limit. "100:Ann:Desk" becomes extension "100" and name "Ann:Desk"; an entry with
                // no ':' gives an empty name.
                String extension = list.remove(0);
                String displayNameString = CollectionsKt.joinToString((Iterable) list, (CharSequence) ":", (CharSequence) "", (CharSequence) "", -1, (CharSequence) "...", null);
                neighbours.add(new PickupNeighbour(extension, displayNameString));
            }

            // Sorting is needed because the stored set has no guaranteed order.
            return CollectionsKt.sortedWith((Iterable) neighbours, (Comparator) (new NeighbourComparator()));
        }

        public final boolean canAddNeighbour(Context context) {
            // Parses the whole stored set on each call; true only while fewer than three entries
            // are stored.
            return this.getNeighbours(context).size() < 3;
        }

        public final boolean isSelected(PickupNeighbour pickupNeighbour, Context context) {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> selectedSet = sharedPreference.getStringSet(getStorageKey(context), SetsKt.emptySet());
            // Exact string match on "extension:name", so the same extension with a different name
            // counts as not selected.
            return selectedSet.contains(pickupNeighbour.toString());
        }

        public final void setSelected(PickupNeighbour pickupNeighbour, boolean selected, Context context) {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getStorageKey(context);
            Set<String> selectedSet = sharedPreference.getStringSet(key, new LinkedHashSet());
            // Edits a copy, because the set returned by getStringSet must not be changed in place.
            List neighbourList = CollectionsKt.toMutableList((Collection) selectedSet);
            // Removes only when deselecting an entry that is present, and adds only when selecting
            // one that is absent. A call that asks for the state the entry is already in is
            // logged, and the unchanged set is written back.
            if (!selected && neighbourList.contains(pickupNeighbour.toString())) {
                neighbourList.remove(pickupNeighbour.toString());
            } else if (selected && !neighbourList.contains(pickupNeighbour.toString())) {
                neighbourList.add(pickupNeighbour.toString());
            } else {
                Logger2.error("Invalid setSelected call for pickup neighbour extension " + pickupNeighbour.toString());
            }

            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putStringSet(key, CollectionsKt.toSet((Iterable) neighbourList));
            // commit writes synchronously; its boolean result is only logged.
            Logger2.debug(editor.commit() ? "true" : "false");
        }

        /**
         * Replaces the whole stored selection. Duplicates collapse in the set, and list order is
         * not kept.
         */
        public final void saveSelection(List<PickupNeighbour> selection, Context context) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String key = this.getStorageKey(context);
            Iterable<PickupNeighbour> selectedNeighbours = (Iterable) selection;
            Collection<String> entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectedNeighbours, 10));
            Iterator iterator = selectedNeighbours.iterator();

            while (iterator.hasNext()) {
                PickupNeighbour neighbour = (PickupNeighbour) iterator.next();
                entries.add(neighbour.toString());
            }

            editor.putStringSet(key, CollectionsKt.toSet((Iterable) (List) entries)).apply();
        }

        public final void migrateLegacy(Context context) {
            // The legacy key is built from the profile address instead of the account id.
            String legacyKey = ProfileStore.getAddress(context) + PickupNeighbour.SELECTED_KEY_SUFFIX;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Acts only when the legacy key exists. The removal and the write happen in one edit,
            // overwriting any set already under the new key.
            if (sharedPref.contains(legacyKey)) {
                Set<String> set = sharedPref.getStringSet(legacyKey, SetsKt.emptySet());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(legacyKey);
                editor.putStringSet(this.getStorageKey(context), set);
                editor.apply();
            }
        }

        private PickupNeighbourStore() {
        }

        public PickupNeighbourStore(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final String getExtensionNumber() {
        return this.extensionNumber;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String toString() {
        return "" + this.extensionNumber + ":" + this.displayName;
    }

    public PickupNeighbour(String extensionNumber, String displayName) {
        this.extensionNumber = extensionNumber;
        this.displayName = displayName;
    }

    public static final String getSelectedKeySuffix() {
        return SELECTED_KEY_SUFFIX;
    }

    /**
     * Migrates rather than discards, so the legacy entries survive under the new key.
     */
    public static final void clearLegacyPrefs(Context context) {
        store.migrateLegacy(context);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PickupNeighbour) {
                PickupNeighbour neighbour = (PickupNeighbour) other;
                if (Intrinsics.areEqual(this.extensionNumber, neighbour.extensionNumber) && Intrinsics.areEqual(this.displayName, neighbour.displayName)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        int nameHash = 0;
        String value = this.extensionNumber;
        // 31 times the extension hash plus the name hash, with null counted as 0; this agrees with
        // equals, which compares the same two fields.
        int extensionHash = (value != null ? value.hashCode() : 0) * 31;
        value = this.displayName;
        if (value != null) {
            nameHash = value.hashCode();
        }

        return extensionHash + nameHash;
    }
}
