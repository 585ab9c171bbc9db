package unnamed;

import com.meltatra.im.server.NMS;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertTrue;
import static unnamed.UiSupport.button;
import static unnamed.UiSupport.clickLater;

/** alice's client survives a server restart, and offers to log on again when she logs on elsewhere. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
    }

    @Test
    public void clientReconnectsAfterTheServerRestarts() throws Exception {
        final Communicator before = (Communicator) ClientTestSupport.showing(Communicator.class);
        // The port is reused so the client's saved server address reaches the new server.
        int port = ClientTestSupport.server.getPort();
        ClientTestSupport.server.close();
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(!ImManager.connectionFactory.isConnected());
            }
        }, 10000);
        Properties users = new Properties();
        // The new server gets its user table from the stubs file, which is read relative to the
        // working directory.
        FileInputStream in = new FileInputStream(new File("../stubs/users.properties"));
        users.load(in);
        in.close();
        ClientTestSupport.server = new NMS(port, users);

        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                // Done once the client is connected again and ChatFrame.running is cleared, with
                // up to 30 seconds allowed.
                return Boolean.valueOf(ImManager.connectionFactory.isConnected() && !ChatFrame.running);
            }
        }, 30000);
        Thread.sleep(1000); // the retry task ends with its steps after a successful logon
        Communicator after = (Communicator) UiSupport.waitShowing(Communicator.class);
        // Reconnecting builds a new contact list window, so it must differ from the window that
        // was showing before.
        assertTrue(after != before && after.isShowing());
    }

    @Test
    public void logonElsewhereOffersToLogOnAgain() throws Exception {
        // A second session for alice makes her client show the choice dialog; clickLater leaves
        // this thread free to wait for the login dialog.
        ClientTestSupport.login("alice");
        ChoiceDialog choice = (ChoiceDialog) UiSupport.waitShowing(ChoiceDialog.class);
        clickLater(button(choice, ChatFrame.communicatorBundle.getString("ReLogon")));
        assertTrue(UiSupport.waitShowing(LoginDialog.class).isShowing());
    }
}
