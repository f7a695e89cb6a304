package unnamed;

import android.content.Context;

import java.util.List;

/**
 * The saved login profiles of the profile picker, kept in the app's SQLite store
 * (ContactRepository, table "profiles").
 */
public class DefaultProfileRepository implements ProfileRepository {

    private final ContactRepository store;

    public DefaultProfileRepository(Context context) {
        this.store = ContactRepository.Companion.getInstance(context);
    }

    /**
     * Saves the profiles, encrypting pins that are not yet encrypted first (that part runs in the
     * background, so the rows are written shortly after this returns). Returns how many profiles
     * were handed to the store.
     */
    @Override
    public int saveProfiles(List<Profile> profiles) {
        store.saveProfiles(profiles);
        return profiles.size();
    }

    /** All saved profiles, in the store's order. */
    @Override
    public List<Profile> getProfiles() {
        return store.getAllProfiles();
    }

    /**
     * Deletes the profiles in one transaction; returns the number of rows removed, which equals
     * the list's size only when every profile was deleted (otherwise nothing is).
     */
    @Override
    public int removeProfiles(List<Profile> profiles) {
        if (profiles.isEmpty()) {
            return 0;
        }
        return store.deleteProfiles(profiles);
    }
}
