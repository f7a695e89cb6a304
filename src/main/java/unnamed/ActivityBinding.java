package unnamed;

import android.app.Activity;

/**
 * A target of type T is handed over through bind.
 */
public interface ActivityBinding<T> {
    boolean isReady();

    Activity getActivity();

    void bind(T target);
}
