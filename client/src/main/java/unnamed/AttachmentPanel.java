package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel listing the files attached to a message, with open and save actions.
 */
public class AttachmentPanel
        implements ActionListener, MouseListener, ListSelectionListener {
    
    /**
     * Column 0 of this panel holds the list; column 1 holds the open and save buttons.
     */
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JScrollPane listScroll;
    private JButton openButton;
    private JButton saveButton;
    private JList attachmentList;
    
    private JMenuItem openItem;
    private JMenuItem saveItem;
    
    private ContextMenu popupMenu;
    
    private static SafeResourceBundle resources =
            new SafeResourceBundle(
            "com/meltatra/im/client/swing/swing");
    
    private BaseFrame owner;
    /**
     * Names shown in the list. Null until extractAttachments finds at least one attachment.
     */
    private java.util.Vector fileNames = null;
    
    /**
     * Maps attachment name to its content as byte[]. Only extractAttachments sets it, and it is
     * null after a message without attachments.
     */
    private java.util.Hashtable files;
    /**
     * The last name picked in the list. Open, save and double click all act on this name, not on
     * the list's current selection.
     */
    private String selectedName = null;
    
    /**
     * Constructor
     */
    public AttachmentPanel() {}
    
    /**
     * Constructor
     * @param	owner
     */
    public AttachmentPanel(BaseFrame owner) {
        // The owner is the parent of the save file dialog.
        this.owner = owner;
        
        // Set up the panel
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        
        // Scroll pane holding the attachment list
        listScroll = new JScrollPane();
        // Weight y 1.0 with vertical fill lets the list take the full height of the panel.
        mainPanel.add(listScroll,
                new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        
        // Button panel holding the open and save buttons
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        
        // Set up the open button
        openButton = new JButton();
        CheckBoxFactory.configureButton(openButton,
                AttachmentPanel.resources, "AttachmentPanel_btnOpen_text", "AttachmentPanel_btnOpen_text_M", null, null);
        // Both buttons stay disabled until valueChanged sees a selection.
        openButton.setEnabled(false);
        buttonPanel.add(openButton,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        
        // Set up the save button
        saveButton = new JButton();
        CheckBoxFactory.configureButton(saveButton,
                AttachmentPanel.resources, "AttachmentPanel_btnSave_text", "AttachmentPanel_btnSave_text_M", null, null);
        saveButton.setEnabled(false);
        buttonPanel.add(saveButton,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        
        mainPanel.add(buttonPanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
        
        // Set up the attachment list
        attachmentList = new JList();
        // Single selection, because selectedName holds only one name.
        attachmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listScroll.setViewportView(attachmentList);
        
        // Set the minimum and preferred sizes
        mainPanel.setPreferredSize(new Dimension(385, 65));
        // GridBagLayout falls back to the minimum size when space is short, so the minimum equals
        // the preferred size to keep the list at 200x60.
        listScroll.setMinimumSize(new Dimension(200, 60));
        listScroll.setPreferredSize(new Dimension(200, 60));
        
        // Set up the popup menu items
        openItem = CheckBoxFactory.createMenuItem(
                this, AttachmentPanel.resources, "AttachmentPanel_miOpen_text", "AttachmentPanel_miOpen_text_M", null);
        // Open is drawn bold. A double click on a browser file does the same thing.
        openItem.setFont(openItem.getFont().deriveFont(Font.BOLD));
        
        // actionPerformed tells menu items from buttons by source identity, so these items must
        // report their events to this panel.
        saveItem = CheckBoxFactory.createMenuItem(
                this, AttachmentPanel.resources, "AttachmentPanel_miSave_text", "AttachmentPanel_miSave_text_M", null);
        
        // The listeners
        openButton.addActionListener(this);
        saveButton.addActionListener(this);
        attachmentList.addListSelectionListener(this);
        attachmentList.addMouseListener(this);
    }
    
    /**
     * For ActionEvents
     * @param	ae
     */
    public final void actionPerformed(ActionEvent ae) {
        // Buttons and popup items share one action each, dispatched by comparing the source by
        // reference.
        Object source = ae.getSource();
        ImManager.debugLog("DEBUG: In AttachmentPanel, actionPerformed");
        
        if ((source == openButton) || (source == openItem)) {
            openSelected();
        } else if ((source == saveButton) || (source == saveItem)) {
            saveSelected();
        }
    }
    
    /**
     * For a ListSelectionListener
     * @param	e
     */
    public final void valueChanged(ListSelectionEvent e) {
        // Ignore the intermediate events fired while the selection is still moving, and act only
        // on the final one.
        if (e.getValueIsAdjusting()) {
            return;
        }
        
        // The return below leaves selectedName at its previous value.
        if (attachmentList.isSelectionEmpty()) {
            openButton.setEnabled(false);
            saveButton.setEnabled(false);
            return;
        }
        
        selectedName = (String) attachmentList.getSelectedValue();
        if ((selectedName != null) && (selectedName.length() > 0)) {
            // Open is allowed only for names that ImManager.isBrowserFile accepts. Save is allowed
            // for any attachment.
            openButton.setEnabled(ImManager.isBrowserFile(selectedName));
            saveButton.setEnabled(true);
        } else {
            System.err.println("attachmentPanel: Attachment list selection listener: Unknown error: can't do nothing with attachment");
            return;
        }
    }
    
    /**
     * Attempt open the selected list item with a suitable application
     */
    private final void openSelected() {
        // Nothing happens if the name has no content in files or is not a browser file. Launch
        // failures are only printed.
        if ((selectedName != null) && (selectedName.length() > 0)) {
            byte[] selectedFile = (byte[]) files.get(selectedName);
            if ((selectedFile != null) && ImManager.isBrowserFile(selectedName)) {
                try {
                    ImManager.launchFile(selectedName, selectedFile);
                } catch (Exception e) {
                    System.out.println(
                            "AttachmentListener.mouseClicked(): Exception thrown while trying to execute a file: "
                            + e);
                }
            }
        }
    }
    
    /**
     * Attempt to open a file save dialog, and optionally save the selected file
     */
    private final void saveSelected() {
        if ((selectedName != null) && (selectedName.length() > 0)) {
            byte[] temp = (byte[]) files.get(selectedName);
            if (temp != null) {
                // A null target means the dialog was cancelled, so nothing is written.
                File targetFile = FileChooser.chooseSaveFile(owner, selectedName, null, null);
                if (targetFile == null) {
                    return;
                }
                FileUtility.save(targetFile, temp);
            }
        }
    }
    
    /**
     * For a MouseListener
     * @param	me
     */
    public final void mouseClicked(MouseEvent me) {
        // Double click of the left mouse button
        if ((me.getSource() == attachmentList) && SwingUtilities.isLeftMouseButton(me) &&
                (me.getClickCount() > 1) && (selectedName != null) && (selectedName.length() > 0)) {
            // A double click, or any count above one, opens a browser file. Any other file goes to
            // the save dialog instead.
            byte[] temp = (byte[]) files.get(selectedName);
            // Open the attached file, or save it if it cannot be opened
            if (temp != null) {
                if (ImManager.isBrowserFile(selectedName)) {
                    try {
                        ImManager.launchFile(selectedName, temp);
                    } catch (Exception e) {
                        System.out.println(
                                "AttachmentListener.mouseClicked(): Exception thrown while trying to execute a file: "
                                + e);
                    }
                } else {
                    File targetFile = FileChooser.chooseSaveFile(owner, selectedName, null, null);
                    if (targetFile == null) {
                        return;
                    }
                    FileUtility.save(targetFile, temp);
                }
            }
        }
    }
    
    /**
     * For a MouseListener
     * @param	me
     */
    public final void mouseEntered(MouseEvent me) {/* No default action */
    }
    
    /**
     * For a MouseListener
     * @param	me
     */
    public final void mouseExited(MouseEvent me) {/* No default action */
    }
    
    /**
     * For a MouseListener
     * @param	me
     */
    public final void mousePressed(MouseEvent me) {/* No default action */
    }
    
    /**
     * For a MouseListener
     * @param	me
     */
    public final void mouseReleased(MouseEvent me) {
        if (me.getSource() == attachmentList) {
            // A right click on an unselected row selects that row first, so the popup acts on the
            // row under the pointer.
            if (!attachmentList.isSelectedIndex(attachmentList.locationToIndex(me.getPoint()))) {
                attachmentList.setSelectedIndex(attachmentList.locationToIndex(me.getPoint()));
                selectedName = (String) attachmentList.getSelectedValue();
            }
            
            if (((selectedName != null) && (selectedName.length() > 0)) &&
                    ((SwingUtilities.isRightMouseButton(me)) || (me.isPopupTrigger()))) {
                // The popup is created once and reused. Its items are re-added every time it is
                // shown.
                if (popupMenu == null) {
                    popupMenu = new ContextMenu();
                }
                
                // Show the popup menu for the selected attachment
                popupMenu.removeAll();
                popupMenu.add(openItem);
                popupMenu.add(saveItem);
                
                // Open is enabled on the same rule as the open button.
                openItem.setEnabled(ImManager.isBrowserFile(selectedName));
                popupMenu.showAt(me.getComponent(), new Point(me.getX(), me.getY()));
            }
        }
    }
    
    /**
     * Checks whether the files variable already has at least one element
     * @return	return true if the files variable has at least one element, otherwise return false
     */
    public final boolean hasFiles() {
        return (files != null) && (files.size() > 0);
    }
    
    /**
     * Returns the panel
     * @return	return the mainPanel object
     */
    public final JPanel getPanel() {
        return mainPanel;
    }
    
    /**
     * Traverse through the attachments files and extract the file names
     */
    public final void extractAttachments(Message message) {
        // Reset first, so a message without attachments does not keep the previous message's
        // files.
        files = null;
        fileNames = null;
        
        if (message != null) {
            String contentType = message.getContentType();
            // Only these two content types carry attachments. Their body is a Hashtable whose
            // "FILES" entry maps names to bytes.
            if (contentType.equals("net/htmlex") ||
                    contentType.equals("net/urlex")) {
                java.util.Hashtable messageBody =
                        (java.util.Hashtable) message.getBody();
                if (messageBody != null) {
                    files = (java.util.Hashtable) messageBody.get("FILES");
                }
                if ((files != null) && (files.size() > 0)) {
                    // List order follows the Hashtable key set, not the names' alphabetical order.
                    fileNames = new java.util.Vector(files.keySet());
                }
            } // End if (contentType.equals("net/htmlex") || ...)
        } // End if (message != null)
    }
    
    /**
     * Replaces the listed attachments with those of the given message
     * @param	m
     */
    public final void replaceMessage(Message m) {
        // The new list starts with nothing selected, so both actions are disabled first.
        openButton.setEnabled(false);
        saveButton.setEnabled(false);
        
        extractAttachments(m);
        
        // Clear the attachment list
        attachmentList.removeListSelectionListener(this);
        attachmentList.removeMouseListener(this);
        if (fileNames != null) {
            attachmentList = new JList(fileNames);
        } else {
            attachmentList = new JList();
        }
        attachmentList.addListSelectionListener(this);
        attachmentList.addMouseListener(this);
        // A new JList defaults to multiple selection, so single selection is set again.
        attachmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listScroll.setViewportView(attachmentList);
    }
    
    /**
     * Attempt to remove ActionListeners, ListSelectionListeners and MouseListeners
     */
    public final void detachListeners() {
        // Call this before dropping the panel, so the buttons, list and menu items no longer hold
        // this listener.
        openButton.removeActionListener(this);
        saveButton.removeActionListener(this);
        attachmentList.removeListSelectionListener(this);
        attachmentList.removeMouseListener(this);
        openItem.removeActionListener(this);
        saveItem.removeActionListener(this);
    }
}
