// Stand-in for the portal search server's SOIF record (Summary Object Interchange Format): a schema name, a URL and
// attributes, each holding values at indexes. Written as "@SCHEMA { url", then one "name{bytes}:<TAB>value" line per
// value (index i > 0 as "name-i"), then "}".
package com.sun.portal.search.soif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class SOIF {
    private final String schemaName;
    private final String url;
    /** lower-case name -> [name as inserted, values by index] */
    private final Map<String, Object[]> attrs = new LinkedHashMap<String, Object[]>();

    public SOIF(String schemaName, String url) {
        this.schemaName = schemaName;
        this.url = url;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getURL() {
        return url;
    }

    public void insert(String attr, String val) {
        insert(attr, val, 0);
    }

    /** Sets the value at the index, replacing one already there. */
    @SuppressWarnings("unchecked")
    public void insert(String attr, String val, int idx) {
        Object[] a = attrs.get(attr.toLowerCase());
        if (a == null) {
            a = new Object[] { attr, new TreeMap<Integer, String>() };
            attrs.put(attr.toLowerCase(), a);
        }
        ((TreeMap<Integer, String>) a[1]).put(idx, val);
    }

    /** Drops one value; the attribute goes when its last value does. */
    @SuppressWarnings("unchecked")
    public void remove(String attr, int idx) {
        Object[] a = attrs.get(attr.toLowerCase());
        if (a != null) {
            TreeMap<Integer, String> m = (TreeMap<Integer, String>) a[1];
            m.remove(idx);
            if (m.isEmpty()) attrs.remove(attr.toLowerCase());
        }
    }

    public boolean contains(String attr) {
        return attrs.containsKey(attr.toLowerCase());
    }

    public String getValue(String attr) {
        return getValue(attr, 0);
    }

    @SuppressWarnings("unchecked")
    public String getValue(String attr, int idx) {
        Object[] a = attrs.get(attr.toLowerCase());
        return a == null ? null : ((TreeMap<Integer, String>) a[1]).get(idx);
    }

    /** The indexes that hold a value of the attribute, in order. */
    @SuppressWarnings("unchecked")
    public int[] getIndexes(String attr) {
        Object[] a = attrs.get(attr.toLowerCase());
        if (a == null) return new int[0];
        TreeMap<Integer, String> m = (TreeMap<Integer, String>) a[1];
        int[] r = new int[m.size()];
        int n = 0;
        for (Integer i : m.keySet()) r[n++] = i;
        return r;
    }

    @SuppressWarnings("unchecked")
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("@" + schemaName + " { " + url + "\n").getBytes(StandardCharsets.UTF_8));
        for (Iterator<Object[]> it = attrs.values().iterator(); it.hasNext();) {
            Object[] a = it.next();
            for (Map.Entry<Integer, String> e : ((TreeMap<Integer, String>) a[1]).entrySet()) {
                byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
                String name = e.getKey() == 0 ? (String) a[0] : a[0] + "-" + e.getKey();
                out.write((name + "{" + v.length + "}:\t").getBytes(StandardCharsets.UTF_8));
                out.write(v);
                out.write('\n');
            }
        }
        out.write("}\n\n".getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    public String toString() {
        try {
            return new String(toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "@" + schemaName + " { " + url + " }";
        }
    }
}
