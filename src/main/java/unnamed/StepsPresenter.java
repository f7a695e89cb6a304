/*
 * Keeps its own copy of the step list and pushes it to the view with an extra plain Step at the
 * end, which is shown as the add row. The add, update and remove methods change the copy and push
 * it again with a scroll target. Clicks are passed to the Listener together with the section
 * position the presenter was built with.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StepsPresenter implements StepsContract.Presenter {

    private static final String TAG = "alk";
    private final StepsContract.View2 view;
    private Context context;

    private Listener listener;
    private boolean firstLoad = true;
    private List<Step> steps = new ArrayList<>();
    private int sectionPosition = 0;

    public StepsPresenter(Context context, StepsContract.View2 view, Listener listener, List<Step> steps, int sectionPosition) {
        this.context = context;
        this.view = view;
        this.view.bind(this);
        this.listener = listener;
        // Copies the caller's steps, so later changes here do not touch the caller's list.
        this.steps.addAll(steps);
        this.sectionPosition = sectionPosition;
    }

    @Override
    public void start() {
        if (firstLoad) {
            pushSteps(0);
            firstLoad = false;
        }
    }

    private void pushSteps(int position) {
        List<Step> steps = new ArrayList<>();
        steps.addAll(this.steps);
        // The extra Step is built from the current count and exists only in the pushed list.
        steps.add(new Step(this.steps.size()));
        view.showSteps(steps, position);
    }

    @Override
    public void onAddStep() {
        // The next step's index is the current count of real steps.
        listener.openSteps(sectionPosition, steps.size());
    }

    @Override
    public void onStepClick(int position) {
        listener.openStep(sectionPosition, position, steps.get(position));
    }

    public List<Step> getSteps() {
        return steps;
    }

    public void addStep(Step step) {
        if (steps.size() == 0) {
            steps.add(step);
        } else {
            // Together with the next line this appends step: [A,B,C] becomes [A,B,C,C] and then
            // [A,B,C,step].
            steps.add(steps.size() - 1, steps.get(steps.size() - 1));
            steps.set(steps.size() - 1, step);
        }
        // Scrolls to the new size, which is the add row's index; after the example above that is
        // 4.
        pushSteps(steps.size());
    }

    public void updateStep(int position, Step step) {
        steps.set(position, step);
        pushSteps(position);
    }

    public void removeStep(int position) {
        steps.remove(position);
        pushSteps(position);
    }

    public interface Listener {
        void openSteps(int clickedSectionPosition, int rangeStart);

        void openStep(int clickedSectionPosition, int clickedAdapterPosition, Step clickedStep);
    }
}
