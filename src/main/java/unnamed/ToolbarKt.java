/*
 * Installs the toolbar with the given view id as the activity's support action bar, then runs the
 * action on the resulting ActionBar; if no action bar results, the action is skipped.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public final class ToolbarKt {
    public static final void setupToolbar(AppCompatActivity receiver, int toolbarId, Function1<? super ActionBar, Unit> action) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(action, "action");
        receiver.setSupportActionBar((Toolbar) receiver.findViewById(toolbarId));
        ActionBar actionBar = receiver.getSupportActionBar();
        if (actionBar != null) {
            action.invoke(actionBar);
        }
    }
}
