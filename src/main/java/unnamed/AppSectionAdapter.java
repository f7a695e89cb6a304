package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welsanor.inc.inteam.R;

/**
 * Section adapter using the primary color; the header and empty view ids are 0.
 */
public class AppSectionAdapter extends DefaultSectionAdapter {
    public AppSectionAdapter(Context context, RecyclerView.Adapter parent, View.OnClickListener listener, TimeslotsFragment.TimeslotListener timeslotListener) {
        super(context, parent, listener, timeslotListener);
    }

    @Override
    protected int getHeaderId() {
        return 0;
    }

    @Override
    protected int getEmptyViewId() {
        return 0;
    }

    @Override
    protected int getPrimaryColorId() {
        return R.color.colorPrimary;
    }
}
