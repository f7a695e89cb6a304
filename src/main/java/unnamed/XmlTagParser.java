/*
 * Extracts the text between the first <tag> and the first </tag> with plain indexOf matching;
 * empty or null input gives null.
 */
package unnamed;

public class XmlTagParser {
    public static String extractTagValue(String tag, String xmlString) {
        String content = null;
        if (tag == null || tag.length() < 1 || xmlString == null || xmlString.length() < 1) {
            return null;
        }
        try {
            int start = xmlString.indexOf("<" + tag + ">");
            if (start < 0) {
                // With no opening tag the whole input comes back, not null; for example tag "a" on
                // "<b>x</b>" returns "<b>x</b>".
                return xmlString;
            }
            content = xmlString.substring(start + ("<" + tag + ">").length(), xmlString.indexOf("</" + tag
                    + ">"));
        } catch (Throwable e) {
            // A missing closing tag makes substring throw, and the whole input is returned
            // instead.
            content = xmlString;
        }
        return content;
    }
}
