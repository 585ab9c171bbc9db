package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** main with the uid, server and token arguments logs on and opens the contact list window. */
public class StartTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
    }

    @Test
    public void mainWithArgumentsReachesTheLoggedInMainWindow() throws Exception {
        // startClient is given the bare name, and the policy then holds her full uid, which shows
        // logon completed.
        ClientTestSupport.startClient("alice");
        // The contact list window showing means main got past logon.
        assertNotNull(ClientTestSupport.showing(Communicator.class));
        assertEquals("alice@example.com", ClientPolicy.getCurrentUid());
    }
}
