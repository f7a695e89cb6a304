package unnamed;

/**
 * Presenter side of the app's MVP screens: the view calls start once it is ready to show data
 * (typically from onResume or onStart); the presenter then loads what it needs and fills the view.
 */
public interface Presenter {

    void start();
}
