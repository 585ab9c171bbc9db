package unnamed;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Loads icons from the class path and keeps them, keyed by path, until released. The owner
 * argument names the object whose class loader finds the resource.
 */
public final class IconLoader {
    private static final String FRAME_ICON = "/com/sun/im/desktop/brand/im_frame.gif";
    private static final String DEFAULT_FRAME_ICON = "/com/sun/im/desktop/default/brand/im_frame.gif";

    private static final String IMAGES = "/com/meltatra/im/client/images/";
    private static final String PRESENCE = "/com/sun/im/desktop/presenceicons/";

    /**
     * Contact tree icons by index: 0 online, 1 online with unread messages, 2 offline or unknown,
     * 3 unread messages, 4 away, 5 idle, 6 busy, 7 closed group, 8 open group, 9 group.
     */
    private static final String[] TREE_ICONS = {
        PRESENCE + "Online_13.gif", IMAGES + "Chat_12x14.gif", PRESENCE + "Offline_13.gif",
        IMAGES + "Chat_12x14.gif", PRESENCE + "Away_13.gif", PRESENCE + "Away_13.gif",
        PRESENCE + "Away_13.gif", IMAGES + "groups.gif", IMAGES + "groups.gif", IMAGES + "groups.gif"
    };

    /**
     * Keyed by path alone. A path asked for again with a different owner returns the icon cached
     * first, whichever class loader found it.
     */
    private static final Hashtable icons = new Hashtable();

    private IconLoader() {
    }

    /** The icon at path, or null when there is no such resource. */
    public static final ImageIcon loadIcon(String path, Object owner) {
        ImageIcon icon = (ImageIcon) icons.get(path);
        if (icon == null) {
            // With a null owner, IconLoader's own class looks up the resource. All paths here
            // begin with "/", so they resolve from the class path root.
            Class c = (owner != null) ? owner.getClass() : IconLoader.class;
            URL url = c.getResource(path);
            if (url == null) {
                ImManager.debugLog("IconLoader: no icon " + path);
                // A missing resource is not cached, so every later call for the same path looks it
                // up again.
                return null;
            }
            icon = new ImageIcon(url);
            icons.put(path, icon);
        }
        return icon;
    }

    /** The icon at path, or else the one at fallbackPath (a branded icon and its default). */
    public static final ImageIcon loadIconWithFallback(String path, String fallbackPath, Object owner) {
        ImageIcon icon = loadIcon(path, owner);
        return (icon != null) ? icon : loadIcon(fallbackPath, owner);
    }

    /** Contact tree icon by index (see TREE_ICONS). */
    public static final ImageIcon getIcon(int index, Object owner) {
        // An index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        return loadIcon(TREE_ICONS[index], owner);
    }

    /** The application icon of a window; never null. */
    public static final ImageIcon getFrameIcon(Object window) {
        ImageIcon icon = loadIconWithFallback(FRAME_ICON, DEFAULT_FRAME_ICON, window);
        // When neither icon is found, a 1 x 1 transparent image is returned, so callers never need
        // a null check.
        return (icon != null) ? icon : new ImageIcon(new java.awt.image.BufferedImage(1, 1,
                java.awt.image.BufferedImage.TYPE_INT_ARGB));
    }

    /** Forgets a loaded icon so its image can be freed. */
    public static final void releaseIcon(String path) {
        ImageIcon icon = (ImageIcon) icons.remove(path);
        if (icon != null && icon.getImage() != null) {
            // Flushing drops the image's pixel data. A later loadIcon of this path creates a new
            // icon.
            icon.getImage().flush();
        }
    }
}
