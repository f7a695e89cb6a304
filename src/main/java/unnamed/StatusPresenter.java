/*
 * Loads programs from ScheduleManager and turns them into the list that StatusFragment shows. Each
 * program's steps for the current mode become rows, and each program gets a section whose order is
 * the index of its first row. Loading runs on the first start, when the repository reports stale
 * data, and on refresh. Click handlers forward to the Listener and then ignore further clicks for
 * one second.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presenter that loads statuses with their steps and forwards clicks to a {@link Listener}.
 */
public class StatusPresenter implements StatusContract.StatusPresenter {
    private static final String TAG = "alf";

    private final StatusContract.StatusView view;
    private Context context;
    private ScheduleManager repository;
    private int mode;
    private Listener listener;

    /**
     * True until the first start triggers a load.
     */
    private boolean needsLoad = true;
    private boolean clickEnabled = true;

    public StatusPresenter(
            Context context,
            StatusContract.StatusView view,
            ScheduleManager repository,
            int mode,
            Listener listener) {
        this.context = context;
        this.view = view;
        // Binds in the constructor, so the view has its presenter before its own onStart calls
        // start.
        this.view.bind(this);
        this.repository = repository;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void start() {
        if (needsLoad || repository.isStale()) {
            onAddStatus();
            needsLoad = false;
        }
    }

    @Override
    public void onAddStatus() {
        view.showLoading(true);
        repository.loadStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> programs) {
                List<StatusAdapter.StatusItem> itemList = new ArrayList<>();
                List<SectionAdapter.Section> sectionsList = new ArrayList<>();
                int sectionPosition = 0;
                int lastItemCount = 0;
                for (Map.Entry<String, Program> entry : programs.entrySet()) {
                    // Each section starts where the previous program's rows ended. In mode 1,
                    // programs with 2, 0 and 3 steps give orders 0, 2 and 3 and six rows, one of
                    // them a placeholder. In other modes an empty program adds no rows, so the
                    // next section gets the same order. The order of sections follows the map's
                    // iteration order.
                    sectionPosition += lastItemCount;
                    sectionsList.add(
                            new SectionAdapter.Section(sectionPosition, entry.getValue()));
                    List<Step> steps = entry.getValue().stepsFor(mode);
                    if (mode == 1 && steps.size() == 0) {
                        // In mode 1 a status without steps is shown with a single placeholder step.
                        itemList.add(
                                new StatusAdapter.StatusItem(entry.getValue(), new Step(1), 0));
                        lastItemCount = 1;
                    } else {
                        for (int i = 0; i < steps.size(); i++) {
                            Step step = steps.get(i);
                            itemList.add(
                                    new StatusAdapter.StatusItem(entry.getValue(), step, i));
                        }
                        lastItemCount = steps.size();
                    }
                }
                // Results are dropped when the view is no longer ready, which includes leaving its
                // loading state untouched.
                if (view.isReady()) {
                    view.showStatuses(itemList, sectionsList);
                    view.showLoading(false);
                }
            }

            @Override
            public void onResult(boolean noPermission, String errorMessage) {
                if (view.isReady()) {
                    // A permission failure takes precedence over the message; with neither, no
                    // error is shown, but loading is still turned off.
                    if (noPermission) {
                        view.showError(
                                context.getString(ResourceIds.StringIds.numbering_plan_no_permission_message));
                    } else if (errorMessage != null) {
                        view.showError(errorMessage);
                    }
                    view.showLoading(false);
                }
            }
        });
    }

    @Override
    public void onEditStatus(Program program) {
        // With no listener, clicks are ignored and no debounce starts.
        if (listener != null && clickEnabled) {
            listener.showMessage(program.getCode());
            debounceClicks();
        }
    }

    @Override
    public void onDeleteStatus(Program program) {
        if (listener != null && clickEnabled) {
            listener.openStatus(program, mode);
            debounceClicks();
        }
    }

    @Override
    public void onAddStep(Program program, Step step, int priority) {
        if (listener != null && clickEnabled) {
            listener.openStep(program, step, priority, mode);
            debounceClicks();
        }
    }

    /**
     * The no-argument Handler uses the calling thread's Looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    private void debounceClicks() {
        clickEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 1000);
    }

    public interface Listener {
        void showMessage(String message);

        void openStatus(Program program, int mode);

        void openStep(Program program, Step step, int priority, int mode);
    }
}
