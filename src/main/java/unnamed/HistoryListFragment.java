/*
 * Serves as the base for list screens that combine pull-to-refresh, an empty-state label and
 * scroll reporting. Subclasses supply the view ids, the accent color resource and the scroll
 * callback. onActivityCreated binds the views only when both the list id and the refresh id are
 * nonzero. setLoading detaches the scroll listener while a load runs, then reattaches it with
 * previousEdge reset, and posts the spinner state to the refresh layout. ScrollListener records
 * the visible edge on every scroll and reports it to onScrollChanged on each scroll-state change.
 * onResume and onStop toggle the push-to-talk tabs on the host, so the host activity must be a
 * RootMainActivity.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.linphone.RootMainActivity;
import android.support.v4.content.ContextCompat;

public abstract class HistoryListFragment extends BaseFragment2 {

    protected ListView listView;

    private ScrollListener scrollListener;

    protected SwipeRefreshLayout refreshLayout;

    protected TextView emptyView;

    protected abstract int getListViewId();

    protected abstract int getRefreshViewId();

    protected abstract int getEmptyViewId();

    protected abstract int getAccentColor();

    protected abstract void onScrollChanged(int scrollState, int lastEdge, int
            totalEntries, int previousEdge);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //do not do anything unless the sub class initializes the layout's view ids.
        if (getListViewId() == 0 || getRefreshViewId() == 0) {
            // With either id left at 0 the view fields stay null. setLoading then returns early
            // because refreshLayout is null.
            return;
        }
        emptyView = ((TextView) getView().findViewById(getEmptyViewId()));
        int accentColor;
        // getAccentColor returns a color resource id, not a color value. When it returns 0, the
        // platform black resource is used instead.
        if (getAccentColor() == 0) {
            accentColor = android.R.color.black;
        } else {
            accentColor = getAccentColor();
        }
        scrollListener = new ScrollListener();
        listView = ((ListView) getView().findViewById(getListViewId()));
        listView.setOnScrollListener(scrollListener);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(getRefreshViewId());
        // The same color is given for all three scheme slots, so the spinner shows a single color.
        refreshLayout.setColorSchemeColors
                (ContextCompat.getColor(getActivity(), accentColor),
                        ContextCompat.getColor(getActivity(), accentColor),
                        ContextCompat.getColor(getActivity(), accentColor));
        emptyView.setText(getString(AppResources3.StringRes.no_alarm_history));
    }

    /**
     * Show the empty state view.
     */
    protected void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Show the list view.
     */
    protected void showListState() {
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RootMainActivity) getActivity()).setPttTabsVisible(true);
    }

    /**
     * Set is loading.
     *
     * @param loading true / false
     */
    public void setLoading(boolean loading) {
        // This guard also covers calls made before onActivityCreated bound the views, or after the
        // fragment's view is gone.
        if (getView() == null || refreshLayout == null) {
            return;
        }
        if (loading) {
            // Scroll events during a load are dropped, so onScrollChanged is not fired for list
            // changes the load itself causes.
            listView.setOnScrollListener(null);
        } else {
            // Resetting previousEdge makes the first state change after a load report 0 as the
            // previous edge.
            scrollListener.reset();
            listView.setOnScrollListener(scrollListener);
        }
        setRefreshingUi(loading);
    }

    private void setRefreshingUi(final boolean refreshing) {
        // post queues the change on the view's UI thread, so setLoading can be called from a
        // network callback.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing clears the loading state, so the spinner is not left running and the scroll
        // listener is attached again.
        setLoading(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((RootMainActivity) getActivity()).setPttTabsVisible(false);
    }

    /**
     * Class used to monitor scroll listener of the {@link ListView}.
     */
    class ScrollListener implements AbsListView.OnScrollListener {

        private int totalItemCount = 0;

        private int lastEdge = 0;

        private int previousEdge = 0;

        private int scrollState = SCROLL_STATE_IDLE;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int
                visibleItemCount,
                             int totalItemCount) {
            // lastEdge is the index one past the last visible row. For example, first visible 10
            // with 5 visible gives 15.
            lastEdge = firstVisibleItem + visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            // previousEdge is updated only after the callback, so the callback gets the edge from
            // the prior state change. For example, stopping at edge 15 and then at 30 reports
            // lastEdge 30 with previousEdge 15.
            onScrollChanged(this.scrollState, lastEdge, totalItemCount,
                    previousEdge);
            previousEdge = lastEdge;
        }

        public void reset() {
            previousEdge = 0;
        }
    }
}
