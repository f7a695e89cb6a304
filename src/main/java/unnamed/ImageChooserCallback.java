/*
 * Receives the outcome of image processing, either a ChosenFile or an error reason; ImageChooser
 * implements it and hands itself to ImageProcessorThread.
 */
package unnamed;

public interface ImageChooserCallback {

    void onImageChosen(final ChosenFile image);

    void onError(final String reason);
}
