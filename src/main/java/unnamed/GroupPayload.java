/*
 * A ProgressHolder subtype that declares no fields or methods of its own.
 */
package unnamed;

public class GroupPayload extends ProgressHolder {
}
