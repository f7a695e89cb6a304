// Stand-in for the app's server: reading multipart/form-data bodies (uploads, diagnosis, api_HTTP.php).
package com.welsanor.inteam.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Multipart {

    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final List<Part> parts = new ArrayList<>();

    static boolean is(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    Multipart(String contentType, byte[] body) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLine(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            parse(Arrays.copyOfRange(body, start, Math.max(start, end)));
            pos = next;
        }
    }

    private void parse(byte[] raw) {
        int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int sep = 4;
        if (headerEnd < 0) {
            headerEnd = indexOf(raw, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            sep = 2;
        }
        if (headerEnd < 0) return;
        Part part = new Part();
        String headers = new String(raw, 0, headerEnd, StandardCharsets.UTF_8);
        for (String h : headers.split("\r?\n")) {
            String lower = h.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                for (String f : h.substring(h.indexOf(':') + 1).split(";")) {
                    f = f.trim();
                    // Parameter names are compared with case here and values are split at every
                    // semicolon, with their quotes just deleted, so NAME=, or a quoted file name
                    // that holds a semicolon or an escaped quote, comes out other than under the
                    // multipart header grammar, where parameter names ignore case and a quoted
                    // string may hold both.
                    if (f.startsWith("name=")) part.name = f.substring(5).replace("\"", "");
                    if (f.startsWith("filename=")) part.fileName = f.substring(9).replace("\"", "");
                }
            } else if (lower.startsWith("content-type:")) {
                part.contentType = h.substring(h.indexOf(':') + 1).trim();
            }
        }
        part.data = Arrays.copyOfRange(raw, headerEnd + sep, raw.length);
        parts.add(part);
    }

    Part get(String name) {
        for (Part p : parts) if (name.equals(p.name)) return p;
        return null;
    }

    /** The parts without a file name, as text fields. */
    Map<String, String> fields() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Part p : parts) if (p.fileName == null && p.name != null) m.put(p.name, p.text());
        return m;
    }

    private static int skipLine(byte[] b, int i) {
        while (i < b.length && b[i] != '\n') i++;
        return i + 1;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
