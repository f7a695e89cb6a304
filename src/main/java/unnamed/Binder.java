package unnamed;

/**
 * A view that a presenter of type T binds itself to. The presenter hands itself over through
 * bindPresenter and checks isReady before it touches the view from an asynchronous callback.
 */
public interface Binder<T> {

    void bindPresenter(Object presenter);

    /** True while the view can be updated (its fragment is added and has a view). */
    boolean isReady();
}
