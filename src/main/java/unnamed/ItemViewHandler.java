package unnamed;

import android.view.View;

/**
 * Makes and binds the views of ProfileAdapter's rows: a server header view of type S and a
 * profile view of type P.
 */
public interface ItemViewHandler<S extends View, P extends View> {
    View createServerHeaderView();

    View createProfileView();

    void bindServerHeader(View view, String server);

    void bindProfile(View view, Profile profile);

    void setProfileActivated(View view, boolean activated);
}
