/*
 * Step item view whose period adapter is an AppStepAdapter built from the given context and
 * parent, with colorPrimary as its color. create returns a new instance.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.welsanor.inc.inteam.R;

public class AppStepItemView extends BaseStepItemView {

    public static AppStepItemView create() {
        return new AppStepItemView();
    }

    @Override
    protected ScheduleSectionAdapter createPeriodAdapter(Context context, RecyclerView.Adapter parent) {
        return new AppStepAdapter(context, parent);
    }

    @Override
    protected int getColorResId() {
        return R.color.colorPrimary;
    }
}
