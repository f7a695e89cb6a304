/*
 * Shows the steps from the presenter in a RecyclerView. It replaces the adapter on each showSteps
 * call and scrolls to the given position. Clicking the last row asks the presenter to add a step;
 * clicking any other row opens that step by index.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class StepsFragment extends BaseFragment2 implements StepsContract.View2 {

    private static final String TAG = "alj";
    private RecyclerView recyclerView;

    private StepsContract.Presenter presenter;

    @Override
    public void bind(Object presenter) {
        setPresenter((StepsContract.Presenter) presenter);
    }

    private StepsAdapter adapter;

    public static StepsFragment newInstance() {
        return new StepsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(ResourceIds.LayoutIds.fragment_steps, container, false);
        return result;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(ResourceIds.ViewIds.rvSteps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs a bound presenter here, or this throws a NullPointerException.
        presenter.start();
    }

    @Override
    public void showSteps(final List<Step> steps, int position) {
        adapter = new StepsAdapter(getHostActivity(), steps,

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int viewPosition = recyclerView.getChildAdapterPosition(view);
                        // The last row is the placeholder that StepsPresenter appends. With 3 real
                        // steps there are 4 rows: a click at 3 calls onAddStep, and a click at 1
                        // calls onStepClick(1).
                        if (viewPosition == steps.size() - 1) {
                            presenter.onAddStep();
                        } else {
                            presenter.onStepClick(viewPosition);
                        }
                    }
                });

        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(position);
    }

    public void setPresenter(StepsContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
