/*
 * A TimeslotsFragment whose createPeriodAdapter delegates to the abstract createSectionAdapter.
 * Subclasses therefore return a DefaultSectionAdapter built from the same context, wrapped
 * adapter, click listener and slot listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SectionAdapterFactory extends TimeslotsFragment {
    @Override
    protected SectionedAdapter createPeriodAdapter(
            Context context, RecyclerView.Adapter orig, View.OnClickListener clickListener,
            TimeslotsFragment.TimeslotListener listener
    ) {
        return this.createSectionAdapter(context, orig, clickListener, listener);
    }

    protected abstract DefaultSectionAdapter createSectionAdapter(
            Context context, RecyclerView.Adapter orig,
            View.OnClickListener clickListener, TimeslotsFragment.TimeslotListener listener
    );
}
