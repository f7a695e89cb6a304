/*
 * A ProgressHolder subtype with no fields or methods of its own.
 */
package unnamed;

public class MediaPayload extends ProgressHolder {
}
