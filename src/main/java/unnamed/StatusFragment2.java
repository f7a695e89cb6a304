/*
 * Abstract fragment that shows the status list: once its view exists it finds the list and the
 * pull-to-refresh layout, and it asks the presenter to start on resume, on pull-to-refresh, and on
 * becoming visible with nothing loaded. Results come back through showStatus, which wraps the rows
 * in a section adapter from the subclass and scrolls to the selected row. Subclasses supply the
 * refresh color and that adapter; a presenter must be bound before onResume.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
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

public abstract class StatusFragment2 extends BaseFragment2 implements StatusContract2.StatusView {

    private static final String TAG = "amt";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private StatusContract2.StatusPresenter presenter;
    private StatusAdapter2 statusAdapter;
    private ScheduleSectionAdapter periodAdapter;

    @Override
    public FragmentActivity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void bindPresenter(Object presenter) {
        // The object passed in must be a StatusPresenter, or the cast throws ClassCastException.
        setPresenter((StatusContract2.StatusPresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.LayoutIds.fragment_status, container, false);
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(ResourceIds.ViewIds.rvStatus);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(ResourceIds.ViewIds.srlTodaySchedule);

        int colorResId;
        // 0 means the subclass gives no color, so black is used.
        if (getColorResId() == 0) {
            colorResId = android.R.color.black;
        } else {
            colorResId = getColorResId();
        }
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), colorResId),
                ContextCompat.getColor(getActivity(), colorResId), ContextCompat.getColor(getActivity(), colorResId));

        // A pull starts a fresh load through the presenter.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.start();
            }
        });
    }

    protected abstract int getColorResId();

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads only when the fragment is attached, visible and has no sessions yet, since this
        // hint can arrive before attachment.
        if (isAdded() && isVisibleToUser && presenter.isEmpty2()) {
            presenter.start();
        }
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        // The presenter may report before the view exists or after it is gone; then the call is
        // dropped.
        if (getView()!=null && refreshLayout!=null)
            setRefreshingNow(refreshing);
    }

    private void setRefreshingNow(final boolean refreshing) {
        // Posted so it runs on the UI thread, whatever thread called setRefreshing.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    public void setPresenter(StatusContract2.StatusPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showStatus(List<StatusAdapter2.StatusItem> items, List<ScheduleSectionAdapter.SectionItem> periodItems, int selectedIndex) {
        // A new adapter is built for each result, with no click listener for the rows.
        statusAdapter = new StatusAdapter2(getContext(), items, null);

        // Sized to the list so toArray fills this array, which the scroll loop below reads again.
        ScheduleSectionAdapter.SectionItem[] array = new ScheduleSectionAdapter.SectionItem[periodItems.size()];
        periodAdapter = createPeriodAdapter(getContext(), statusAdapter);
        periodAdapter.setSections(periodItems.toArray(array));

        recyclerView.setAdapter(periodAdapter);
        // Each header before the selected row shifts it down by one; this lands on the first
        // header that starts at that row.
        int position = selectedIndex;
        for (ScheduleSectionAdapter.SectionItem section : array)
            if (section.sortKey < selectedIndex)
                position++;
        // Example: sections at rows 0, 2 and 5 with selectedIndex 5 count two keys below 5, so the
        // list scrolls to position 7, the header of the third section.
        recyclerView.scrollToPosition(position);
    }

    protected abstract ScheduleSectionAdapter createPeriodAdapter(Context context, RecyclerView.Adapter adapter);

    @Override
    public void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
