/*
 * Receives scale updates; its return value becomes the wrapper's onScale result.
 */
package unnamed;

public interface ScaleCallback {
    boolean onScale(ScaleDetectorWrapper detector);
}
