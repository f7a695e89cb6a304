/*
 * Returns 0 for both styles, so titles use R.color.timeslot and subtitles R.color.status, the base
 * adapter's defaults.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class TimeSlotAdapter extends BaseTimeSlotAdapter {

    public TimeSlotAdapter(Context context, List<TimeSlot> timeSlots) {
        super(context, timeSlots);
    }

    @Override
    protected int getSubtitleStyle() {
        return 0;
    }

    @Override
    protected int getTitleStyle() {
        return 0;
    }
}
