package unnamed;

import java.util.List;

/**
 * Stores and reads back the list of profiles.
 */
public interface ProfileRepository {

    int saveProfiles(List<Profile> profiles);

    List<Profile> getProfiles();
}
