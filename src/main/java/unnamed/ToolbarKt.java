package unnamed;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public final class ToolbarKt {
    /**
     * Passes the view found under toolbarId, even a null one, to receiver.a. action runs only when
     * D_() returns a non-null ActionBar.
     */
    public static final void setupToolbar(AppCompatActivity receiver, int toolbarId, cax<? super ActionBar, bzi> action) {
        cbj.b(receiver, "$receiver");
        cbj.b(action, "action");
        receiver.a((Toolbar) receiver.findViewById(toolbarId));
        ActionBar actionBar = receiver.D_();
        if (actionBar != null) {
            action.a(actionBar);
        }
    }
}
