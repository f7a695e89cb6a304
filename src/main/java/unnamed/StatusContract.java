/*
 * Defines the two sides of the status screen: the view shows status rows with their sections,
 * errors and a loading state. The presenter handles adding, deleting and editing statuses and
 * adding a step at a given priority.
 */
package unnamed;

import java.util.List;

public interface StatusContract {

    interface StatusView extends ActivityBinding<StatusPresenter> {

        void showStatuses(List<StatusAdapter.StatusItem> statusItems,
                          List<SectionAdapter.Section> sections);

        void showError(String errorMessage);

        void showLoading(boolean show);

    }

    interface StatusPresenter extends Presenter {

        void onAddStatus();

        void onAddStep(Program status, Step targetStep, int priority);

        void onDeleteStatus(Program status);

        void onEditStatus(Program status);

    }

}
