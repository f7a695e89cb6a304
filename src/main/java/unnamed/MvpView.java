package unnamed;

/**
 * View side of the MVP pattern.
 */
public interface MvpView<T> {

    /**
     * Bind a presenter to the view.
     *
     * @param presenter the presenter to bind to.
     */
    void attachPresenter(T presenter);

    /**
     * Return the view's state
     */
    boolean isActive();
}
