/*
 * UI tests of adding contacts to alice's running client through the contact list's menus, against
 * the test server and client started once for the class. The search helper types on the event
 * thread and queues the click. pick selects a list entry by UID. waitForContacts polls until the
 * dialog holds an exact number of contacts. The tests cover search by name and by ID, picking one
 * of several matches, adding to the group of the selected contact row, deleting a contact, and the
 * picker dialog's OK and Cancel results.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Contacts found in the directory (by name, several matches picked in the matches box, by ID)
 * and added to a group with their presence, one removed again; the contact picker the other dialogs open.
 */
public class AddContactTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
    }

    /**
     * The text is set on the event thread and the click is queued without waiting for it, since a
     * search with several matches opens the matches box, which the caller then waits for.
     */
    static void search(final AddContactDialog d, final String text) throws Exception {
        UiSupport.onEdt(new Runnable() {
            public void run() {
                d.searchField.setText(text);
            }
        });
        UiSupport.clickLater(d.searchButton);
    }

    /** Selects the entry with that uid in the list. */
    static void pick(final JList list, final String uid) throws Exception {
        UiSupport.onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (((iIMPrincipal) list.getModel().getElementAt(i)).getUID().equals(uid)) {
                        list.setSelectedIndex(i);
                    }
                }
            }
        });
    }

    /**
     * Waits up to 10 seconds for the dialog's contact list to have exactly n entries.
     */
    static void waitForContacts(final AddContactDialog d, final int n) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(d.getContacts().length == n);
            }
        }, 10000);
    }

    @Test
    public void contactsFoundBySearchAreAddedToTheGroup() throws Exception {
        ContactsTestSupport.select("My contacts");
        ContactsTestSupport.menu("File", "Add users");
        final AddContactDialog d = (AddContactDialog) UiSupport.waitShowing(AddContactDialog.class);
        // Opening the dialog with the group row selected preselects that group in the combo box.
        assertEquals("My contacts", d.groupCombo.getSelectedItem());

        search(d, "Baker");
        // A search with a single match ("Baker") adds the contact directly, without a matches box.
        waitForContacts(d, 1);

        // several matches: carol is picked in the matches box
        search(d, "example");
        MatchesDialog matches = (MatchesDialog) UiSupport.waitShowing(MatchesDialog.class);
        // The search "example" matches six directory entries, so the choice goes through the
        // matches box.
        assertEquals(6, matches.resultList.getModel().getSize());
        pick(matches.resultList, "carol@example.com");
        UiSupport.click(UiSupport.button(matches, "OK"));
        waitForContacts(d, 2);

        UiSupport.click(UiSupport.button(d, "OK"));
        // Contact rows are shown under their group with two leading spaces.
        ContactsTestSupport.waitForRow("  Carol Cooper", true);
        ContactsTestSupport.waitForRow("  Bob Baker", true);
        // the group keeps the members it had
        assertTrue(BuddyGroups.isUserInGroup("alice@example.com", "My contacts"));
        // Adding contacts must not create a second group.
        assertEquals(Arrays.asList(new String[] {"My contacts"}), Arrays.asList(BuddyGroups.getGroupNames()));
        // their presence was fetched
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(UserStatusManager.isKnown("carol@example.com"));
            }
        }, 10000);
    }

    @Test
    public void contactAddedByIdToTheSelectedContactsGroupAndRemoved() throws Exception {
        // "Alice Archer" is a contact row inside My contacts; adding from it puts admin into that
        // row's group, as the next assertion checks.
        ContactsTestSupport.addById("Alice Archer", "admin");
        ContactsTestSupport.waitForRow("  Administrator", true);
        assertTrue(BuddyGroups.isUserInGroup("admin@example.com", "My contacts"));

        ContactsTestSupport.addById("My contacts", "nobody");
        // An unknown ID brings up a message box with this text, which is answered with OK.
        assertEquals("No user with that ID was found.", ContactsTestSupport.answer(null, "OK"));

        // several matches are all offered as the contacts to add
        ContactsTestSupport.addById("My contacts", "a*");
        AddContactDialog d = (AddContactDialog) UiSupport.waitShowing(AddContactDialog.class);
        // Both principals matching "a*" are offered in one Add users dialog, which is then
        // cancelled without adding them.
        waitForContacts(d, 2);
        UiSupport.click(UiSupport.button(d, "Cancel"));

        ContactsTestSupport.select("Administrator");
        ContactsTestSupport.menu("File", "Delete");
        ContactsTestSupport.waitForRow("  Administrator", false);
        assertFalse(BuddyGroups.isUserInGroup("admin@example.com", "My contacts"));
    }

    @Test
    public void thePickerHandsBackWhatWasChosenAndCancelKeepsTheFormerChoice() throws Exception {
        // The former choice, the current user, that the picker starts from in both rounds.
        final iIMPrincipal[] before = new iIMPrincipal[] {ClientPolicy.getCurrentUser()};
        final ContactPickerDialog[] picker = new ContactPickerDialog[1];
        // One result slot per round, filled on the event thread once the modal dialog returns.
        final iIMPrincipal[][] chosen = new iIMPrincipal[2][];
        for (int round = 0; round < 2; round++) {
            final int r = round;
            // opened as the access list and invitation dialogs open it
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    picker[0] = new ContactPickerDialog(ContactsTestSupport.comm(), before, true, false);
                    picker[0].setModal(true);
                    picker[0].setVisible(true);
                    chosen[r] = picker[0].getSelectedPrincipals();
                }
            });
            final ContactPickerDialog d = (ContactPickerDialog) UiSupport.waitShowing(ContactPickerDialog.class);
            UiSupport.onEdt(new Runnable() {
                public void run() {
                    d.searchField.setText("Coo");
                }
            });
            UiSupport.click(d.searchButton);
            ClientTestSupport.waitFor(new Callable() {
                public Object call() {
                    return Boolean.valueOf(d.resultsList.getModel().getSize() == 1);
                }
            }, 10000);
            pick(d.resultsList, "carol@example.com");
            UiSupport.click(d.addButton);
            // Round 0 confirms with OK and round 1 cancels, after carol has been added in both
            // rounds.
            UiSupport.click(UiSupport.button(d, round == 0 ? "OK" : "Cancel"));
            // Waits until the queued task has stored the picker's result for this round.
            ClientTestSupport.waitFor(new Callable() {
                public Object call() {
                    return chosen[r];
                }
            }, 10000);
        }
        // OK hands back the former choice plus the added carol, while Cancel drops the addition
        // and hands back only the former choice.
        assertEquals("[alice@example.com, carol@example.com]", Arrays.asList(chosen[0]).toString());
        assertEquals("[alice@example.com]", Arrays.asList(chosen[1]).toString());
    }
}
