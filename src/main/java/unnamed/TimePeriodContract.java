/*
 * Pairs a presenter that receives item selections by position with a view that shows the period
 * list and its selected index.
 */
package unnamed;

import java.util.List;

public interface TimePeriodContract {
    interface ItemSelectListener extends Presenter {
        void onItemSelected(int position);
    }

    interface TimePeriodView extends ActivityBinding<ItemSelectListener> {
        void showTimePeriods(List<TimeslotAdapter.TimeslotItem> list, int selected);
    }
}
