/*
 * Shows Swing open and save dialogs filtered by a semicolon-separated extension list and returns
 * the chosen File. Both dialogs go through createChooser, which starts in the folder remembered in
 * lastDirectory, and through chosen, which turns anything but approval into null and updates that
 * folder.
 */
package unnamed;

import java.awt.Component;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File open and save dialogs. Extensions are given as ".a;.b"; the last folder used is offered
 * next time. Every method returns null when the user cancels.
 */
public final class FileChooser {
    /**
     * Shared by every dialog and updated only when a choice is approved; null lets JFileChooser
     * start in its default folder.
     */
    private static File lastDirectory = null;

    private FileChooser() {
    }

    public static final File chooseOpenFile(Component parent, String extensions, String description) {
        return chooseOpenFile(parent, extensions, description, null, null, null);
    }

    /** An open dialog with its own title and approve button text and mnemonic, when given. */
    public static final File chooseOpenFile(Component parent, String extensions, String description,
            String title, String approveText, String approveMnemonic) {
        JFileChooser chooser = createChooser(extensions, description);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        // Only the first character of approveMnemonic is used.
        if (approveMnemonic != null && approveMnemonic.length() > 0) {
            chooser.setApproveButtonMnemonic(approveMnemonic.charAt(0));
        }
        // With approveText, showDialog uses it as the approve button label; otherwise a standard
        // open dialog is shown.
        int result = (approveText != null) ? chooser.showDialog(parent, approveText) : chooser.showOpenDialog(parent);
        return chosen(chooser, result);
    }

    /**
     * A save dialog offering defaultName. A name typed without one of the extensions gets the
     * first.
     */
    public static final File chooseSaveFile(Component parent, String defaultName, String extensions,
            String description) {
        JFileChooser chooser = createChooser(extensions, description);
        if (defaultName != null) {
            // The default name is placed in the chooser's starting folder, which is lastDirectory.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));
        }
        File file = chosen(chooser, chooser.showSaveDialog(parent));
        if (file != null && extensions != null && !hasExtension(file, extensions)) {
            // The first extension is appended: with .txt;.log, notes becomes notes.txt, while
            // notes.LOG is kept because the check ignores case.
            file = new File(file.getPath() + new StringTokenizer(extensions, ";").nextToken());
        }
        return file;
    }

    private static JFileChooser createChooser(final String extensions, final String description) {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        if (extensions != null) {
            chooser.setFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // Folders are always accepted so the user can still navigate through them.
                    return f.isDirectory() || hasExtension(f, extensions);
                }

                public String getDescription() {
                    return (description != null) ? description : extensions;
                }
            });
        }
        return chooser;
    }

    private static File chosen(JFileChooser chooser, int result) {
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The folder is remembered only on approval, so cancelling keeps the previous one.
        lastDirectory = chooser.getCurrentDirectory();
        return file;
    }

    private static boolean hasExtension(File f, String extensions) {
        String name = f.getName().toLowerCase();
        // Matches by suffix, ignoring case, against each ;-separated token.
        for (StringTokenizer st = new StringTokenizer(extensions, ";"); st.hasMoreTokens();) {
            if (name.endsWith(st.nextToken().toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
