/*
 * Checks the login dialog's failure paths against a server started once in setUp. One test runs
 * the client's main with the server's port, types a wrong password on the event thread and waits
 * for an option pane with the auth-error text; after it is dismissed, OK is enabled again, the
 * dialog stays up and no Communicator window appears. The other test calls doConnect directly with
 * an unresolvable host, then with a port freed by closing a ServerSocket, comparing the texts
 * returned. text reads the login bundle; button and optionPane search the window tree.
 */
package unnamed;

import com.meltatra.im.client.iIM;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login dialog's OK with a wrong password, and the error texts of a failed connect. */
public class LoginTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
    }

    @Test
    public void wrongPasswordShowsItsErrorAndLeavesTheDialogOpen() throws Exception {
        iIM.main(new String[] {"server=localhost:" + ClientTestSupport.server.getPort()});
        final LoginDialog dialog = (LoginDialog) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return ClientTestSupport.showing(LoginDialog.class);
            }
        }, 10000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.usernameField.setText("alice");
                dialog.passwordField.setText("wrong");
                // doClick runs inside invokeAndWait, so the login starts from the event thread as
                // a real click would.
                dialog.okButton.doClick();
            }
        });
        final JOptionPane pane = (JOptionPane) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return optionPane();
            }
        }, 10000);
        assertEquals(text("DefaultLoginDialog_return_auth_exception"), pane.getMessage());

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(pane).doClick();
            }
        });
        // OK enabled again marks the failed attempt as finished before the dialog is checked.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(dialog.okButton.isEnabled());
            }
        }, 10000);
        assertTrue(dialog.isShowing());
        assertNull(ClientTestSupport.showing(Communicator.class));
    }

    @Test
    public void unknownHostAndRefusedConnectionHaveTheirOwnTexts() throws Exception {
        LoginDialog dialog = new LoginDialog(false);
        Properties p = new Properties();
        // The .invalid top-level domain is reserved and never resolves, giving the unknown-host
        // case.
        p.put("net.nms", "no.such.host.invalid");
        assertEquals(text("DefaultLoginDialog_unknown_host_exception"), dialog.doConnect(p));

        // Port 0 picks a free port; closing the socket leaves nothing listening there, so the
        // connect is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        p.put("net.nms", "localhost:" + closed.getLocalPort());
        assertEquals(text("DefaultLoginDialog_return_connect_exception"), dialog.doConnect(p));
        dialog.dispose();
    }

    static String text(String key) {
        return AbstractLoginDialog.loginBundle.getString(key);
    }

    /** The first button inside the container, or null. */
    static JButton button(Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            // Depth-first: a container child is searched before later siblings, so the first
            // button in component order is returned.
            JButton b = child instanceof JButton ? (JButton) child
                    : child instanceof Container ? button((Container) child) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** The option pane of the showing message dialog, or null. */
    static JOptionPane optionPane() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            // a dialog still being built or torn down on the event thread may have no root pane yet
            if (windows[i] instanceof JDialog && windows[i].isShowing() && ((JDialog) windows[i]).getRootPane() != null
                    && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) windows[i]).getContentPane().getComponent(0);
            }
        }
        return null;
    }
}
