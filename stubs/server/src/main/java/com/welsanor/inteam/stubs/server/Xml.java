// Stand-in for the app's server: the small XML tree of the legacy protocol (JDK DOM underneath).
package com.welsanor.inteam.stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** An element with a name, text and child elements (repeated names allowed, order kept). */
public final class Xml {
    public final String name;
    public String text = "";
    public final List<Xml> children = new ArrayList<>();

    public Xml(String name) {
        this.name = name;
    }

    public Xml add(String childName, String childText) {
        Xml c = new Xml(childName);
        c.text = childText == null ? "" : childText;
        children.add(c);
        return this;
    }

    public Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds and returns a new child element. */
    public Xml child(String childName) {
        Xml c = new Xml(childName);
        children.add(c);
        return c;
    }

    public Xml get(String childName) {
        for (Xml c : children) if (c.name.equals(childName)) return c;
        return null;
    }

    public List<Xml> all(String childName) {
        List<Xml> l = new ArrayList<>();
        for (Xml c : children) if (c.name.equals(childName)) l.add(c);
        return l;
    }

    /** Text of the first child of that name, "" if there is none. */
    public String text(String childName) {
        Xml c = get(childName);
        return c == null ? "" : c.text.trim();
    }

    public static Xml parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return from(root);
    }

    private static Xml from(Element e) {
        Xml x = new Xml(e.getTagName());
        StringBuilder t = new StringBuilder();
        NodeList nl = e.getChildNodes();
        for (int k = 0; k < nl.getLength(); k++) {
            Node n = nl.item(k);
            if (n instanceof Element) x.children.add(from((Element) n));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) t.append(n.getNodeValue());
        }
        x.text = t.toString();
        return x;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        write(b);
        return b.toString();
    }

    private void write(StringBuilder b) {
        b.append('<').append(name).append('>');
        if (children.isEmpty()) {
            b.append(escape(text));
        } else {
            for (Xml c : children) c.write(b);
        }
        b.append("</").append(name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
