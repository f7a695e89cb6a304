/*
 * Keeps process-wide, in-memory counters behind one static instance. The instance holds per-key
 * lists, per-key pairs of counts, and a missed-alarm count per username. Lists and pairs are
 * created empty or zeroed on first access, so getters never return null for a new key.
 * fetchMissedCount asks BmsAlarmApi for alarms and counts those later than the service's
 * missed-alarm time. It stores that count under the current username and broadcasts
 * "displayMissedCount". The service is asked to start missed-alarm tracking when the request
 * fails, when parsing fails, or when the user's count is zero. Nothing here is written to storage,
 * so all counts start over with a new process.
 */
package unnamed;

import android.content.Context;

import com.welsanor.pushtotalk.services.PushToTalkService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallCounter {

    // map of key to a pair of counters
    private Map<String, CounterPair> counts;

    /**
     * Element types are not checked; getList casts to whatever type the caller asks for.
     */
    private Map<String, ArrayList<?>> lists;

    /**
     * Keyed by the username from ProfileStore at the time of the fetch or read.
     */
    private Map<String, Integer> missedCounts;

    /**
     * Holds the two counts stored under one key; a new pair starts at 0 and 0.
     */
    class CounterPair {
        private int firstCount;
        private int secondCount;

        public CounterPair(int firstCount, int secondCount){
            this.firstCount = firstCount;
            this.secondCount = secondCount;
        }

        public int getFirstCount() {
            return firstCount;
        }

        public void setFirstCount(int firstCount) {
            this.firstCount = firstCount;
        }

        public int getSecondCount() {
            return secondCount;
        }

        public void setSecondCount(int secondCount) {
            this.secondCount = secondCount;
        }
    }


    // only a single instance of this class is needed
    private MissedCallCounter(){
        lists = new HashMap<>();
        counts = new HashMap<>();
        missedCounts = new HashMap<>();
    }

    // singleton access to this class
    private static MissedCallCounter instance = new MissedCallCounter();
    public static MissedCallCounter getInstance(){
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getList(String preferenceKey){

        ArrayList arrayList = new ArrayList();
        // create if it doesn't exist
        if (!lists.containsKey(preferenceKey)){
            putList(preferenceKey, arrayList);
        }

        return (ArrayList<T>) lists.get(preferenceKey);
    }

    public void putList(String preferenceKey, ArrayList<?> arrayList) {
        lists.put(preferenceKey, arrayList);
    }

    public int getSecondCount(String key) {
        return getCounts(key).getSecondCount();
    }

    public void setSecondCount(String key, int count) {
        getCounts(key).setSecondCount(count);
    }

    public int getFirstCount(String key) {
        return getCounts(key).getFirstCount();
    }

    public void setFirstCount(String key, int count) {
        getCounts(key).setFirstCount(count);
    }

    private CounterPair getCounts(String key) {

        // Like getList, a zeroed pair is stored only for an unseen key, so the setters above
        // update the stored pair in place.
        CounterPair countPair =new CounterPair(0, 0);
        if (!counts.containsKey(key)) {
            putCounts(key, countPair);
        }

        return counts.get(key);
    }

    private void putCounts(String key, CounterPair pair) {
        counts.put(key, pair);
    }

    public void clearMissedCount(String key) {

        // Empties the list under this key, creating it first if absent. The count in missedCounts
        // is left unchanged.
        getList(key).clear();
    }

    public void fetchMissedCount(final Context context, final PushToTalkService service) {

        // Alarms strictly later than this time count as missed.
        final Date lastTimeAppOutOfContext = PushToTalkService.getMissedAlarmTime(context);

        BmsAlarmApi.fetchBmsAlarms(context, ProfileStore.getUsername(context), true, 0, 0, 1000, new BmsAlarmApi.BmsAlarmCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int missedAlarms = 0;
                    JSONArray alarms = response.getJSONArray("list");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Scanning stops at the first alarm dated before the cutoff, and an alarm at
                    // exactly the cutoff neither counts nor stops the scan. For example, with a
                    // cutoff of 10:00 and times 10:05, 10:01, 10:00, 09:59, 10:30, the count is 2
                    // and 10:30 is never read.
                    for (int i = 0; i < alarms.length(); i++) {
                        // A time string not in "yyyy-MM-dd HH:mm:ss" form throws ParseException,
                        // which skips storing and broadcasting.
                        Date alarmTime = simpleDateFormat.parse(alarms.getJSONObject(i).getString("time"));
                        if (alarmTime.before(lastTimeAppOutOfContext)) {
                            break;
                        }
                        if (alarmTime.after(lastTimeAppOutOfContext)) {
                            missedAlarms++;
                        }
                    }
                    missedCounts.put(ProfileStore.getUsername(context), missedAlarms);
                    BroadcastHelper.send(context, "displayMissedCount", null);
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                    if (service != null) {
                        service.startMissedAlarmTracking();
                    }
                }
                // This check runs after both the success and the error paths. A zero count for the
                // current user, whether new or kept from before, starts tracking.
                if (getMissedCount(context) == 0 && service != null) {
                    service.startMissedAlarmTracking();
                }
            }

            @Override
            public void onError() {
                if (service != null) {
                    service.startMissedAlarmTracking();
                }
            }
        });
    }

    public int getMissedCount(Context context) {
        // Returns 0 for a user with no stored count, which avoids unboxing a null Integer.
        if (missedCounts.get(ProfileStore.getUsername(context)) == null) {
            return 0;
        }
        return missedCounts.get(ProfileStore.getUsername(context));
    }

}
