/*
 * Drives the contact groups of alice's client through its menus, message boxes, context menu and a
 * drop made on the tree. The tree is checked through the rows as drawn and through BuddyGroups.
 * Separately, bob's library connection reads alice's settings back from the server, where each
 * group is stored under "custom.<name>". The server, the client and bob's connection are made once
 * for the class, so groups left by one test are still present in the others.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Contact groups made, renamed and deleted from the File menu, collapsed and expanded from the
 * context menu, a contact moved by dropping it on another group; the groups are kept in alice's settings on
 * the server.
 */
public class ContactGroupsTest extends ClientTestSupport {
    /**
     * Used only to read alice's settings from the server; it is closed in tearDown.
     */
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        ClientTestSupport.startClient("alice");
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    static void newGroup(String name) throws Exception {
        ContactsTestSupport.menu("File", "New contact group");
        ContactsTestSupport.answer(name, "OK");
    }

    /**
     * The client runs in this JVM, so ClientPolicy.getCurrentUser() is alice and this reads her
     * stored settings through bob.
     */
    static Properties storedSettings() {
        return bob.getUserSettings(ClientPolicy.getCurrentUser());
    }

    @Test
    public void groupMadeRenamedAndDeleted() throws Exception {
        newGroup("Friends");
        ContactsTestSupport.waitForRow("Friends", true);

        ContactsTestSupport.select("Friends");
        ContactsTestSupport.menu("File", "Rename contact group");
        ContactsTestSupport.answer("Pals", "OK");
        ContactsTestSupport.waitForRow("Pals", true);
        ContactsTestSupport.waitForRow("Friends", false);
        // Polls because the stored key may lag behind the tree. After the rename, custom.Pals must
        // hold "Pals".
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf("Pals".equals(storedSettings().getProperty("custom.Pals")));
            }
        }, 10000);

        ContactsTestSupport.select("Pals");
        ContactsTestSupport.menu("File", "Delete");
        // answer returns the confirm box's message, so the question's wording is checked here too.
        assertEquals("Delete the contact group Pals?", ContactsTestSupport.answer(null, "Yes"));
        ContactsTestSupport.waitForRow("Pals", false);
        // The row being gone is not enough: the group must also be gone from BuddyGroups.
        assertFalse(BuddyGroups.containsGroup("Pals"));
    }

    @Test
    public void takenNamesAndTheLastGroupAreRefused() throws Exception {
        newGroup("Team");
        // The second "Team" is refused with a message box, which answer closes with OK and reads.
        newGroup("Team");
        assertEquals("A contact group with that name already exists.", ContactsTestSupport.answer(null, "OK"));

        ContactsTestSupport.select("Team");
        ContactsTestSupport.menu("File", "Rename contact group");
        // Renaming to a name that is already taken (My contacts) is refused the same way.
        ContactsTestSupport.answer("My contacts", "OK");
        assertEquals("A contact group with that name already exists.", ContactsTestSupport.answer(null, "OK"));

        // every group selected: deleting them all is refused
        UiSupport.onEdt(new Runnable() {
            public void run() {
                JTree t = ContactsTestSupport.tree();
                for (int i = 0; i < t.getRowCount(); i++) {
                    // A path count of 2 is the root plus a group, so only group rows are selected.
                    // Member rows, with a path count of 3, are skipped.
                    if (t.getPathForRow(i).getPathCount() == 2) {
                        t.addSelectionRow(i);
                    }
                }
            }
        });
        ContactsTestSupport.menu("File", "Delete");
        assertEquals("You need at least one group", ContactsTestSupport.answer(null, "OK"));
        // The refusal leaves every group in place.
        assertTrue(BuddyGroups.containsGroup("Team"));
        assertTrue(BuddyGroups.containsGroup("My contacts"));

        // Team is removed so it does not stay in the client shared with the other tests.
        ContactsTestSupport.select("Team");
        ContactsTestSupport.menu("File", "Delete");
        ContactsTestSupport.answer(null, "Yes");
        ContactsTestSupport.waitForRow("Team", false);
    }

    @Test
    public void groupCollapsedExpandedAndAContactMovedByDropping() throws Exception {
        newGroup("Work");
        ContactsTestSupport.addById("Work", "bob");
        // the new group opens on its first member
        ContactsTestSupport.waitForRow("  Bob Baker", true);
        ContactsTestSupport.select("Work");
        // Acts on the row that select has just chosen.
        clickInContextMenu("Collapse");
        // Collapsing is checked in BuddyGroups as well as in the tree rows.
        assertFalse(BuddyGroups.isGroupExpanded("Work"));
        ContactsTestSupport.waitForRow("  Bob Baker", false);
        ContactsTestSupport.select("Work");
        clickInContextMenu("Expand");
        ContactsTestSupport.waitForRow("  Bob Baker", true);

        // select matches the node's text, "Bob Baker", while rows() prefixes member rows with two
        // spaces.
        ContactsTestSupport.select("Bob Baker");
        UiSupport.onEdt(new Runnable() {
            public void run() {
                JTree t = ContactsTestSupport.tree();
                // The drop point lies inside row 0, a group row. The later checks show that this
                // row is My contacts.
                Rectangle r = t.getRowBounds(0);
                DropTarget target = t.getDropTarget();
                // The event is built and handed to the tree's DropTarget directly; it carries only
                // a location and the move and copy-or-move actions.
                target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(r.x + 5, r.y + 3),
                        DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE));
            }
        });
        // Bob's indented row coming before the Work header means he now sits under an earlier
        // group.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                java.util.List rows = ContactsTestSupport.rows();
                return Boolean.valueOf(rows.indexOf("  Bob Baker") < rows.indexOf("Work"));
            }
        }, 10000);
        assertTrue(BuddyGroups.isUserInGroup("bob@example.com", "My contacts"));
        assertFalse(BuddyGroups.isUserInGroup("bob@example.com", "Work"));
    }

    @Test
    public void aContactDroppedOnItsOwnGroupStaysThere() throws Exception {
        newGroup("Squash");
        ContactsTestSupport.addById("Squash", "carol");
        ContactsTestSupport.waitForRow("  Carol Cooper", true);

        ContactsTestSupport.select("Carol Cooper");
        // invokeLater, not onEdt, because a refusal would open a modal box and block a waiting
        // call.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTree t = ContactsTestSupport.tree();
                // The bounds of the path root to Squash are the Squash group row, which is where
                // Carol already is.
                Rectangle r = t.getPathBounds(new TreePath(new Object[] {t.getModel().getRoot(),
                        ContactsTestSupport.node("Squash")}));
                DropTarget target = t.getDropTarget();
                target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(r.x + 5, r.y + 3),
                        DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE));
            }
        });
        // handled by now, or a message box is up
        UiSupport.onEdt(new Runnable() {
            public void run() {
            }
        });
        // Any showing option pane means the drop was complained about. answer closes that pane,
        // and its message becomes the failure text.
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            if (ws[i].isShowing() && UiSupport.find(ws[i], JOptionPane.class) != null) {
                fail(ContactsTestSupport.answer(null, "OK"));
            }
        }
        // Carol is still drawn and is still a member of Squash.
        ContactsTestSupport.waitForRow("  Carol Cooper", true);
        assertTrue(BuddyGroups.isUserInGroup("carol@example.com", "Squash"));
    }

    /** Opens the context menu of the selected row, as a right click does, and clicks its item, which closes it. */
    static void clickInContextMenu(final String text) throws Exception {
        // Runs on the event thread. The popup may be a window of its own, so every window is
        // searched for the item.
        UiSupport.onEdt(new Runnable() {
            public void run() {
                ContactsTestSupport.comm().showContextMenu(ContactsTestSupport.tree(), new Point(5, 5));
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    AbstractButton b = UiSupport.button(ws[i], text);
                    if (b != null && b.isShowing()) {
                        b.doClick();
                    }
                }
                // Clears any menu path left open, so the next test does not find a popup still
                // showing.
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });
    }
}
