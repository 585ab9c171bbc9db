package unnamed;

import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import javax.swing.ProgressMonitor;

/**
 * Imports contacts from a text file. A line starting with "~~~" names a group, and every other
 * line is read as an address.
 */
class ImportContactsRunnable implements Runnable {

    private File file = null;
    private Component parent = null;
    private final Communicator communicator;

    public ImportContactsRunnable(Communicator communicator, Component parent, File file) {
        this.communicator = communicator;
        this.file = file;
        this.parent = parent;
    }

    public final void run() {
        // Starts at 0, so after counting it equals the number of lines. A 5-line file gives 5, which
        // becomes the progress maximum.
        int nbEntries = 0;
        int curEntry = 1;
        String groupName = BuddyGroups.MY_CONTACTS_GROUP;
        String localPart = "";
        String domain = "";

        ImManager.debugLog("Communicator.ImportContactsRunnable.run(): Thread starting");

        // Disable menus while the import runs
        Communicator.getContactsMenu(communicator).setEnabled(false);
        // Both menus are disabled before the file check. They are enabled again before the method
        // returns.
        Communicator.getImportContactsItem(communicator).setEnabled(false);

        if (file == null) {
            System.err.print("Communicator.ImportContactsRunnable.run(): file is null!! Terminating thread.");
            Communicator.getContactsMenu(communicator).setEnabled(true);
            Communicator.getImportContactsItem(communicator).setEnabled(true);
            return;
        }

        // Get number of entry in file
        try {
            // The first pass only counts lines, to size the progress monitor. The import itself
            // reads the file again.
            BufferedReader br = new BufferedReader(new FileReader(file));
            while (br.readLine() != null)
                nbEntries++;
            br.close();
        } catch (Exception e) {
            System.err.println("Communicator.ImportContactsRunnable.run(): Exception occured while counting number of entry: "
                            + e.getMessage());
            e.printStackTrace();
            Communicator.getContactsMenu(communicator).setEnabled(true);
            Communicator.getImportContactsItem(communicator).setEnabled(true);
            return;
        }
        switch (nbEntries) {
        case -1:
        // 0 means an empty file, so nothing is imported.
        case 0:
            // file is empty
            break;
        default:
            try {
                // Add all entry in the file
                HashMap substitutions = new HashMap();
                substitutions.put("nbEntries", String.valueOf(nbEntries));
                ProgressMonitor pm = new ProgressMonitor(parent, Communicator.resources
                        .getString("Import_contacts_progress_title"), "", 0, nbEntries);
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                // The loop stops at end of file or when the user cancels. The list is still
                // refreshed for contacts added before the cancel.
                while (((line = br.readLine()) != null) && !pm.isCanceled()) {
                    pm.setProgress(curEntry);
                    substitutions.put("curEntry", String.valueOf(curEntry));
                    // The note template is filled through ${attr:nbEntries} and ${attr:curEntry}
                    // macros.
                    pm.setNote(StringUtility.substituteMacros(Communicator.resources
                            .getString("Import_contacts_progress_note"), substitutions, "${attr:", "}"));
                    // If we begin to take care of groups
                    if (line.startsWith("~~~")) {
                        // Addresses go to this group until the next marker. Lines before any
                        // marker go to MY_CONTACTS_GROUP.
                        groupName = line.substring(3);
                        if (!BuddyGroups.containsGroup(groupName))
                            communicator.contactPanel.addGroupNode(groupName, true, false);
                    }
                    // Else if we take care of mails
                    else {
                        // Any line without the marker is treated as an address, including blank
                        // ones.
                        localPart = StringUtility.getLocalPartFromAddress(line);
                        domain = StringUtility.getDomainFromAddress(line, null);
                        Communicator.addContact(communicator, groupName, localPart, domain);
                    }
                    curEntry++;
                }
                br.close();
                communicator.contactPanel.refreshTree(true);
            } catch (Exception e) {
                System.err.println("Communicator.ImportContactsRunnable.run(): Exception occured while reading file: "
                                + e.getMessage());
                // A read failure refreshes the contact list and re-enables the menus before returning.
                communicator.contactPanel.refreshTree(true);
                Communicator.getContactsMenu(communicator).setEnabled(true);
                Communicator.getImportContactsItem(communicator).setEnabled(true);
                return;
            }
        }

        // Re-enable menu
        Communicator.getContactsMenu(communicator).setEnabled(true);
        Communicator.getImportContactsItem(communicator).setEnabled(true);
        ImManager.debugLog("Communicator.ImportContactsRunnable.run(): Thread terminating");
    }
}
