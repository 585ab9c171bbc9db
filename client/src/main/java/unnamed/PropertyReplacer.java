/*
 * Loads key and value pairs from a properties file and rewrites strings by passing each loaded key
 * with its value to StringUtility.replaceString in turn; both methods share the static keys and
 * properties fields, so replace returns its input unchanged until load has read at least one
 * entry.
 */
package unnamed;

import com.meltatra.im.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PropertyReplacer {
    
    private static String[] keys;
    private static Properties properties;
    public static boolean loaded = false;
    
    public static final void load(final File f) {
        if (!f.exists()) {
            System.out.println(f);
            ImManager.debugLog("Script Directory Does Not exist!!");
            return;
        }
        
        properties = new Properties();
        
        try {
            FileInputStream fi = new FileInputStream(f);
            properties.load(fi);
            fi.close();
            loaded = true;
        } catch (Exception e) {
            ImManager.debugLog(f + " file not found");
        }
        
        String value = null;
        
        Vector v = new Vector();
        
        Enumeration e = properties.keys();
        while (e.hasMoreElements()) {
            value = (String) e.nextElement();
            v.addElement(value);
        }
        
        // keys is only reassigned when the file yielded an entry, so an empty or unreadable file
        // keeps any earlier array.
        if (v.size() != 0) {
            keys = new String[v.size()];
            v.copyInto(keys);
        }
        value = null;
    }
    
    public static final String replace(final String source) {
        // Null or empty input gives an empty string, not null.
        if ((source == null) || (source.length() == 0)) {
            return "";
        }
        
        if ((keys == null) || (keys.length == 0) || (properties == null)) {
            return source;
        }
        
        String result = source;
        
        for (int i = 0; i < keys.length; i++) {
            // A key with no value falls back to itself.
            result = StringUtility.replaceString(keys[i], properties
                    .getProperty(keys[i], keys[i]), result);
        }
        
        return result;
    }
}
