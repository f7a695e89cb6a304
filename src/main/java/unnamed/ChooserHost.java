package unnamed;

import android.app.Activity;

/**
 * ChooserHost
 * This interface is implemented for any class that support hosting file or image choosers.
 */
public interface ChooserHost<T> {

    /**
     * The method is called when the user has made a file or image choice.
     *
     * @param chosenItem The file or image path that fulfills the user's requirement.
     */
    void onSelected(T chosenItem);

    /**
     * The method returns the current activity.
     */
    Activity getActivity();

}
