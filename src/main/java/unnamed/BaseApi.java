package unnamed;

/**
 * Base of the small REST helpers (presence and the like): their callbacks report a failure as a
 * message.
 */
public abstract class BaseApi {

    public interface BaseListener {
        void onError(String errorMessage);
    }
}
