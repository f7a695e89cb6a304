package unnamed;

/**
 * A label and the value shown beside it, one row of a contact's detail list.
 */
public class StringPair {
    public final String key;
    public final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * ArrayAdapter falls back to this text when a row is not drawn by a custom getView.
     */
    @Override
    public String toString() {
        return key + ": " + value;
    }
}
