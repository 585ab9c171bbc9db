package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Frame;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Keeps the list of the client's open frames: shows, refreshes, lists and closes them, and shows
 * messages over the front one.
 */
public final class WindowRegistry {
    /** When false, the application may not exit. */
    public static boolean exitAllowed = true;

    /** When true, the application exits without asking first. */
    public static boolean autoClose = false;

    /** Largest file, in kilobytes, that may be attached or loaded. */
    public static long maxFileSizeKB = 1024;

    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * The list is also the lock that getLock hands out, so callers iterating it exclude register
     * and unregister.
     */
    private static final Vector windows = new Vector();

    private static FrameMenuRegistry menus = new FrameMenuRegistry();

    private WindowRegistry() {
    }

    /** Starts with an empty registry. */
    public static final void initialize() {
        synchronized (windows) {
            windows.removeAllElements();
        }
        // Replaced outside the lock, so frames registered earlier lose their menu items.
        menus = new FrameMenuRegistry();
    }

    public static final void register(Frame f) {
        synchronized (windows) {
            // A frame is listed at most once.
            if (!windows.contains(f)) {
                windows.addElement(f);
            }
        }
    }

    public static final void unregister(Frame f) {
        synchronized (windows) {
            // Removing a frame not registered leaves the list unchanged.
            windows.removeElement(f);
        }
        menus.removeMenuItem(f);
    }

    /** Lock to hold while iterating getWindows(). */
    public static final Object getLock() {
        return windows;
    }

    /** The registered frames (the live list; iterate it holding getLock()). */
    public static final Vector getWindows() {
        return windows;
    }

    /** Refreshes every registered frame on the event thread. */
    public static final void refresh() {
        SwingUtilities.invokeLater(new FrameRefresher());
    }

    /** Lays a frame out again; updateUI also renews its look, repaint paints it. */
    public static final void refreshWindow(Frame f, boolean updateUI, boolean repaint) {
        if (updateUI) {
            SwingUtilities.updateComponentTreeUI(f);
        }
        f.invalidate();
        f.validate();
        if (repaint) {
            f.repaint();
        }
    }

    /**
     * Shows a frame, restored if iconified. With onlyIfNew a frame already registered is left as
     * it is; with toFront the frame is raised.
     */
    public static final void showWindow(Frame f, boolean onlyIfNew, boolean toFront) {
        if (onlyIfNew && windows.contains(f)) {
            return;
        }
        register(f);
        // setVisible alone leaves an iconified frame iconified, so the state is restored first.
        if (f.getState() == Frame.ICONIFIED) {
            f.setState(Frame.NORMAL);
        }
        f.setVisible(true);
        if (toFront) {
            f.toFront();
        }
    }

    /** Shows an alert frame, iconified when minimize is set, else restored (and raised). */
    public static final void showAlertWindow(Frame f, boolean minimize, boolean toFront) {
        register(f);
        // A frame already visible is left as it is, and toFront is ignored.
        if (minimize) {
            if (!f.isVisible()) {
                f.setState(Frame.ICONIFIED);
                f.setVisible(true);
            }
            return;
        }
        showWindow(f, false, toFront);
    }

    /** True when a registered frame is showing. */
    public static final boolean hasOpenFrames() {
        return countVisible() > 0;
    }

    /** True when more than one registered frame is showing. */
    public static final boolean hasOpenWindows() {
        // Exactly the opposite of isLastWindow: more than one against at most one.
        return countVisible() > 1;
    }

    /** True when at most one registered frame is showing. */
    public static final boolean isLastWindow() {
        return countVisible() <= 1;
    }

    private static int countVisible() {
        int n = 0;
        synchronized (windows) {
            for (Iterator it = windows.iterator(); it.hasNext();) {
                if (((Frame) it.next()).isVisible()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A hidden frame stays registered but leaves the window menus. */
    public static final void windowHidden(Frame f) {
        menus.removeMenuItem(f);
    }

    /** Adds to the menu one item per other showing frame; choosing it raises that frame. */
    public static final void addWindowMenuItems(Frame owner, JMenu menu) {
        // Works on a copy so menu building runs without holding the registry lock.
        Frame[] frames = snapshot();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != owner && frames[i].isVisible()) {
                menu.add(menus.getMenuItem(frames[i]));
            }
        }
    }

    /** Disposes every registered frame. */
    public static final void closeWindows() {
        // A copy is needed because unregister removes from the Vector during the loop; walking the
        // live list by index would skip every second frame.
        Frame[] frames = snapshot();
        for (int i = 0; i < frames.length; i++) {
            frames[i].dispose();
            unregister(frames[i]);
        }
    }

    /** Shows again every registered frame (an applet started a second time). */
    public static final void restoreWindows() {
        Frame[] frames = snapshot();
        for (int i = 0; i < frames.length; i++) {
            frames[i].setVisible(true);
        }
    }

    private static Frame[] snapshot() {
        synchronized (windows) {
            Frame[] frames = new Frame[windows.size()];
            // The array is filled under the lock; later changes to the list don't reach it.
            windows.copyInto(frames);
            return frames;
        }
    }

    public static final void showError(String message) {
        // With no visible frame the parent is null and the dialog has no owner frame.
        JOptionPane.showMessageDialog(frontWindow(), message, null, JOptionPane.ERROR_MESSAGE);
    }

    public static final void showMessage(String message) {
        JOptionPane.showMessageDialog(frontWindow(), message);
    }

    /** The focused registered frame, else the last one shown, else null. */
    private static Frame frontWindow() {
        // "Last one shown" means last in registration order: with visible A, B, C and none focused
        // the answer is C; if B is focused it is B. Showing a registered frame again doesn't move
        // it.
        Frame[] frames = snapshot();
        Frame front = null;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].isVisible()) {
                front = frames[i];
                if (frames[i].isFocused()) {
                    break;
                }
            }
        }
        return front;
    }

    /** True when the file is larger than maxFileSizeKB. */
    public static final boolean isTooLarge(File f) {
        // At 1024 KB the limit is 1,048,576 bytes; a file of exactly that size passes.
        return f.length() > maxFileSizeKB * 1024;
    }

    /** True when the file can't be read or is too large; the user is told why. */
    public static final boolean isFileRejected(File f) {
        // Readability is checked first, so a missing or unreadable file reports that even when it
        // is also too large.
        if (!f.canRead()) {
            showError(StringUtility.substitute(resources.getString("File_not_readable"), "__MACRO__", f.getName()));
            return true;
        }
        if (isTooLarge(f)) {
            showError(StringUtility.substitute(resources.getString("File_too_large"), "__MACRO__",
                    String.valueOf(maxFileSizeKB)));
            return true;
        }
        return false;
    }
}
