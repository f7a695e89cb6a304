package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds the view of a profile row of ProfileAdapter.
 */
public final class ProfileViewHolder extends RecyclerView.ViewHolder {
    public ProfileViewHolder(View itemView) {
        super(itemView);
    }
}
