package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The time slot list: each slot is a section header (name, "(Global)" for global slots, its
 * status and an add button) followed by one row per period. Subclasses choose the section adapter,
 * which sets the colours.
 *
 * <p>Clicks go to the presenter: a header opens the slot, its add button asks for a new period,
 * its status opens that status, a period row opens the period.</p>
 */
public abstract class TimeslotsFragment extends Fragment implements TimeslotContract.TimeslotView {

    /**
     * What the section headers report besides a plain click.
     */
    public interface TimeslotListener {
        /** The header's button was pressed for timeSlot. */
        void onDeleteRequested(TimeSlot timeSlot);

        /** The status under a header was pressed; statusId is that status. */
        void onFilterChanged(String statusId);
    }

    private TimeslotContract.TimeslotPresenter presenter;
    private RecyclerView recyclerView;
    private TextView timeZoneErrorView;
    private SectionedAdapter sectionedAdapter;
    private List<TimeslotAdapter.TimeslotItem> periods;

    @Override
    public void bind(Object presenter) {
        this.presenter = (TimeslotContract.TimeslotPresenter) presenter;
    }

    @Override
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeslots, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvTimeslots);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        timeZoneErrorView = (TextView) view.findViewById(R.id.tvTimeZoneError);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter reloads only on its first start or when the data is stale.
        if (presenter != null) {
            presenter.start();
        }
    }

    /**
     * Wraps the period adapter in the section adapter that adds the headers.
     */
    protected abstract SectionedAdapter createPeriodAdapter(
            Context context, RecyclerView.Adapter orig, View.OnClickListener clickListener,
            TimeslotListener listener
    );

    @Override
    public void showTimeslots(List<TimeslotAdapter.TimeslotItem> periods, List<SectionedAdapter.Section> sections) {
        this.periods = periods;
        View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(v);
            }
        };
        TimeslotAdapter periodAdapter = new TimeslotAdapter(getActivity(), R.layout.adapter_timeperiod_edit,
                periods, rowClick);
        sectionedAdapter = createPeriodAdapter(getActivity(), periodAdapter, rowClick, new TimeslotListener() {
            @Override
            public void onDeleteRequested(TimeSlot timeSlot) {
                if (presenter != null) {
                    presenter.onTimeslotLongClicked(timeSlot);
                }
            }

            @Override
            public void onFilterChanged(String statusId) {
                if (presenter != null) {
                    presenter.onTimeZoneChanged(statusId);
                }
            }
        });
        sectionedAdapter.setSections(sections.toArray(new SectionedAdapter.Section[sections.size()]));
        recyclerView.setAdapter(sectionedAdapter);
    }

    /**
     * A header row opens its slot; any other row opens its period.
     */
    private void onRowClicked(View v) {
        if (presenter == null || sectionedAdapter == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (sectionedAdapter.isSectionPosition(position)) {
            presenter.onTimeslotClicked(sectionedAdapter.getTimeSlot(position));
        } else {
            TimeslotAdapter.TimeslotItem item = periods.get(sectionedAdapter.getWrappedPosition(position));
            presenter.onPeriodSelected(item.getTimeSlot(), item.getPeriod(), item.getIndex());
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSnackbar(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showTimeZoneError(String message) {
        timeZoneErrorView.setText(message);
        timeZoneErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTimeZoneError() {
        timeZoneErrorView.setVisibility(View.GONE);
    }
}
