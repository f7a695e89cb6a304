/*
 * A ProgressHolder subtype that declares nothing of its own.
 */
package unnamed;

public class ThreadPayload extends ProgressHolder {
}
