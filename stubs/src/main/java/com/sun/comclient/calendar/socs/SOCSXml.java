// Stand-in for the calendar server's XML reader (its common part): the first element named like the component
// ("event"/"vevent", "todo"/"vtodo", any case) gives the component; each child element is a property (element name,
// text, its attributes as parameters), an "alarm"/"valarm" child a nested alarm. Date-times without a trailing Z
// ("yyyyMMddTHHmmss") are local times of the given time zone and are written in UTC.
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.VAlarm;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class SOCSXml {
    /** Fills the component from the XML; false when the XML holds no such component. */
    static boolean read(Reader reader, TimeZone tz, String tag, CalendarComponent c)
            throws IOException, SAXException, ParseException {
        Element e;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0;) text.append(buf, 0, n);
            // whatever precedes the XML declaration (white space, a byte-order mark) is left out
            String xml = text.substring(Math.max(0, text.indexOf("<")));
            e = find(f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), tag);
        } catch (ParserConfigurationException pce) {
            throw new SAXException(pce);
        }
        if (e == null) return false;
        fill(e, tz, c);
        return true;
    }

    private static Element find(Element e, String tag) {
        String n = e.getTagName().toLowerCase();
        if (n.equals(tag) || n.equals("v" + tag)) return e;
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) {
            if (k instanceof Element) {
                Element r = find((Element) k, tag);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void fill(Element e, TimeZone tz, CalendarComponent c) throws ParseException {
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            if (!(kids.item(i) instanceof Element)) continue;
            Element p = (Element) kids.item(i);
            String name = p.getTagName().toUpperCase();
            if (name.equals("ALARM") || name.equals("VALARM")) {
                VAlarm a = new VAlarm();
                fill(p, tz, a);
                c.addComponent(a);
                continue;
            }
            StringBuilder params = new StringBuilder();
            NamedNodeMap at = p.getAttributes();
            for (int j = 0; j < at.getLength(); j++) {
                params.append(';').append(at.item(j).getNodeName().toUpperCase()).append('=').append(at.item(j).getNodeValue());
            }
            String v = p.getTextContent().trim();
            if (v.matches("[0-9]{8}T[0-9]{6}")) {
                SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                local.setTimeZone(tz);
                SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                v = utc.format(local.parse(v));
            } else if (name.equals("SUMMARY") || name.equals("DESCRIPTION") || name.equals("LOCATION")
                    || name.equals("COMMENT")) {
                v = v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
            }
            c.addProperty(name, params.toString(), v);
        }
    }
}
