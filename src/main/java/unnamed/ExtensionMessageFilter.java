/*
 * A Smack stanza filter that accepts a message carrying a HotlineExtension whose hotlineId equals
 * the namespace given at construction.
 */
package unnamed;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class ExtensionMessageFilter implements PacketFilter {
    String namespace;
    String value;

    public ExtensionMessageFilter(String namespace) {
        this.namespace = namespace;
    }

    public ExtensionMessageFilter(String namespace, String value) {
        this.namespace = namespace;
        this.value = value;
    }

    @Override
    public boolean accept(Stanza packet) {
        // Any throwable makes accept return false. This includes a ClassCastException from a
        // stanza that is not a Message.
        try {
            for (ExtensionElement extension : ((Message) packet).getExtensions()) {
                if (extension != null && extension instanceof HotlineExtension) {
                    if (Emptiness.isNotEmpty(value) && Emptiness.isNotEmpty(namespace)) {
                        if (((HotlineExtension) extension).hotlineId.equals(namespace) && ((HotlineExtension) extension).studentName.equals(value)) {
                            return true;
                        }
                    }
                    // A hotlineId match alone returns true here, whatever value holds. With an
                    // empty namespace nothing matches.
                    if (Emptiness.isNotEmpty(namespace)) {
                        if (((HotlineExtension) extension).hotlineId.equals(namespace)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {

        }
        return false;
    }
}
