/*
 * Drives alice's client through File, Save contacts and File, Import contacts. In the saved file a
 * line "~~~Name" opens a group and each following line is a member's uid. Imported lines before
 * any such header land in My contacts. One server and one client are started for the whole class,
 * so a group made by one test is still there for the next.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The contact list saved to a file and read back with File, Import contacts.
 */
public class ContactFileTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        // The server must come first: startClient reads the port from the static server field that
        // startServer sets.
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
    }

    /**
     * The text is written as given, so callers supply the line breaks themselves.
     */
    static File write(String text) throws Exception {
        File file = File.createTempFile("contacts", ".iim");
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    /**
     * The import chooser is answered with the same UiSupport.saveAs helper as the save chooser,
     * given the full file name.
     */
    static void importFile(File file) throws Exception {
        UiSupport.saveAs(ContactsTestSupport.item(ContactsTestSupport.comm(), "File", "Import contacts"), file);
    }

    static void waitForMember(final String uid, final String group) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(BuddyGroups.isUserInGroup(uid, group));
            }
        }, 10000);
    }

    @Test
    public void contactsExportedThenImported() throws Exception {
        ContactsTestSupport.menu("File", "New contact group");
        ContactsTestSupport.answer("Work", "OK");
        ContactsTestSupport.addById("Work", "bob");
        waitForMember("bob@example.com", "Work");

        // A new directory keeps "mine.iim" from meeting a file left by an earlier run.
        File dir = Files.createTempDirectory("contacts").toFile();
        AbstractButton save = ContactsTestSupport.item(ContactsTestSupport.comm(), "File", "Save contacts");
        // the name is given without the extension, which the chooser adds
        UiSupport.saveAs(save, new File(dir, "mine"));
        File file = new File(dir, "mine.iim");
        // File.length() is 0 both while the file is missing and while it is empty, so this one
        // check waits for both.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(file.length() > 0);
            }
        }, 10000);
        List lines = Files.readAllLines(file.toPath());
        // The member line must follow its header directly. If both are missing, -1 + 1 = 0 does
        // not equal -1, so the check still fails.
        assertEquals(lines.indexOf("~~~Work") + 1, lines.indexOf("bob@example.com"));
        assertEquals(lines.indexOf("~~~My contacts") + 1, lines.indexOf("alice@example.com"));

        // Work is deleted first, and shown to be gone, so only the import can bring it back.
        ContactsTestSupport.select("Work");
        ContactsTestSupport.menu("File", "Delete");
        ContactsTestSupport.answer(null, "Yes");
        ContactsTestSupport.waitForRow("Work", false);

        importFile(file);
        ContactsTestSupport.waitForRow("Work", true);
        waitForMember("bob@example.com", "Work");
    }

    @Test
    public void linesBeforeAnyGroupGoToMyContacts() throws Exception {
        // carol comes before any header, so she goes to My contacts; admin follows ~~~Team, so he
        // joins Team.
        importFile(write("carol@example.com\n~~~Team\nadmin@example.com\n"));
        ContactsTestSupport.waitForRow("Team", true);
        waitForMember("admin@example.com", "Team");
        waitForMember("carol@example.com", "My contacts");
    }

    @Test
    public void aOneLineFileIsImported() throws Exception {
        // A header with no member lines still makes the group.
        importFile(write("~~~Solo\n"));
        ContactsTestSupport.waitForRow("Solo", true);
    }
}
