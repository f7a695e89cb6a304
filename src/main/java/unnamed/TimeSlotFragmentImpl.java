/*
 * Concrete fragment whose createAdapter supplies a TimeSlotAdapter; newInstance just constructs it
 * without arguments.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class TimeSlotFragmentImpl extends TimeSlotFragment {

    public static TimeSlotFragmentImpl newInstance() {
        return new TimeSlotFragmentImpl();
    }

    @Override
    protected BaseTimeSlotAdapter createAdapter(Context context, List<TimeSlot> list) {
        return new TimeSlotAdapter(context, list);
    }
}
