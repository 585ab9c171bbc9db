/*
 * Writes messenger.properties under the user's home with a server, user and password, then starts
 * the client with no arguments. It checks that bob is logged on, the main window is up and no
 * login dialog is showing.
 */
package unnamed;

import com.meltatra.im.client.iIM;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The server, user and password remembered in messenger.properties log on without the dialog. */
public class AutoLogonTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
    }

    @Test
    public void storedPropertiesLogOnAndOpenTheMainWindow() throws Exception {
        // mkdirs creates the directory when it is absent; the new FileOutputStream replaces any
        // earlier file on each run.
        File dir = new File(System.getProperty("user.home"), ".sunmsgr");
        dir.mkdirs();
        Properties p = new Properties();
        p.put("net.nms", "localhost:" + ClientTestSupport.server.getPort());
        p.put("net.user", "bob");
        p.put("net.password", "bob");
        FileOutputStream out = new FileOutputStream(new File(dir, "messenger.properties"));
        p.store(out, null);
        out.close();

        iIM.main(new String[0]);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return ClientTestSupport.showing(Communicator.class);
            }
        }, 20000);
        assertEquals("bob@example.com", ClientPolicy.getCurrentUid());
        // With no LoginDialog showing, the logon came from the stored file and not from the
        // dialog.
        assertNull(ClientTestSupport.showing(LoginDialog.class));
    }
}
