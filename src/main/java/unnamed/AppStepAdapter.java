/*
 * Step adapter used for schedule periods. It passes context and parent adapter to BaseStepAdapter,
 * uses colorPrimary for timeslots, and returns 0 from both getStatusColorRes and getItem.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.welsanor.inc.inteam.R;

public class AppStepAdapter extends BaseStepAdapter {
    public AppStepAdapter(Context context, RecyclerView.Adapter parent) {
        super(context, parent);
    }

    @Override
    protected int getTimeslotColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getStatusColorRes() {
        return 0;
    }

    @Override
    protected int getItem() {
        return 0;
    }
}
