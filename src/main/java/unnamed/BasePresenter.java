package unnamed;

/**
 * Base class of the presenters that are classes of their own (not a fragment or activity acting
 * as its own presenter): start() loads what the view shows, onDestroy() lets go of the view.
 */
public abstract class BasePresenter implements Presenter {

    public abstract void start();

    public abstract void onDestroy();
}
