/*
 * The view side of the period list. The presenter arrives through bind, and onStart calls its
 * start, so binding must happen before onStart. Each showTimePeriods call builds a fresh adapter
 * and scrolls to the selected row. Row clicks are turned into adapter positions and passed to
 * onItemSelected.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TimePeriodFragment extends BaseFragment implements TimePeriodContract.TimePeriodView {
    private static final String TAG = "amf";
    private RecyclerView recyclerView;
    private TimePeriodContract.ItemSelectListener listener;
    private TimeslotAdapter adapter;

    public TimePeriodFragment() {
    }

    @Override
    public FragmentActivity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void bind(Object presenter) {
        this.setPresenter((TimePeriodContract.ItemSelectListener) presenter);
    }

    public static TimePeriodFragment newInstance() {
        TimePeriodFragment fragment = new TimePeriodFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_time_periods, container,
                false
        );
        return view;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        // The RecyclerView is looked up here, after the view exists, because showTimePeriods
        // depends on it being set.
        this.recyclerView = (RecyclerView) this.getView()
                .findViewById(R.id.rvTimePeriod);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.listener.start();
    }

    @Override
    public void showTimePeriods(List<TimeslotAdapter.TimeslotItem> timeSlots, int selected) {
        // A new adapter replaces the old one on every call, so the list is fully rebound and then
        // scrolled to selected.
        this.adapter = new TimeslotAdapter(this.getActivity(), R.layout.adapter_timeperiod_edit, timeSlots, new View.OnClickListener() {
            public void onClick(View v) {
                // The clicked row's position in the adapter is the index into the presenter's
                // period list.
                int position = TimePeriodFragment.this.recyclerView.getChildAdapterPosition(v);
                TimePeriodFragment.this.listener.onItemSelected(position);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.scrollToPosition(selected);
    }

    public void setPresenter(TimePeriodContract.ItemSelectListener presenter) {
        this.listener = presenter;
    }
}
