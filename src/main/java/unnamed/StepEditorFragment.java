package unnamed;

/**
 * The step editor dialog of an app: it supplies the colour of the dialog's buttons and of its
 * icons.
 */
public abstract class StepEditorFragment extends BaseStepEditorFragment {

    @Override
    protected int getButtonColorRes() {
        return getDialogColor();
    }

    /** Colour resource of the type icons. */
    protected abstract int getIconColor();

    /** Colour resource of the dialog's buttons. */
    protected abstract int getDialogColor();
}
