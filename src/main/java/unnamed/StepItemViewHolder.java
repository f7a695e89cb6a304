package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The adapter of the step rows of the status page: a SectionAdapter (statuses as headers, their
 * steps beneath) whose text and tint colours the app's subclass chooses.
 */
public abstract class StepItemViewHolder extends SectionAdapter {

    public StepItemViewHolder(Context context, RecyclerView.Adapter parent, View.OnClickListener headerClickListener,
                              StatusFragment.ItemListener itemListener) {
        super(context, parent, headerClickListener, itemListener);
    }
}
