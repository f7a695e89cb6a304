package unnamed;

/**
 * The timed-override dialog of today's schedule (an OverrideFragment): the app's subclass supplies
 * the button, icon and status colours.
 */
public abstract class BaseStepItemHolder extends OverrideFragment {

}
