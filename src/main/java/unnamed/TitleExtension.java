/*
 * Serializes a title element with a time attribute and the title as its text. The one-argument
 * constructor stamps time with the current epoch milliseconds, while the two-argument constructor
 * keeps a time given by the caller. buildXml passes title through Decryptor.decrypt, then escapes
 * both that result and time.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class TitleExtension implements PacketExtension {
    public String title;
    public String time;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public String getTitle() {
        return title;
    }

    public TitleExtension(String title) {
        this.title = title;
        // Concatenating with an empty string turns the long into its decimal text.
        time = "" + System.currentTimeMillis();
    }

    public TitleExtension(String title, String time) {
        this.time = time;
        this.title = title;
    }

    /**
     * time is escaped too because it sits inside a single-quoted attribute, where an unescaped '
     * would end the value.
     */
    public String buildXml() {
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' time='" + escapeXml(time) + "'>"
                + escapeXml(Decryptor.decrypt(title))
                + "</" + getElementName() + ">";
    }

    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getElementName() {
        return "title";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }
}
