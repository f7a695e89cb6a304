package unnamed;

import java.util.List;

/**
 * Stores and reads back the list of profiles.
 */
public interface ProfileRepository {

    int saveProfiles(List<Profile> profiles);

    List<Profile> getProfiles();

    /** Deletes the given profiles; returns how many were removed. */
    int removeProfiles(List<Profile> profiles);
}
