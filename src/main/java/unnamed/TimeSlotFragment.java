/*
 * Shows time slots in a vertical RecyclerView and lets the user reorder them by dragging. The
 * presenter arrives through bind and is started on every onResume, so bind must run before the
 * fragment resumes; it then pushes lists into showTimeSlots, which needs the RecyclerView found in
 * onActivityCreated. Each list gets a new adapter from the subclass's createAdapter and a new
 * ItemTouchHelper. getTimeSlots reads the adapter's list, so it works only after the first
 * showTimeSlots and returns the order as dragged.
 */
package unnamed;

import android.support.v7.widget.helper.ItemTouchHelper;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

abstract public class TimeSlotFragment extends BaseFragment2 implements TimeSlotContract.TimeSlotView {
    private TimeSlotContract.TimeSlotPresenter presenter;

    private BaseTimeSlotAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeslot_priority, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView)getView().findViewById(R.id.rvTimeslot);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.invalidateItemDecorations();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void bind(Object presenter) {
        this.presenter = (TimeSlotContract.TimeSlotPresenter) presenter;
    }

    @Override
    public void showTimeSlots(List<TimeSlot> list) {
        adapter = createAdapter(getActivity(), list);
        recyclerView.setAdapter(adapter);

        // Swipe is switched off, so dragging is the only gesture this helper handles.
        SwipeDragCallback callbacksImpl = new SwipeDragCallback(adapter) {
            @Override
            public boolean isItemViewSwipeEnabled() { return false; }
        };
        // The previous helper is detached first so only the new one reacts to touches on this
        // RecyclerView.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(callbacksImpl);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    protected abstract BaseTimeSlotAdapter createAdapter(Context context, List<TimeSlot> list);

    @Override
    public void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public List<TimeSlot> getTimeSlots() {
        return adapter.getTimeSlots();
    }

}
