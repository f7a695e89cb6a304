/*
 * View holder for step items. It passes its context, parent adapter, click listener and item
 * listener to StepItemViewHolder, tints with colorPrimary and returns 0 as its text color.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welsanor.inc.inteam.R;

public class AppStepItemViewHolder extends StepItemViewHolder {
    public AppStepItemViewHolder(Context context, RecyclerView.Adapter parent,
                                View.OnClickListener onClickListener, StatusFragment.ItemListener itemListener) {
        super(context, parent, onClickListener,itemListener);
    }

    @Override
    protected int getTextColorRes() {
        return 0;
    }

    @Override
    protected int getTintColorRes() {
        return R.color.colorPrimary;
    }
}
