// Stand-in for org.json's XML converter (org.json:json is served, but its JSONObject would clash
// with the org.json of Android/android-all that the app is written for): XML text to a JSONObject
// and back, with Android's org.json only.
package org.json;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class XML {
    private XML() {
    }

    /**
     * Each element becomes a key of its parent; an element that occurs more than once becomes an
     * array. Attributes are keys too. An element with only text becomes that text, as a number or
     * boolean or null where it reads as one; an empty element becomes ""; text beside attributes
     * or child elements goes under "content".
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        Deque<JSONObject> objects = new ArrayDeque<>();
        Deque<StringBuilder> texts = new ArrayDeque<>();
        objects.push(root);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(string));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    JSONObject element = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.accumulate(parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
                    }
                    objects.push(element);
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    texts.peek().append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    JSONObject element = objects.pop();
                    String text = texts.pop().toString().trim();
                    Object value;
                    if (element.length() == 0) {
                        value = text.isEmpty() ? "" : stringToValue(text);
                    } else {
                        if (!text.isEmpty()) {
                            element.accumulate("content", stringToValue(text));
                        }
                        value = element;
                    }
                    objects.peek().accumulate(parser.getName(), value);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException("Malformed XML: " + e.getMessage());
        }
        return root;
    }

    /**
     * The reverse of toJSONObject: each key of a JSONObject becomes an element holding its value,
     * an array becomes one element per item, "content" becomes text; a plain value becomes
     * escaped text.
     */
    public static String toString(Object object) throws JSONException {
        return toString(object, null);
    }

    private static String toString(Object value, String tagName) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (tagName != null) {
                sb.append('<').append(tagName).append('>');
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = object.opt(key);
                if (key.equals("content")) {
                    sb.append(child instanceof JSONArray ? joinLines((JSONArray) child) : escape(String.valueOf(child)));
                } else if (child instanceof JSONArray) {
                    JSONArray array = (JSONArray) child;
                    for (int i = 0; i < array.length(); i++) {
                        sb.append(toString(array.opt(i), key));
                    }
                } else if (child == null || child == JSONObject.NULL || "".equals(child)) {
                    sb.append('<').append(key).append("/>");
                } else {
                    sb.append(toString(child, key));
                }
            }
            if (tagName != null) {
                sb.append("</").append(tagName).append('>');
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                sb.append(toString(array.opt(i), tagName == null ? "array" : tagName));
            }
        } else {
            String text = value == null || value == JSONObject.NULL ? "null" : escape(String.valueOf(value));
            if (tagName == null) {
                sb.append('"').append(text).append('"');
            } else if (text.isEmpty()) {
                sb.append('<').append(tagName).append("/>");
            } else {
                sb.append('<').append(tagName).append('>').append(text).append("</").append(tagName).append('>');
            }
        }
        return sb.toString();
    }

    private static String joinLines(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(escape(String.valueOf(array.opt(i))));
        }
        return sb.toString();
    }

    private static String escape(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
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

    /** "true"/"false" to Boolean, "null" to JSONObject.NULL, a number to Integer, Long or Double. */
    private static Object stringToValue(String string) {
        if (string.isEmpty()) {
            return string;
        }
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (string.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (string.equalsIgnoreCase("null")) {
            return JSONObject.NULL;
        }
        char first = string.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0 || string.indexOf('E') >= 0) {
                    Double d = Double.valueOf(string);
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    long l = Long.parseLong(string);
                    if (!string.equals(Long.toString(l))) {
                        return string;
                    }
                    return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
                }
            } catch (NumberFormatException ignored) {
                // not a number: kept as text
            }
        }
        return string;
    }
}
