package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * The adapter of the periods of one step (a ScheduleSectionAdapter). The app's subclass chooses
 * the time slot and status colours, and in getItem the colour of the "more" icon of a row.
 */
public abstract class BaseStepAdapter extends ScheduleSectionAdapter {

    public BaseStepAdapter(Context context, RecyclerView.Adapter parent) {
        super(context, parent);
    }

    /** The colour resource of a row's "more" icon (0 keeps the icon's own colour). */
    protected abstract int getItem();

    @Override
    protected int getMoreIconColorRes() {
        return getItem();
    }
}
