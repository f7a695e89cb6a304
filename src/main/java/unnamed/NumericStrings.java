package unnamed;

/**
 * Checks on strings that hold numbers.
 */
public final class NumericStrings {

    private NumericStrings() {
    }

    /**
     * True for a non-empty run of decimal digits with an optional leading minus sign that fits in
     * an int, so that Integer.parseInt accepts it.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
