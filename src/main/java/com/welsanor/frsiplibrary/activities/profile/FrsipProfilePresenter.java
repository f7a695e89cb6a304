/*
 * Keeps the picker's list of profiles and the set of selected rows, and pushes every change to a
 * view it holds only weakly. PresenterFactory builds a presenter or reuses one, restores a new one
 * from a saved bundle, gives it a repository and links it to the view. start() then shows the
 * current list, syncs selection mode and reloads from the repository. Selection is keyed by row
 * position, so each list change (reload or delete) remaps selected positions to the rows' new
 * places. saveState and restoreState carry the list and the selected positions under two bundle
 * keys.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import unnamed.BasePresenter;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import unnamed.ExtensionProperty;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import unnamed.MainThreadChecker;
import unnamed.ProfileContract;
import unnamed.ProfileItem;
import unnamed.ProfileRepository;
import unnamed.ServerNameProperty;

public final class FrsipProfilePresenter<Server extends View, Profile extends View> extends BasePresenter
        implements ProfileContract.ProfilePresenter<Server, Profile> {
    public static final PresenterFactory companion = new PresenterFactory();
    /**
     * Set by every delete attempt, whether or not it succeeds, and never reset here; the activity
     * reads it when it finishes.
     */
    private boolean modified;
    /**
     * The same list object is always passed to showProfiles; it is cleared and refilled rather
     * than replaced.
     */
    private final ArrayList<unnamed.Profile> profiles = new ArrayList<>();
    /**
     * Maps row position in profiles to true. Deselecting deletes the key instead of storing false,
     * although readers still check the value.
     */
    private final SparseBooleanArray selection = new SparseBooleanArray();
    /**
     * Held weakly, so every use goes through getView and must tolerate null after collection or
     * onDestroy.
     */
    private WeakReference<ProfileContract.ProfileView2<Server, Profile>> view;
    private ProfileRepository profileHandler;

    private FrsipProfilePresenter() {
        Logger2.debug("initializing FrsipProfilePresenter");
    }

    private ProfileContract.ProfileView2<Server, Profile> getView() {
        WeakReference<ProfileContract.ProfileView2<Server, Profile>> currentView = this.view;
        return currentView != null ? currentView.get() : null;
    }

    @Override
    public boolean isModified() {
        return this.modified;
    }

    private void setModified(boolean value) {
        this.modified = value;
    }

    public void setProfileHandler(ProfileRepository profileHandler) {
        Intrinsics.checkParameterIsNotNull(profileHandler, "profileHandler");
        this.profileHandler = profileHandler;
    }

    public void setView(ProfileContract.ProfileView2<Server, Profile> view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.view = new WeakReference<>(view);
    }

    /**
     * A null bundle leaves state untouched. A non-null one replaces the whole selection and is
     * expected to hold profile_list_key as written by saveState, since that list's size is logged
     * before any other use.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            ArrayList<Integer> selectedProfiles = bundle.getIntegerArrayList("selected_profile_key");
            this.selection.clear();
            if (selectedProfiles != null) {
                Iterator<Integer> iterator = selectedProfiles.iterator();

                while (iterator.hasNext()) {
                    int i = iterator.next();
                    // saveState writes positions in ascending key order, which is the order
                    // SparseBooleanArray.append handles without a search.
                    this.selection.append(i, true);
                }
            }

            ArrayList profiles = bundle.getParcelableArrayList("profile_list_key");
            Logger2.debug("onRestore, profiles size:" + profiles.size() + ", was:" + this.profiles.size()
                    + ", selected: " + this.selection.toString());
            // Guards the case where the bundle hands back this same list object; clearing it
            // before addAll would then leave it empty.
            if (this.profiles != profiles) {
                this.profiles.clear();
                this.profiles.addAll((Collection) profiles);
            }
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        // Walks by slot with keyAt/valueAt and keeps keys whose value is true, so {2:true, 5:true}
        // saves [2, 5]. The size check throws ConcurrentModificationException if the selection
        // changes during the walk.
        ArrayList<Integer> selectedIndices = new ArrayList<>();
        SparseBooleanArray currentSelection = this.selection;
        int size = currentSelection.size();
        int last = size - 1;
        if (last >= 0) {
            int i = 0;

            while (true) {
                if (size != currentSelection.size()) {
                    throw new ConcurrentModificationException();
                }

                int index = currentSelection.keyAt(i);
                if (currentSelection.valueAt(i)) {
                    selectedIndices.add(index);
                }

                if (i == last) {
                    break;
                }

                ++i;
            }
        }

        Logger2.debug("onSaveInstance, saving profile (size:" + this.profiles.size() + "), and current selection: "
                + this.selection);
        outState.putParcelableArrayList("profile_list_key", this.profiles);
        outState.putIntegerArrayList("selected_profile_key", selectedIndices);
        Logger2.debug("onSaveInstance bundle: " + outState.toString());
    }

    @Override
    public void onDestroy() {
        Logger2.info("onDestroy");
        // Only the view is dropped; list, selection and repository stay, so a presenter reused by
        // the factory keeps its data.
        this.view = null;
    }

    @Override
    public void start() {
        if (this.profileHandler == null) {
            throw new RuntimeException("mProfileHandler has not been initialized");
        }

        if (this.getView() == null) {
            throw new RuntimeException("mView has not been initialized");
        }

        ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
        if (currentView != null) {
            currentView.showProfiles((List) this.profiles);
        }

        this.updateSelectionCount();
        this.refreshProfiles();
    }

    private List<unnamed.Profile> loadProfiles() {
        ProfileRepository handler = this.profileHandler;
        if (handler == null) {
            throw new RuntimeException("mProfileHandler cannot be null");
        }

        // Sorted by ServerNameProperty with ties broken by ExtensionProperty, so identical
        // repository content gives identical row positions.
        return CollectionsKt.sortedWith((Iterable) handler.getProfiles(), ComparisonsKt.compareBy((Function1) ServerNameProperty.INSTANCE, (Function1) ExtensionProperty.INSTANCE));
    }

    private void refreshProfiles() {
        List<unnamed.Profile> newProfiles = this.loadProfiles();
        // Element-wise list equality, so an unchanged reload does no remapping and no redraw.
        if (Intrinsics.areEqual(newProfiles, this.profiles)) {
            return;
        }
        Logger2.debug("refreshData returned with new list of size: " + newProfiles.size());
        this.updateProfiles(newProfiles);
    }

    @Override
    public void deleteSelectedProfiles() {
        // Profiles are gathered by position from the current selection. The selection is cleared
        // only when the repository removed every one of them. On a partial removal the list is
        // reloaded instead, and updateProfiles carries selection over for rows that survived.
        SparseArray<unnamed.Profile> selectedProfiles = this.getSelectedProfiles();
        List toBeRemoved = MainThreadChecker.toValueList(selectedProfiles);
        if (this.removeSelectedProfiles(toBeRemoved)) {
            this.clearSelection();
        }
    }

    private boolean removeSelectedProfiles(List<unnamed.Profile> toBeRemoved) {
        ProfileRepository handler = this.profileHandler;
        if (handler == null) {
            throw new RuntimeException("mProfileHandler cannot be null");
        }

        int removed = handler.removeProfiles(toBeRemoved);
        // Success means exactly the requested count was removed; asking for 3 and getting 2 counts
        // as failure.
        boolean result = removed == toBeRemoved.size();
        Logger2.debug("removeSelectedProfiles " + (result ? "succeeded" : "failed") + " with " + removed + " items removed");
        if (result) {
            for (unnamed.Profile profile : toBeRemoved) {
                this.profiles.remove(profile);
            }

            // Passing the list itself gets past the equality skip in updateProfiles, so the view
            // is redrawn with the shorter list; the stale positions are cleared afterwards by
            // deleteSelectedProfiles.
            this.updateProfiles(this.profiles);
        } else {
            this.refreshProfiles();
        }

        this.setModified(true);
        return result;
    }

    @Override
    public void clearSelection() {
        ArrayList<Integer> selectedIndices = new ArrayList<>();
        SparseBooleanArray currentSelection = this.selection;
        int size = currentSelection.size();
        int last = size - 1;
        if (last >= 0) {
            int i = 0;

            while (true) {
                if (size != currentSelection.size()) {
                    throw new ConcurrentModificationException();
                }

                int index = currentSelection.keyAt(i);
                if (currentSelection.valueAt(i)) {
                    selectedIndices.add(index);
                }

                if (i == last) {
                    break;
                }

                ++i;
            }
        }

        for (Integer selectedIndex : selectedIndices) {
            int index = selectedIndex;
            this.selection.delete(index);
            ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
            if (currentView != null) {
                currentView.refreshItem(index);
            }
        }

        this.updateSelectionCount();
    }

    private boolean isSelected(int index) {
        // Positions at or past the end of the current list throw; there is no lower bound check.
        if (index >= this.profiles.size()) {
            throw new IndexOutOfBoundsException("unable to get mProfiles at index: " + index + ", size: " + this.profiles.size());
        }

        return this.selection.get(index, false);
    }

    /**
     * Returns false and changes nothing when the row is already in the requested state. Otherwise
     * it updates the map, redraws that row and recomputes the count.
     */
    private boolean setSelected(int index, boolean selected) {
        if (index >= this.profiles.size()) {
            throw new IndexOutOfBoundsException("unable to get mProfiles at index: " + index + ", size: " + this.profiles.size());
        }

        boolean oldValue = this.isSelected(index);
        if (selected != oldValue) {
            Logger2.debug("setSelected, position:" + index + ", selected:" + selected + ", currently:" + oldValue);
            if (selected) {
                this.selection.put(index, true);
            } else {
                this.selection.delete(index);
            }

            ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
            if (currentView != null) {
                currentView.refreshItem(index);
            }

            this.updateSelectionCount();
            return true;
        }

        Logger2.warn("setSelected, position:" + index + ", is already selected:" + selected);
        return false;
    }

    @Override
    public void flipSelection(int index) {
        if (!this.setSelected(index, !this.isSelected(index))) {
            Logger2.error("unable to flip selection for position:" + index);
        }
    }

    @Override
    public boolean isItemSelected(int index) {
        // Unlike isSelected this has no bounds check, so the view can ask about any position and
        // gets false for unknown ones.
        return this.selection.get(index, false);
    }

    /**
     * Counts true values and compares the result with the view's selection mode. A count of 2
     * while the mode is off calls enterSelectionMode("2") and then showSelectedCount("2"). A count
     * of 0 while the mode is on calls exitSelectionMode. With no view, each step finds none and
     * does nothing.
     */
    private void updateSelectionCount() {
        Iterable<Boolean> values = (Iterable) MainThreadChecker.toBooleanValues(this.selection);
        int count;
        if (values instanceof Collection && ((Collection) values).isEmpty()) {
            count = 0;
        } else {
            count = 0;
            for (Boolean value : values) {
                if (value) {
                    count++;
                }
            }
        }

        String countText = String.valueOf(count);
        ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
        Boolean selectionShown = currentView != null ? Boolean.valueOf(currentView.isSelectionMode()) : null;
        boolean hasSelection = count != 0;
        if (!Intrinsics.areEqual(selectionShown, Boolean.valueOf(hasSelection))) {
            if (hasSelection) {
                currentView = this.getView();
                if (currentView != null) {
                    currentView.enterSelectionMode(countText);
                }
            } else {
                currentView = this.getView();
                if (currentView != null) {
                    currentView.exitSelectionMode();
                }
            }
        }

        if (hasSelection) {
            currentView = this.getView();
            if (currentView != null) {
                currentView.showSelectedCount(countText);
            }
        }
    }

    /**
     * Keys are positions in profiles, so selection {0, 2} over [A, B, C] gives {0:A, 2:C}.
     */
    private SparseArray<unnamed.Profile> getSelectedProfiles() {
        SparseArray<unnamed.Profile> result = new SparseArray<>();
        int i = 0;
        for (unnamed.Profile profile : this.profiles) {
            int index = i++;
            if (this.isSelected(index)) {
                result.put(index, profile);
            }
        }

        Logger2.debug("Final current selection list: " + result.size());
        return result;
    }

    /**
     * Remaps selection from old to new positions before swapping in the list. For old [A, B, C]
     * with B selected at 1 and new [B, C], B's new index is 0, so 1 is deselected and redrawn, and
     * 0 is selected. A selected profile that is gone, or a key past the old list's end, is only
     * deselected.
     */
    private void updateProfiles(List<unnamed.Profile> newProfiles) {
        // Equal content in a different list object is skipped; the same object passes, which
        // removeSelectedProfiles uses to force a redraw.
        if (Intrinsics.areEqual(this.profiles, newProfiles) && this.profiles != newProfiles) {
            Logger2.warn("same content, skip calculation");
            return;
        }

        if (this.selection.size() > 0) {
            ArrayList<Integer> toBeDeselected = new ArrayList<>(this.selection.size());
            ArrayList<Integer> toBeSelected = new ArrayList<>(this.selection.size());
            SparseBooleanArray currentSelection = this.selection;
            int size = currentSelection.size();
            int last = size - 1;
            if (last >= 0) {
                int i = 0;

                while (true) {
                    if (size != currentSelection.size()) {
                        throw new ConcurrentModificationException();
                    }

                    int index = currentSelection.keyAt(i);
                    boolean selected = currentSelection.valueAt(i);
                    boolean keep;
                    int newIndex = -1;
                    if (this.profiles.size() > index) {
                        unnamed.Profile profile = this.profiles.get(index);
                        newIndex = selected ? newProfiles.indexOf(profile) : -1;
                        keep = newIndex == index;
                    } else {
                        keep = false;
                    }

                    if (!keep) {
                        toBeDeselected.add(index);
                    }

                    if (newIndex >= 0 && newIndex != index) {
                        toBeSelected.add(newIndex);
                    }

                    if (i == last) {
                        break;
                    }

                    ++i;
                }
            }

            // Deselections run before selections, so when A moves 0→1 and B moves 1→0, both
            // positions end up selected instead of one cancelling the other.
            for (Integer deselectedIndex : toBeDeselected) {
                int index = deselectedIndex;
                this.selection.delete(index);
                ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
                if (currentView != null) {
                    currentView.refreshItem(index);
                }
            }

            for (Integer selectedIndex : toBeSelected) {
                this.selection.put(selectedIndex, true);
            }
        }

        // Same guard as in restoreState: refilling a list from itself after clear() would empty
        // it.
        if (this.profiles != newProfiles) {
            this.profiles.clear();
            this.profiles.addAll((Collection) newProfiles);
        }

        ProfileContract.ProfileView2<Server, Profile> currentView = this.getView();
        if (currentView != null) {
            currentView.showProfiles((List) this.profiles);
        }
    }

    public static final class PresenterFactory {
        private PresenterFactory() {
        }

        /**
         * The presenter passed as fragment is reused only if it is an FrsipProfilePresenter. A
         * reused one keeps its in-memory state and ignores the bundle; a new one is restored from
         * the bundle. The lazy repository is invoked only when the presenter has none, and
         * presenter and view are then linked both ways.
         */
        public final <Server extends View, Profile extends View> FrsipProfilePresenter<Server, Profile> createPresenter(
                ProfileContract.ProfilePresenter<Server, Profile> fragment,
                Function0<? extends ProfileRepository> lazyProfileHandler,
                ProfileContract.ProfileView2<Server, Profile> view, Bundle savedState) {
            Intrinsics.checkParameterIsNotNull(lazyProfileHandler, "lazyProfileHandler");
            Intrinsics.checkParameterIsNotNull(view, "view");
            FrsipProfilePresenter<Server, Profile> presenter = fragment instanceof FrsipProfilePresenter
                    ? (FrsipProfilePresenter<Server, Profile>) fragment : null;
            boolean found = presenter != null;
            // Read before any new instance is made, so it is null when nothing was reused or when
            // the reused presenter had no repository.
            ProfileRepository profileHandler = presenter != null ? presenter.profileHandler : null;
            if (presenter == null) {
                presenter = new FrsipProfilePresenter<>();
            }

            if (!found && savedState != null) {
                presenter.restoreState(savedState);
            }

            if (profileHandler == null) {
                presenter.setProfileHandler(lazyProfileHandler.invoke());
            }

            presenter.setView(view);
            view.setPresenter(presenter);
            Logger2.debug("presenter created:" + presenter + ", view:" + view);
            return presenter;
        }
    }
}
