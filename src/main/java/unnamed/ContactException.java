/*
 * Checked exception for contact failures, optionally carrying a message and a cause.
 */
package unnamed;

public class ContactException extends Exception {
    
    public ContactException() {}
    
    public ContactException(String msg, Throwable cyuse) {
        super(msg,cyuse);
    }
}
