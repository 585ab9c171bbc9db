package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * What the access, settings, calendar, bean and reconnect tests do as a user does: click, find a
 * component in a window, open the settings, answer a file chooser, send alice a message as another user.
 */
class UiSupport extends ClientTestSupport {
    /** Runs on the event thread and waits for it. */
    static void onEdt(Runnable r) throws Exception {
        // This must be called from a thread other than the event thread. Called on the event
        // thread itself, invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks later on the event thread, for buttons that open a modal dialog. */
    static void clickLater(final AbstractButton b) {
        // If the button opens a modal dialog, doClick does not return until that dialog closes.
        // Queuing the click keeps the test thread free to answer the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Returns only once the button's action has run.
     */
    static void click(final AbstractButton b) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** Presses and releases the key in the window, as its key bindings (Enter for the default button) take it. */
    static void press(final RootPaneContainer w, final int key) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // A binding may fire on press or on release, depending on how it was registered,
                // so both events are sent.
                int[] ids = {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED};
                for (int i = 0; i < ids.length; i++) {
                    // The root pane is the source, so bindings registered on the root pane are
                    // reached, including the one for the default button.
                    SwingUtilities.processKeyBindings(new KeyEvent(w.getRootPane(), ids[i], 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                }
            }
        });
    }

    /** The first component of the type in the container (menus included), or null. */
    static Component find(Container c, Class type) {
        // A JMenu keeps its items in its popup, not among its children, so getMenuComponents is
        // the only way to reach them.
        Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i])) {
                return cs[i];
            }
            // The search is depth first. The first match in component order wins, even when a
            // nearer match sits in a later sibling.
            if (cs[i] instanceof Container) {
                Component f = find((Container) cs[i], type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The button (or menu item) with that text in the container, or null. */
    static AbstractButton button(Container c, String text) {
        // Menus are searched the same way as in find, so menu items can be matched by their text.
        Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText())) {
                return (AbstractButton) cs[i];
            }
            if (cs[i] instanceof Container) {
                AbstractButton b = button((Container) cs[i], text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 20 seconds for a showing window of that type.
     */
    static Window waitShowing(final Class type) throws Exception {
        return (Window) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return ClientTestSupport.showing(type);
            }
        }, 20000);
    }

    /** Opens alice's settings as Tools, Settings does. */
    static Settings openSettings() throws Exception {
        // The call is queued rather than waited for, as clickLater does, so the test thread can
        // wait for the Settings window itself.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                iIM.addUser(ClientPolicy.getCurrentUser());
            }
        });
        return (Settings) waitShowing(Settings.class);
    }

    /** Waits for the save dialog the button opens and saves to the file. */
    static void saveAs(AbstractButton b, final File file) throws Exception {
        // A save dialog is modal. A click that was waited for would hold this thread until the
        // dialog closed.
        clickLater(b);
        choose(file);
    }

    /** Picks the file in the file chooser that is about to show, as the user does. */
    static void choose(final File file) throws Exception {
        final JFileChooser chooser = (JFileChooser) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    // Hidden windows are skipped, so a chooser whose dialog has already closed is
                    // not picked.
                    Component c = ws[i].isShowing() ? find(ws[i], JFileChooser.class) : null;
                    if (c != null) {
                        return c;
                    }
                }
                return null;
            }
        }, 10000);
        // approveSelection closes the dialog, and the pending showSaveDialog or showOpenDialog
        // call returns with the approved file.
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Sends alice a message of that type from the library client. */
    static void sendToAlice(ConnectionFactory from, String type, String subject, String body) throws Exception {
        // The message is built entirely from the sending user's session: alice is looked up
        // through it, and that session's own user is the sender.
        QueueMsg m = new QueueMsg();
        m.addTo(new iIMQueue(from.getiIMUserFromUID("alice@example.com")));
        m.setFrom(new iIMQueue(from.getCurrentUser()));
        m.setContentType(type);
        m.setSubject(subject);
        m.setBody(body);
        from.addMsg(m);
    }
}
