package unnamed;

import android.content.Context;

/**
 * Edits one step of a status's step list (a tab: main or busy steps) in the step editor dialog:
 * a new step is appended to the tab, an existing one is replaced or removed. The screen that
 * holds the list applies the result through its StepEditorNavigator.
 */
public class StepEditorPresenter {

    /**
     * Told about the result. The names are the screens' own: onRingMeSaved removes the step at
     * stepIndex, onVoiceMailSaved replaces it with step, onDisconnectSaved appends step.
     */
    public interface StepEditorNavigator {
        void onRingMeSaved(int fragmentPosition, int stepIndex);

        void onVoiceMailSaved(int fragmentPosition, int stepIndex, Step step);

        void onDisconnectSaved(int fragmentPosition, Step step);
    }

    private final Context context;
    private final BaseStepEditorFragment view;
    private final int fragmentPosition;
    private final int stepIndex;
    private final Step step;
    private final StepEditorNavigator navigator;
    private final boolean newStep;

    /** A new step for the tab, which now holds stepCount steps. */
    public StepEditorPresenter(Context context, BaseStepEditorFragment view, int fragmentPosition,
                               StepEditorNavigator navigator, int stepCount, ScheduleManager statusManager) {
        this(context, view, fragmentPosition, stepCount, new DialStep(stepCount), navigator, true);
    }

    /** The step at stepIndex of the tab. */
    public StepEditorPresenter(Context context, BaseStepEditorFragment view, int fragmentPosition, int stepIndex,
                               Step step, StepEditorNavigator navigator, ScheduleManager statusManager) {
        this(context, view, fragmentPosition, stepIndex, step, navigator, false);
    }

    private StepEditorPresenter(Context context, BaseStepEditorFragment view, int fragmentPosition, int stepIndex,
                                Step step, StepEditorNavigator navigator, boolean newStep) {
        this.context = context;
        this.view = view;
        this.fragmentPosition = fragmentPosition;
        this.stepIndex = stepIndex;
        this.step = step;
        this.navigator = navigator;
        this.newStep = newStep;
        view.setPresenter(this);
    }

    public Context getContext() {
        return context;
    }

    /** The step the dialog starts from (a copy, so that cancelling changes nothing). */
    public Step getStep() {
        if (step instanceof DialStep) {
            return new DialStep((DialStep) step);
        } else if (step instanceof VoicemailStep) {
            return new VoicemailStep((VoicemailStep) step);
        } else if (step instanceof HangupStep) {
            return new HangupStep((HangupStep) step);
        }
        return new DialStep(stepIndex);
    }

    public boolean isNewStep() {
        return newStep;
    }

    /** The index a saved step gets: the end of the tab for a new one, its place otherwise. */
    public int getStepIndex() {
        return stepIndex;
    }

    public void save(Step edited) {
        edited.setIndex(stepIndex);
        if (newStep) {
            navigator.onDisconnectSaved(fragmentPosition, edited);
        } else {
            navigator.onVoiceMailSaved(fragmentPosition, stepIndex, edited);
        }
    }

    public void delete() {
        if (!newStep) {
            navigator.onRingMeSaved(fragmentPosition, stepIndex);
        }
    }
}
