/*
 * Checked exception that adds nothing beyond Exception itself.
 */
package unnamed;

public class XmppException extends Exception {
}
