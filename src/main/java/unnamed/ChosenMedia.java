package unnamed;

/**
 * Base of what a chooser hands back (ChosenFile): the media the user picked, known by its path.
 * Subclasses hold the path and the details the chooser learnt about the media.
 */
public abstract class ChosenMedia {

    public abstract String getPath();

    /** The file name extension of the path, lower case and without the dot ("" when none). */
    public String getFileExtension() {
        String path = getPath();
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash && dot >= 0 ? path.substring(dot + 1).toLowerCase() : "";
    }
}
