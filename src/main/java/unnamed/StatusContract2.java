/*
 * Contract for the status screen: the view shows rows, section headers, refresh state and
 * messages, and the presenter reports emptiness.
 */
package unnamed;

import java.util.List;

public interface StatusContract2 {
    interface StatusView extends Binder<StatusContract2.StatusPresenter> {
        void setRefreshing(boolean b);
        void showStatus(List<StatusAdapter2.StatusItem> items, List<ScheduleSectionAdapter.SectionItem> sections, int index);
        void showMessage(String message);
    }

    interface StatusPresenter extends Presenter {
        boolean isEmpty2();
    }
}
