package unnamed;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The list divider of the app's RecyclerViews: the theme's list divider between rows, drawn
 * across for LinearLayoutManager.VERTICAL (1) and down for HORIZONTAL (0).
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
