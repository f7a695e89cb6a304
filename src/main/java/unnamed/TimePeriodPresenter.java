/*
 * Presents an editable list of time periods. It keeps its own copy of the list, wraps each period
 * in a TimeslotItem with a null slot and the selected index, and pushes the result to the view.
 * Each edit rebuilds the list with the edited position selected, and selections go to the Listener
 * when one is set. The constructor binds the presenter to the view.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TimePeriodPresenter implements TimePeriodContract.ItemSelectListener {
    private static final String TAG = "amg";
    private Context context;
    private final TimePeriodContract.TimePeriodView view;
    private boolean firstLoad = true;
    private Listener listener;
    private List<TimePeriod> timePeriods = new ArrayList();

    public TimePeriodPresenter(
            Context context, TimePeriodContract.TimePeriodView view,
            Listener listener, List<TimePeriod> timePeriods
    ) {
        this.context = context;
        this.view = view;
        view.bind(this);
        this.listener = listener;
        // Copies the caller's list, so later edits change only this presenter's list.
        this.timePeriods.addAll(timePeriods);
    }

    @Override
    public void start() {
        // Only the first start builds the list, with row 0 selected; later starts leave the view
        // as it is.
        if (this.firstLoad) {
            this.refresh(0);
            this.firstLoad = false;
        }

    }

    private void refresh(int selected) {
        List<TimeslotAdapter.TimeslotItem> d = new ArrayList();

        // Every item gets the same selected value, so each row can compare it with its own place
        // in the list.
        for (TimePeriod lesson : this.timePeriods) {
            d.add(new TimeslotAdapter.TimeslotItem(
                    null,
                    lesson, selected
            ));
        }

        this.view.showTimePeriods(d, selected);
    }

    @Override
    public void onItemSelected(int position) {
        if (this.listener != null) {
            this.listener.onPeriodChanged(position, this.timePeriods.get(position));
        }

    }

    public List<TimePeriod> getTimePeriods() {
        return this.timePeriods;
    }

    public void addPeriod(TimePeriod rule) {
        // For a non-empty list, the last element is duplicated and the copy at the end is then
        // replaced. Example: [A, B, C] becomes [A, B, C, C] and then [A, B, C, rule], and the new
        // last row is selected.
        if (this.timePeriods.size() == 0) {
            this.timePeriods.add(rule);
        } else {
            this.timePeriods.add(this.timePeriods.size() - 1, this.timePeriods.get(this.timePeriods.size() - 1));
            this.timePeriods.set(this.timePeriods.size() - 1, rule);
        }

        this.refresh(this.timePeriods.size() - 1);
    }

    public void setPeriod(int position, TimePeriod period) {
        this.timePeriods.set(position, period);
        this.refresh(position);
    }

    public void removePeriod(int position) {
        // The removed index is passed on as the selection and now refers to the element that
        // followed the removed one.
        this.timePeriods.remove(position);
        this.refresh(position);
    }

    public interface Listener {
        void onPeriodChanged(int position, TimePeriod period);
    }
}
