package unnamed;

/**
 * Thrown when a request is built for an action that has no URL path (an action added to an
 * endpoint enum but not to its request's path table).
 */
public class UnsupportedActionException extends UnsupportedOperationException {

    public UnsupportedActionException() {
        super("unsupported request action");
    }
}
