package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welsanor.inc.inteam.R;

/**
 * Section adapter using the primary color for the add button; status and time slot colors are the defaults (0).
 */
public class AppSectionAdapter extends DefaultSectionAdapter {
    public AppSectionAdapter(Context context, RecyclerView.Adapter parent, View.OnClickListener listener, TimeslotsFragment.TimeslotListener timeslotListener) {
        super(context, parent, listener, timeslotListener);
    }

    @Override
    protected int getStatusColor() {
        return 0;
    }

    @Override
    protected int getTimeSlotColor() {
        return 0;
    }

    @Override
    protected int getFilterColor() {
        return R.color.colorPrimary;
    }
}
