/*
 * Loads the emoticon set from a bundled properties file into static maps, then serves it: shortcut
 * text to emoticon name, emoticon name to image URL, and lazily built icons. loadEmoticons runs
 * once when the class initializes and again from reload, which first empties everything through
 * shutdownServices. Every getter reads those shared maps and the sorted shortcut array built at
 * load time. replaceWithImages walks the sorted shortcuts and swaps each one found in HTML text
 * for an image tag, while getUniqueShortcuts keeps one shortcut per image for pickers.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class EmoticonsManager extends ImManager
{
    // suffixes used to define the contents of emoticons.properties
    private static final String SHORTCUT_SUFFIX = ".shortcut";
    private static final String IMAGE_SUFFIX = ".image";

    /**
     * Parsed emoticons.properties, replaced by a new instance on each load.
     */
    private static Properties properties = null;

    /**
     * Shortcut text to emoticon name; every name it holds has a resolved image URL.
     */
    private static HashMap shortcutToName = null;
    /**
     * Emoticon name to image URL; after loading, only names with at least one shortcut remain.
     */
    private static HashMap emoticonUrls = null;
    /**
     * Name to ImageIcon, built on the first getIcon lookup and dropped by shutdownServices.
     */
    private static HashMap iconCache = null;    

    /**
     * All shortcuts, ordered by ShortcutComparator; replaceWithImages applies them in this order.
     */
    private static String[] sortedShortcuts = null;
    /**
     * One shortcut per emoticon, computed lazily and reset by reload.
     */
    private static String[] uniqueShortcuts = null;

    /**
     * Class used for resource lookups, resolved by name on first use and reused afterwards.
     */
    static Class resourceClass;
    /**
     * Loads at class initialization; a failure is printed and not rethrown, so the class still
     * initializes.
     */
    static
    {
        try
        {
            loadEmoticons();
        }
        catch (Exception e)
        {
            System.out.println("EmoticonsManager.<init>: Exception thrown while initializing emoticons: " + e);
        }
    }

    /**
     * Read the configuration information from emoticons.properties and initialize
     * the HashMaps used for reference and quick access to the emoticons and
     * emoticon images. The emoticons images are looked for first in emoticons folder
     * and if not found, then looked for in the default folder
     */
    public static final void loadEmoticons()
        throws IOException
    {
        int i = 0;
        String key = null;
        InputStream in = null;
        properties = new Properties();

        // The maps are only created when null; shutdownServices nulls them so a reload starts
        // empty.
        if (shortcutToName == null)
            shortcutToName = new HashMap();

        if (emoticonUrls == null)
            emoticonUrls = new HashMap();

        in = (resourceClass==null?(resourceClass=getClassFor("unnamed.EmoticonsManager")):resourceClass).getResourceAsStream("/com/sun/im/desktop/emoticons/emoticons.properties");
        properties.load(in);
        in.close();
        in = null;

        // Parse the configuration
        URL url = null;
        String value = null;

        for (Enumeration e = properties.propertyNames() ; e.hasMoreElements() ; )
        {
            key = (String)e.nextElement();
            // Only keys containing .image name images; the name is the key minus its last six
            // characters, so smile.image gives smile.
            if (key.indexOf(IMAGE_SUFFIX) == -1)
                continue;

            // key is an emoticon image name
            String imgName = key.substring(0, key.length() - IMAGE_SUFFIX.length());

            // When two image keys yield the same name, the first one enumerated is kept, and
            // Properties does not define that order.
            if (emoticonUrls.containsKey(imgName))
            {
                System.err.println("EmoticonsManager.init(): Emoticon: " + imgName + " is defined more than once, ignoring this instance.");
                continue;
            }

            // value is the image file name for this emoticon
            value = (String) properties.get(key);
            if (value != null && value.length() > 0)
            {
                // The emoticons folder is tried first, then the default folder; an image found in
                // neither is left out, and its shortcuts are then ignored too.
                url = (resourceClass==null?(resourceClass=getClassFor("unnamed.EmoticonsManager")):resourceClass).getResource("/com/sun/im/desktop/emoticons/" + value);
                if (url == null)
                {
                    url = (resourceClass==null?(resourceClass=getClassFor("unnamed.EmoticonsManager")):resourceClass).getResource("/com/sun/im/desktop/default/emoticons/" + value);
                }
                if (url != null)
                {
                    emoticonUrls.put(key.substring(0, key.length() - IMAGE_SUFFIX.length()), url);
                }
            }
        }

        int pos = -1;
        for (Enumeration e = properties.propertyNames() ; e.hasMoreElements() ; )
        {
            key = (String) e.nextElement();
            // pos is the first .shortcut in the key; the text before it is the emoticon name.
            pos = key.indexOf(SHORTCUT_SUFFIX);
            if (pos == -1)
                continue;
            String name = key.substring(0, pos);

            // Accepts name.shortcut and name.shortcut.<anything>, so one image can have several
            // shortcuts: smile.shortcut and smile.shortcut.2 both map to smile, while
            // smile.shortcutx is rejected.
            if (!key.endsWith(SHORTCUT_SUFFIX) && !key.substring(pos+SHORTCUT_SUFFIX.length()).startsWith("."))
            {
                System.err.println("EmoticonsManager.init(): Key: " + key + " is illegal: unrecognized suffix: " + key.substring(pos+1) + ", ignoring...");
                continue;
            }

            // Shortcuts whose emoticon has no image URL are dropped without a message.
            if (emoticonUrls.containsKey(name))
            {
                value = (String) properties.get(key);
                if (value != null && value.length() > 0)
                {
                    // A shortcut text claimed twice keeps its first enumerated mapping.
                    if (shortcutToName.containsKey(value))
                    {
                        System.err.println("EmoticonsManager.init(): Shortcut: " + value + " is defined more than once, ignoring this instance.");
                        continue;
                    }
                    shortcutToName.put(value, name);
                }
            }
        }

        // remove all emoticons for which we don't have a shortcut defined
        for (Iterator e = emoticonUrls.keySet().iterator() ; e.hasNext() ; )
        {
            key = (String) e.next();
            if (!shortcutToName.containsValue(key))
            {
                System.err.println("EmoticonsManager.init(): Emoticon: " + key + " has no shortcut associated: removing");
                // Removing through the iterator is what lets the map be pruned while it is being
                // walked.
                e.remove();
            }
        }

        // build the sorted list of shortcuts
        i = 0;
        // Every shortcut left points to an image, so getImageUrl finds a URL for each entry of
        // this array.
        sortedShortcuts = new String[shortcutToName.size()];
        for (Iterator e = shortcutToName.keySet().iterator() ; e.hasNext() ; )
        {
            sortedShortcuts[i++] = (String) e.next();
        }
        // The order set here decides which shortcut replaceWithImages tries first and which one
        // getUniqueShortcuts keeps for each image.
        Arrays.sort(sortedShortcuts, new ShortcutComparator());

        if (debugLogging)
        {
            for (i = 0 ; i < sortedShortcuts.length ; i++)
            {
                debugLog("EmoticonsManager.init(): loaded: " + sortedShortcuts[i]);
            }
        }

        debugLog("EmoticonsManager.init(): Initialization terminated, " + emoticonUrls.size() + " emoticon(s) loaded.");
    }

    public static final int getEmoticonCount()
    {
        // Counts only images that survived pruning, each with at least one shortcut.
        return emoticonUrls.size();
    }

    /**
     * @return a list of the shortcuts used for emoticons, all shortcuts are included,
     * even the ones for icons that list more than one shortcut.
     * This is useful for the replacement part of the engine.
     */
    public static final String[] getShortcuts()
    {
        return sortedShortcuts;
    }

    /**
     * @return a list of the shortcuts used for emoticons but only includes one
     * shortcut per icon.  If a particular emoticon image has several shortcuts defined,
     * this method will return only one of them.  This method is useful when building
     * a list of icons and their shortcuts for a GUI.
     */
    public static final String[] getUniqueShortcuts()
    {
        // Computed once; the same array is returned until reload clears it.
        if (uniqueShortcuts == null)
        {
            ArrayList shrtcuts = new ArrayList();
            ArrayList icons = new ArrayList();
            String key = null;
            int pos = -1;
            int i = 0;

            for (i = 0 ; i < sortedShortcuts.length ; i++)
            {
                shrtcuts.add(sortedShortcuts[i]);
            }

            for (Iterator e = emoticonUrls.keySet().iterator() ; e.hasNext() ; )
            {
                icons.add(e.next());
            }

            // Walks shortcuts in sorted order and keeps the first one per emoticon by striking its
            // name from icons; a later shortcut of that emoticon finds no name and is removed, and
            // i-- keeps the element that slides into index i from being skipped. If :) sorts
            // before :-) and both name smile, only :) is kept.
            for (i = 0 ; i < shrtcuts.size() ; i++)
            {
                key = (String) shrtcuts.get(i);
                key = (String) shortcutToName.get(key);
                pos = icons.indexOf(key);
                if (pos > -1)
                    icons.remove(key);
                else
                    shrtcuts.remove(i--);
            }

            key = null;
            uniqueShortcuts = new String[shrtcuts.size()];
            for (i = 0 ; i < shrtcuts.size() ; i++)
            {
                uniqueShortcuts[i] = (String) shrtcuts.get(i);
                debugLog("EmoticonsManager.getUniqueShortcuts(): keeping shortcut: " + uniqueShortcuts[i]);
            }

            shrtcuts = null;
            icons = null;
        }

        return uniqueShortcuts;
    }

    /**
     * Returns a URL for the image(s) associated with the specified shortcut
     */
    public static final URL getImageUrl(String shortcut)
    {
        String key = null;
        URL url = null;

        // A null, empty or unknown shortcut gives null.
        if (shortcut != null && shortcut.length() > 0 && shortcutToName.containsKey(shortcut))
        {
            key = (String) shortcutToName.get(shortcut);
            url = (URL)emoticonUrls.get(key);
        }

        return url;
    }

    /**
     * Returns the icon(s) associated with the specified shortcut
     */
    public static final Icon getIcon(String shortcut)
    {
        String key = null;
        Icon icon = null;

        if (shortcut != null && shortcut.length() > 0 && shortcutToName.containsKey(shortcut))
        {
            // The first successful lookup creates an ImageIcon for every emoticon at once, not
            // only the requested one.
            if (iconCache == null)
            {
                iconCache = new HashMap(emoticonUrls.size());
                for (Iterator e = emoticonUrls.keySet().iterator() ; e.hasNext() ; )
                {
                    key = (String) e.next();
                    iconCache.put(key, new ImageIcon((URL)emoticonUrls.get(key), key));
                }
            }

            key = (String) shortcutToName.get(shortcut);
            icon = (Icon) iconCache.get(key);
        }

        return icon;
    }

    public static final String replaceWithImages(String text)
    {
        for (int i = 0 ; i < sortedShortcuts.length ; i++)
        {
            // Each shortcut found is replaced by an image tag built from its URL and emoticon
            // name, earlier shortcuts in sorted order going first.
            if (text.indexOf(HtmlUtility.escape(sortedShortcuts[i])) > -1)
            {
                text = HtmlUtility.substitute(text, sortedShortcuts[i], HtmlUtility.createImageTag(getImageUrl(sortedShortcuts[i]).toString(), ((String)shortcutToName.get(sortedShortcuts[i]))));
            }
        }
        return text;
    }

    public static final void reload()
    {
        // Clearing first makes loadEmoticons create new maps, and nulling uniqueShortcuts and the
        // icon cache forces both to be rebuilt from the new data.
        shutdownServices();
        uniqueShortcuts = null;
        try
        {
            loadEmoticons();
        }
        catch (Exception e)
        {
            System.out.println("EmoticonsManager.reload(): Exception thrown while initializing emoticons: " + e);
        }
    }

    public static final void shutdownServices()
    {
        if (shortcutToName != null)
            shortcutToName.clear();

        if (emoticonUrls != null)
            emoticonUrls.clear();

        if (iconCache != null)
             iconCache.clear();

        // Leaves all three maps null; loadEmoticons recreates the shortcut and URL maps and
        // getIcon the icon cache.
        shortcutToName = null;
        emoticonUrls = null;
        iconCache = null;
    }

    static final Class getClassFor(String name)
    {
        try
        {
             // A missing class becomes NoClassDefFoundError, an Error, so callers need not handle
             // a checked exception.
             return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
             throw new NoClassDefFoundError(e.getMessage());
        }//end try
    }
}
