/*
 * Lists pickup neighbours as rows in the platform's multiple-choice layout, each showing the name
 * with the extension in brackets. A row's check mark is read from PickupNeighbour.store on every
 * bind. A tap does not change the mark; it only passes the neighbour to the listener. The row
 * shows any new selection state only after it is rebound, for example through refresh. The list is
 * held by reference, so the caller's later changes to it appear after a refresh.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * The pickup neighbours of the call pickup group screen; a row is checked while its neighbour is
 * selected, and a tap goes to the listener.
 */
public class PickupNeighbourAdapter extends RecyclerView.Adapter<PickupNeighbourAdapter.NeighbourHolder> {

    public interface Listener {
        void onItemSelected(PickupNeighbour item);
    }

    private final ArrayList<PickupNeighbour> items;
    private final Context context;
    private final Listener listener;

    public PickupNeighbourAdapter(ArrayList<PickupNeighbour> items, Context context, Listener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /** Redraws every row, e.g. after the selection changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public NeighbourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        // The cast holds because the root view of the platform's multiple-choice row layout is a
        // CheckedTextView.
        return new NeighbourHolder((CheckedTextView) view);
    }

    @Override
    public void onBindViewHolder(NeighbourHolder holder, int position) {
        final PickupNeighbour neighbour = items.get(position);
        // For example, "Reception" with extension 204 shows as "Reception (204)".
        holder.text.setText(neighbour.getDisplayName() + " (" + neighbour.getExtensionNumber() + ")");
        holder.text.setChecked(PickupNeighbour.store.isSelected(neighbour, context));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, rows still show their check state but taps do nothing.
                if (listener != null) {
                    listener.onItemSelected(neighbour);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NeighbourHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        NeighbourHolder(CheckedTextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
