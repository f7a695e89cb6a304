package unnamed;

import android.app.Activity;

/**
 * A target of type T is handed over through bind. A view either overrides bind (and casts) or
 * takes the typed target in setPresenter, which bind calls by default.
 */
public interface ActivityBinding<T> {
    boolean isReady();

    Activity getActivity();

    @SuppressWarnings("unchecked")
    default void bind(Object target) {
        setPresenter((T) target);
    }

    /** Takes the target; a view that overrides bind need not override this. */
    default void setPresenter(T presenter) {
    }
}
