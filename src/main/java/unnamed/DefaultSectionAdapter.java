/*
 * An abstract SectionedAdapter that passes its four constructor arguments straight through.
 * Subclasses still supply the three colors.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DefaultSectionAdapter extends SectionedAdapter {
    public DefaultSectionAdapter(
            Context context, RecyclerView.Adapter orig,
            View.OnClickListener clickListener,
            TimeslotsFragment.TimeslotListener listener
    ) {
        super(context, orig, clickListener, listener);
    }
}
