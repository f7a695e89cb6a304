/*
 * Abstract fragment that lists programs grouped under section headers. Each showStatuses call
 * builds a StatusAdapter for the rows, wraps it in the SectionAdapter returned by the subclass's
 * createAdapter, and installs it. Clicks go to the presenter: a row calls onAddStep, a header
 * calls onEditStatus, a header's add icon calls onDeleteStatus through itemListener, and
 * swipe-to-refresh calls onAddStatus. The presenter must be bound before onStart and before any
 * click or refresh arrives.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

public abstract class StatusFragment extends BaseFragment2 implements StatusContract.StatusView {

    private static final String TAG = "ale";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private StatusAdapter adapter;
    private SectionAdapter sectionAdapter;

    private StatusContract.StatusPresenter presenter;

    @Override
    public void bind(Object presenter) {
        // Casts unchecked: an object of any other type throws ClassCastException.
        setPresenter((StatusContract.StatusPresenter) presenter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(ResourceIds.LayoutIds.fragment_status, container, false);
        return result;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(ResourceIds.ViewIds.rvStatus);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(ResourceIds.ViewIds.srlTodaySchedule);
        // An accent of 0 falls back to black. The value is a color resource id, which
        // ContextCompat resolves.
        int accentColor = getAccentColor() == 0 ? android.R.color.black : getAccentColor();
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getHostActivity(), accentColor),
                ContextCompat.getColor(getHostActivity(), accentColor),
                ContextCompat.getColor(getHostActivity(), accentColor));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // In StatusPresenter this starts a fresh load of the statuses.
                presenter.onAddStatus();
            }
        });

    }

    protected abstract int getAccentColor();


    @Override
    public void onStart() {
        super.onStart();
        // Needs a bound presenter here, or this throws a NullPointerException.
        presenter.start();
    }

    public void setPresenter(StatusContract.StatusPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showStatuses(List<StatusAdapter.StatusItem> statuses, List<SectionAdapter.Section> statusSections) {

        // A new adapter is built for every result. The row listener turns the clicked outer
        // position into the StatusAdapter index through sectionAdapter, because headers take up
        // outer positions.
        adapter = new StatusAdapter(getHostActivity(), statuses, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recyclerView.getChildAdapterPosition(view);
                StatusAdapter.StatusItem item = adapter.getItem(sectionAdapter.toInnerPosition(position));
                presenter.onAddStep(item.getStatus(), item.getStep(), item.getPriority());
            }
        });

        // Sized to the list so toArray fills this array instead of allocating a new one.
        SectionAdapter.Section[] sectionsArray = new SectionAdapter.Section[statusSections.size()];

        sectionAdapter = createAdapter(getHostActivity(), adapter, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recyclerView.getChildAdapterPosition(view);
                Program status = sectionAdapter.getStatusAt(position);
                presenter.onEditStatus(status);
            }
        }, itemListener);


        // Sections are set before the adapter is attached, so the first layout already includes
        // the header rows.
        sectionAdapter.setSections(statusSections.toArray(sectionsArray));
        recyclerView.setAdapter(sectionAdapter);
    }

    protected abstract SectionAdapter createAdapter(Context context, RecyclerView.Adapter adapter, View.OnClickListener headerClickListener, ItemListener itemListener);

    @Override
    public void showError(String message) {
        Toast.makeText(getHostActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading(final boolean shouldShow) {
        // May be called before onViewCreated or after the view is gone; it then does nothing.
        if (getView() == null || refreshLayout == null) {
            return;
        }
        showRefresh(shouldShow);
    }

    private void showRefresh(final boolean shouldShow) {
        // Posted to the view's queue, so the change is applied later rather than during this call.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(shouldShow);
            }
        });
    }

    /**
     * Receives the program from a header's add icon in SectionAdapter and hands it to the
     * presenter's onDeleteStatus.
     */
    private ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemClick(Program status) {
            presenter.onDeleteStatus(status);
        }
    };

    public interface ItemListener {
        void onItemClick(Program status);
    }
}
