/*
 * Loads the schedule through ScheduleManager and flattens each session's program steps into one
 * list of status rows, with a section header per session. The page callback builds both lists and
 * finds the row of the session active now, and passes them on only if the view is ready; onResult
 * handles errors. isEmpty2 reads the stored sessions, and a result-code-0 load sets initialLoad
 * and notePeriod. The optional LoadCallback fires on either path.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DefaultStatusPresenter implements StatusContract2.StatusPresenter {
    private static final String TAG = "amu";
    private Context context;
    private final StatusContract2.StatusView view;
    private ScheduleManager repository;
    private int mode;
    private List<Session> periods;
    private boolean initialLoad = false;
    private Session notePeriod;
    private LoadCallback callback;

    public DefaultStatusPresenter(Context context, StatusContract2.StatusView view, ScheduleManager repository, int mode,
                                  LoadCallback callback) {
        this.context = context;
        this.view = view;
        view.bindPresenter(this);
        this.repository = repository;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void start() {
        view.setRefreshing(true);
        initialLoad = false;


        repository.refreshSchedule(new Callbacks.SessionPageCallback() {
            @Override
            public void onSessionPage(List<Session> sessions, int resultCode) {
                initialLoad = (resultCode==0);
                periods = sessions;

                List<StatusAdapter2.StatusItem> items = new ArrayList<>();
                List<ScheduleSectionAdapter.SectionItem> periodItems = new ArrayList<>();

                int total = 0;
                int delta = 0, selectedIndex = 0;

                for (int i = 0; i < periods.size(); i++){
                    Session periodItem = periods.get(i);
                    Program program = periodItem.getProgram();
                    // total counts the rows emitted for earlier sessions, so each header's key is
                    // where its session's first row lands. Example: sessions with 2 and 3 steps
                    // give headers at 0 and 2 over rows 0 to 4.
                    total+=delta;
                    periodItems.add(new ScheduleSectionAdapter.SectionItem(total, periodItem));

                    // If several sessions are active now, the last one's row is selected.
                    if (periodItem.isActiveNow())
                        selectedIndex = total;

                    List<Step> steps = program.stepsFor(mode);

                    // In mode 1 a session whose program has no steps but a non-empty name still
                    // gets one placeholder row built from new Step(1); otherwise a session with no
                    // steps adds no rows and the next header shares its key.
                    if (DefaultStatusPresenter.this.mode == 1
                            && steps.size()==0 && !program.getName().isEmpty()) {
                        items.add(new StatusAdapter2.StatusItem(program, new Step(1),
                                0, periodItem));
                        delta = 1;
                    } else {
                        for (int t = 0; t < steps.size(); t++) {
                            Step songEntry = steps.get(t);
                            items.add(new StatusAdapter2.StatusItem(program, songEntry, t, periodItem));
                        }

                        delta = steps.size();
                    }

                    // Only on a result-code-0 load; the last session in the list with a non-empty
                    // label is kept.
                    if (initialLoad && !periodItem.getLabel().isEmpty())
                        notePeriod = periodItem;
                }

                // Called before the readiness check, so the callback fires even when the view
                // can't show the result.
                if (callback!=null)
                    callback.onComplete();

                if (view.isReady()) {
                    view.showStatus(items, periodItems, selectedIndex);
                    view.setRefreshing(false);
                }
            }

            @Override
            public void onResult(boolean error, String message) {
                if (callback!=null)
                    callback.onComplete();

                if (view.isReady()) {
                    if (error) {
                        view.showMessage(context.getString(ResourceIds.StringIds.numbering_plan_no_permission_message));
                    }

                    view.setRefreshing(false);
                }
            }
        });
    }

    public Session getNotePeriod() {
        return notePeriod;
    }

    @Override
    public boolean isEmpty2() {
        return this.periods==null || this.periods.size()==0;
    }

    public boolean isInitialLoad() {
        return initialLoad;
    }

    public interface LoadCallback {
        void onComplete();
    }
}
