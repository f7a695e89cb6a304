package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The status list page with its steps (a StatusFragment): the list's adapter is the step row
 * adapter that the app's subclass builds in createItemHolder.
 */
public abstract class BaseStepsAdapter extends StatusFragment {

    @Override
    protected SectionAdapter createAdapter(Context context, RecyclerView.Adapter adapter,
                                           View.OnClickListener headerClickListener, ItemListener itemListener) {
        return createItemHolder(context, adapter, headerClickListener, itemListener);
    }

    /**
     * The adapter of the step rows; headerClickListener gets clicks on a status header,
     * itemListener those on a step.
     */
    protected abstract SectionAdapter createItemHolder(Context context, RecyclerView.Adapter parent,
                                                       View.OnClickListener headerClickListener, ItemListener itemListener);
}
