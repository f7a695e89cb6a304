/*
 * A ProgressHolder subtype that adds no fields or methods of its own.
 */
package unnamed;

public class ReceiptPayload extends ProgressHolder {
}
