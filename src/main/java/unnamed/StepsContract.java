/*
 * Pairs a steps view that shows a list and scrolls to a position with a presenter that receives
 * add-step and row clicks.
 */
package unnamed;

import java.util.List;

public interface StepsContract {

    interface View2 extends ActivityBinding<Presenter> {
        void showSteps(List<Step> steps, int position);
    }

    interface Presenter extends unnamed.Presenter {
        void onAddStep();

        void onStepClick(int position);

    }
}
