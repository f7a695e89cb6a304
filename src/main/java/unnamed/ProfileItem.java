/*
 * Row entry for one profile in ProfileAdapter's list, always reporting view type 1. Equality
 * follows the wrapped profile, so items for equal profiles match in DiffUtil's contents check. The
 * hash combines the profile's hash with the type.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileItem implements RecyclerItem {
    private final Profile loginCredentials;
    private final int type;

    public ProfileItem(Profile loginCredentials) {
        this.loginCredentials = loginCredentials;
        type = 1;
    }

    public final Profile getLoginCredentials() {
        return loginCredentials;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileItem && Intrinsics.areEqual(loginCredentials, ((ProfileItem) o).loginCredentials);
    }

    @Override
    public int hashCode() {
        return loginCredentials.hashCode() * 31 + getType();
    }
}
