/*
 * Displays message search results in a recycler view whose adapter is a section wrapper around a
 * results adapter. A no-results label and a swipe layout, used only as a progress spinner,
 * complete the screen. The presenter drives it through showResults, showNoResults and
 * showProgress. Row clicks are mapped from the wrapper's positions back to result entries and
 * handed to the presenter, and each showResults call rebuilds both adapters.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Message search fragment
 */

public class SearchMessagesFragment extends BaseFragment2
        implements SearchMessagesContract.View2 {
    public static final String TAG = "wb";
    private RecyclerView recyclerView;
    private SearchResultsAdapter resultsAdapter;
    private SearchSectionAdapter sectionAdapter;
    private SearchMessagesContract.Presenter presenter;
    private TextView noResultsView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void attachPresenter(SearchMessagesContract.Presenter presenter) {
        // Stores the presenter that later receives row selections.
        setPresenter((SearchMessagesContract.Presenter) presenter);

    }

    public static SearchMessagesFragment newInstance() {
        SearchMessagesFragment fragment = new SearchMessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_messages, container, false);
        return view;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.rvSearchMessages);
        noResultsView = (TextView) getView().findViewById(R.id.tvNoSearchResults);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.srlSearch);
        // The same color is passed three times, so the spinner does not cycle through different
        // colors.
        int color = R.color.login_bg;
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), color),
                ContextCompat.getColor(getActivity(), color), ContextCompat.getColor(getActivity(), color));
        // Pull-to-refresh is disabled; the spinner only appears through showProgress.
        refreshLayout.setEnabled(false);
    }

    @Override
    public void showProgress(boolean show) {
        // Ignores calls made before the view and refresh layout exist or after the view is gone.
        if (getView() == null || refreshLayout == null) {
            return;
        }
        setRefreshingNow(show);
    }

    private void setRefreshingNow(final boolean refresh) {
        // Posting queues the change on the layout's message queue instead of applying it during
        // the current call.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refresh);
            }
        });
    }

    @Override
    public void showResults(String query, List<ChatEntry> results, int split, int count) {
        noResultsView.setText("");
        noResultsView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        resultsAdapter = new SearchResultsAdapter(getActivity().getApplication(), results, query, split,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks only come from result rows, since only their holders get this
                        // listener. The sectioned position must drop the headers above it before
                        // indexing results: with split 3, headers sit at 0 and 4, so row 5 maps to
                        // result 3.
                        int position = recyclerView.getChildAdapterPosition(v);
                        position = sectionAdapter.toWrappedPosition(position);
                        ChatEntry selected = resultsAdapter.getResult(position);
                        presenter.onResultSelected(selected);
                    }
                });

        List<SearchSectionAdapter.Section> sections = new ArrayList<>();
        // The chat header goes before the first result when there are title matches; the messages
        // header starts at index split of the results, after the chat rows.
        if (split > 0) {
            sections.add(new SearchSectionAdapter.Section(0, getString(R.string.button_chat)));
        }
        if (count > 0) {
            sections.add(new SearchSectionAdapter.Section(split, getString(R.string.messages)));
        }

        // Sized to the list so toArray fills this array in place.
        SearchSectionAdapter.Section[] sectionArray = new SearchSectionAdapter.Section[sections.size()];
        sectionAdapter = new SearchSectionAdapter(getActivity(),
                R.layout.search_result_section_row, R.id.tvSectionTitle, resultsAdapter);
        sectionAdapter.setSections(sections.toArray(sectionArray));
        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void showNoResults(String query) {
        noResultsView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noResultsView.setText(getString(R.string.no_results_found, new Object[]{query}));
    }

    public void setPresenter(SearchMessagesContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
