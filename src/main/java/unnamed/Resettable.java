package unnamed;

/**
 * Component that provides a {@code reset} method.
 */

public interface Resettable {
    /**
     * Reset the component.
     */
    void reset();
}
