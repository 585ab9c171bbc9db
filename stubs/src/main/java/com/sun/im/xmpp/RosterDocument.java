// Stand-in for the messaging server's XMPP roster document: <query xmlns="jabber:iq:roster"> with one <item jid=..>
// (name, subscription, <group> children) per contact, parsed from and written back to XML.
package com.sun.im.xmpp;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RosterDocument {
    static final String NS = "jabber:iq:roster";

    private final Document doc;

    /** An empty roster. */
    public RosterDocument() {
        doc = builder().newDocument();
        doc.appendChild(doc.createElementNS(NS, "query"));
    }

    public RosterDocument(String xml) throws SAXException {
        try {
            doc = builder().parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new SAXException(e);
        }
        if (!"query".equals(doc.getDocumentElement().getLocalName())) {
            throw new SAXException("not a roster: <" + doc.getDocumentElement().getTagName() + ">");
        }
    }

    private static DocumentBuilder builder() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the other roster's items: unknown contacts whole, the groups of known ones to theirs. */
    public void merge(RosterDocument other) {
        NodeList items = other.doc.getDocumentElement().getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Element mine = find(item.getAttribute("jid"));
            if (mine == null) {
                doc.getDocumentElement().appendChild(doc.importNode(item, true));
                continue;
            }
            NodeList groups = item.getElementsByTagNameNS("*", "group");
            for (int g = 0; g < groups.getLength(); g++) {
                if (!hasGroup(mine, groups.item(g).getTextContent())) {
                    mine.appendChild(doc.importNode(groups.item(g), true));
                }
            }
        }
    }

    private Element find(String jid) {
        NodeList items = doc.getDocumentElement().getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            if (((Element) items.item(i)).getAttribute("jid").equalsIgnoreCase(jid)) return (Element) items.item(i);
        }
        return null;
    }

    private static boolean hasGroup(Element item, String group) {
        NodeList groups = item.getElementsByTagNameNS("*", "group");
        for (int g = 0; g < groups.getLength(); g++) {
            if (groups.item(g).getTextContent().equals(group)) return true;
        }
        return false;
    }

    /** The roster as XML. */
    public String toString() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource((Node) doc), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
