/*
 * Extends ChosenMedia with a display name, a MIME type and a path; only the path has a getter
 * here.
 */
package unnamed;

public class ChosenFile extends ChosenMedia {

    private String displayName;

    private String mimeType;

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
