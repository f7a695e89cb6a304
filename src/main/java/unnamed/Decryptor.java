package unnamed;

/**
 * Cleans the text a user typed or picked before it is stored or sent (form fields, the login
 * password, status and time slot names, chat titles, attachment file names): the text without
 * the white space around it. It does not decode anything.
 */
public final class Decryptor {

    private Decryptor() {
    }

    /** The text without leading and trailing white space; null stays null. */
    public static String decrypt(String text) {
        return text != null ? text.trim() : null;
    }

    /** A file name as it is sent: without leading and trailing white space; null stays null. */
    public static String transform(String fileName) {
        return decrypt(fileName);
    }
}
