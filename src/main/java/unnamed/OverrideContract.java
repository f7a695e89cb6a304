/*
 * Defines the contract between the override dialog view and its presenter. The presenter takes the
 * user's actions: submit, the advanced toggle, status picking, and date and time pickers that are
 * handed the TextViews they should update. The view exposes setters for the status and the date
 * and time fields, the time-zone banner, switching between the two option layouts, and dismissal.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.widget.TextView;

public interface OverrideContract {

    interface Presenter extends unnamed.Presenter {

        void submit();

        void setAdvance(boolean advance);

        /**
         * startView is null for the single until field. isStart chooses which stored value the
         * picker opens on and which end gets written.
         */
        void showTimePicker(FragmentManager fragmentManager, TextView startView,
                            TextView endView, boolean isStart);

        void pickStatus();

        void showDatePicker(FragmentManager fragmentManager, TextView startView,
                            TextView endView, boolean isStart);
    }

    interface View2 extends ActivityBinding<Presenter> {

        void showTimeZoneError(String message);

        void hideTimeZoneError();

        void setStatus(String status);

        void showAdvanceOptions();

        void showRegularOptions();

        void setUntilDate(String date);

        void setUntilTime(String time);

        void setFromDate(String date);

        void setFromTime(String time);

        void setToDate(String date);

        void setToTime(String time);

        void dismissDialog();
    }
}
