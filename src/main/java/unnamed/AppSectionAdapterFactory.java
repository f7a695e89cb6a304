/*
 * Factory whose createSectionAdapter builds an AppSectionAdapter from the given context, parent
 * adapter and both listeners. The static create method returns a new factory on each call.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AppSectionAdapterFactory extends SectionAdapterFactory {

    public static AppSectionAdapterFactory create() {
        return new AppSectionAdapterFactory();
    }

    @Override
    protected DefaultSectionAdapter createSectionAdapter(Context context, RecyclerView.Adapter parent, View.OnClickListener listener, TimeslotsFragment.TimeslotListener timeslotListener) {
        return new AppSectionAdapter(context, parent, listener, timeslotListener);
    }
}
