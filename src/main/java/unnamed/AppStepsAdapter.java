/*
 * Steps adapter that builds item holders as AppStepItemViewHolder from the given context, parent,
 * click listener and item listener, and uses colorPrimary as its accent. create returns a new
 * adapter.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welsanor.inc.inteam.R;

public class AppStepsAdapter extends BaseStepsAdapter {

    public static AppStepsAdapter create() {
        return new AppStepsAdapter();
    }

    @Override
    protected StepItemViewHolder createItemHolder(Context context,
                                                                 RecyclerView.Adapter parent, View.OnClickListener listener, StatusFragment.ItemListener itemListener) {
        return new AppStepItemViewHolder(context, parent, listener, itemListener);
    }

    @Override
    protected int getAccentColor() {
        return R.color.colorPrimary;
    }
}
