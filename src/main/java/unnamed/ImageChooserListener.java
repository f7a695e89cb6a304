/*
 * Has the same two methods as ImageChooserCallback; ImageChooser needs one before chooseImage and
 * forwards each outcome to it.
 */
package unnamed;

public interface ImageChooserListener {

    void onImageChosen(final ChosenFile image);

    void onError(final String reason);
}
