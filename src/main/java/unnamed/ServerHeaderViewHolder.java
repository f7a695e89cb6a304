package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds the view of a server header row of ProfileAdapter.
 */
public final class ServerHeaderViewHolder extends RecyclerView.ViewHolder {
    public ServerHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
