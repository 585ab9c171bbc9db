/*
 * Builds a chat room's message composition area: bold, underline and italic toggles, a color
 * combo, a font size combo, optional smiley and attachment controls, a right-aligned extra panel,
 * and a MessageEditor beneath them. One EditorActionListener serves every toolbar control and
 * calls back into the package-private handlers and static accessors here. The panel listens to the
 * editor's ComposeEvents and resyncs the toolbar to the formatting at the caret. An attached file
 * stays in attachedFileName and attachmentData until it is cleared, and releaseResources detaches
 * listeners and closes the editor.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.StyledEditorKit;

/**
 * The main panel for the editor module: the editor widget, the image attachments component, and the controls for formatting.
 */
public class ChatInputPanel extends JPanel implements NotificationListener,
        PopupMenuListener {
    /**
     * Both bundles are shared from ChatManager: the first for labels and tooltips, the second for
     * the file chooser texts.
     */
    private static SafeResourceBundle labelBundle = ChatManager.chatBundle;
    private static SafeResourceBundle dialogBundle = ChatManager.swingBundle;

    private MessageEditor editor;

    /**
     * Name of the single attached file, or null when there is none; set by attachFile and reset by
     * clearAttachment.
     */
    public String attachedFileName = null;

    /**
     * Bytes of the attached file; non-null means a file is attached, which onAttachPressed uses to
     * choose between attaching and asking to remove.
     */
    public byte[] attachmentData = null;

    /**
     * Panel placed to the right of the toolbar, on the same row, for additional controls.
     */
    public JPanel extraPanel = new JPanel();

    JToolBar toolBar = new JToolBar();
    /**
     * Holds size strings from "10" to "36"; applyFontSize turns the selected one into an editor
     * action name.
     */
    JComboBox fontSizeBox = new JComboBox();
    /**
     * Holds the ColorOption entries of ColorTable.colors in the same order, so a combo index is
     * also an index into that array.
     */
    JComboBox fontBox = new JComboBox();
    JToggleButton boldButton = new JToggleButton();
    JToggleButton italicButton = new JToggleButton();
    JToggleButton underlineButton = new JToggleButton();
   
    JButton attachButton = new JButton();
    JButton smileyButton = new JButton();
    JList attachmentList = new JList();

    /**
     * Used for the smiley menu; its items are added on every show and all removed when it hides.
     */
    private ContextMenu popupMenu;
    /**
     * One listener for every toolbar control and smiley item; it is given this panel to call back
     * into.
     */
    EditorActionListener actionHandler = new EditorActionListener(this);
    /**
     * Backing data for attachmentList; attachFile empties it before adding, so it holds at most
     * one name.
     */
    private Vector attachmentNames = new Vector(1);
    private VectorListModel attachmentModel;
    /**
     * One entry per emoticon, pairing a menu item with its shortcut text; stays null when no
     * emoticons exist.
     */
    private MenuEntry[] smileyItems;
    private JFrame owner;
    
    /**
     * The editor component's actions keyed by their Action.NAME value, so a size can be applied by
     * looking up a name such as "font-size-18".
     */
    private Hashtable actionsByName = null;
    
    /**
     * The editor is created before buildLayout because the layout adds it and the size and color
     * combos read their initial selection from it.
     */
    public ChatInputPanel(JFrame parent,RoomView chatController) {
        super();
        owner = parent;
      
        editor = new MessageEditor(owner, this, chatController);        
        editor.addEventListener(this);

        actionsByName = new Hashtable();
        Action[] actions = getEditor().getEditor().getActions();
       
        for (int i=0; i < actions.length; i++) {
            Action a = actions[i];
            // A repeated name overwrites the earlier entry, so the last action with that name
            // wins.
            actionsByName.put(a.getValue(a.NAME), a);
        }

        ImManager.debugLog("RoomEditorViewContainer.<init>");
        buildLayout();
        editor.requestDefaultFocus();
    }

    /**
     * Construct the layout. This method initializes the components and this object in addition to other sub components
     */

    private final void buildLayout() {
        // menu controller
        popupMenu = new ContextMenu();
        
        // we use a grid bag layout
        this.setLayout(new GridBagLayout());
        
        // add toolbar to this gridbag
        toolBar.setFloatable(false);
        // Right-aligned flow with 5-pixel horizontal and 2-pixel vertical gaps.
        extraPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        
        // The toolbar and the extra panel share row 0 with equal horizontal weight. The extra
        // panel ends that row, so the editor starts the next row at column 0, spans the full width
        // and, with both weights at 1, takes all extra space.
        this.add(toolBar, 
            new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0,
                1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0)
        );
        // add another panel that resides next to the tool bar
        this.add(extraPanel, 
            new GridBagConstraints(
                GridBagConstraints.RELATIVE, 0,
                GridBagConstraints.REMAINDER, 1, 1, 0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0)
        );  
        
        // add the editor
        this.add(editor,             
             new GridBagConstraints(
                0, GridBagConstraints.RELATIVE,
                GridBagConstraints.REMAINDER, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0)
        );     
             


        // decoration bars
        boldButton.setAction(new StyledEditorKit.BoldAction());
        boldButton.setMinimumSize(new Dimension(25, 25));
        boldButton.setPreferredSize(new Dimension(25, 25));
        boldButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/bold.gif", this));
        // Clearing the text after setAction drops the label the action supplies, leaving only the
        // icon; each toggle gets the same fixed 25 by 25 size.
        boldButton.setText(null);
        toolBar.add(boldButton);

        underlineButton.setAction(new StyledEditorKit.UnderlineAction());
        underlineButton.setMinimumSize(new Dimension(25, 25));
        underlineButton.setPreferredSize(new Dimension(25, 25));
        underlineButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/underline.gif", this));
        underlineButton.setText(null);
        toolBar.add(underlineButton);

        italicButton.setAction(new StyledEditorKit.ItalicAction());
        italicButton.setMinimumSize(new Dimension(25, 25));
        italicButton.setPreferredSize(new Dimension(25, 25));
        italicButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/italic.gif", this));
        italicButton.setText(null);
        toolBar.add(italicButton);

        toolBar.addSeparator();

        // The color combo is 50 by 25 and shows ten rows when open.
        fontBox.setMinimumSize(new Dimension(50, 25));
        fontBox.setPreferredSize(new Dimension(50, 25));
        fontBox.setMaximumRowCount(10);
        toolBar.add(fontBox);

        fontSizeBox.setMinimumSize(new Dimension(50, 25));
        fontSizeBox.setPreferredSize(new Dimension(50, 25));
        fontSizeBox.setMaximumRowCount(5);
        toolBar.add(fontSizeBox);
        toolBar.addSeparator();

        smileyButton.setMinimumSize(new Dimension(25, 25));
        smileyButton.setPreferredSize(new Dimension(25, 25));
        smileyButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/emoticons/Smiley_16.gif", "/com/sun/im/desktop/default/emoticons/Smiley_16.gif", this));

        // The smiley button and its items exist only when at least one emoticon is available;
        // otherwise smileyItems stays null.
        if (EmoticonsManager.getEmoticonCount() > 0) {
            toolBar.add(smileyButton);
            // Indexed in parallel with getEmoticonCount, so the shortcut array must have at least
            // that many entries.
            String singleShortcuts[] = EmoticonsManager.getUniqueShortcuts();
            smileyItems = new MenuEntry[EmoticonsManager.getEmoticonCount()];
            for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++) {
                smileyItems[i] = new MenuEntry(this);
                // The item shows only the emoticon's icon; the shortcut text is kept beside it in
                // the entry.
                smileyItems[i].menuItem = new JMenuItem(EmoticonsManager.getIcon(singleShortcuts[i]));
                smileyItems[i].menuItem.addActionListener(actionHandler);
                smileyItems[i].text = singleShortcuts[i];
            }
        }

        // the attachment controls are only built when attachments are enabled
        if (ImManager.allowAttachments){

            toolBar.addSeparator();
            attachButton.setMinimumSize(new Dimension(25, 25));
            attachButton.setPreferredSize(new Dimension(25, 25));
            attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", this));
            attachButton.setToolTipText(labelBundle.getString("btnAddLink_toolTipText"));
            toolBar.add(attachButton);
            toolBar.add(attachmentList);
            attachmentList.setVisible(false);
        }
        // The combos are filled before any listener is attached, so their initial selections do
        // not fire actions that would reapply a size or color to the text.
        populateFontSizes();
        populateFonts();

        fontSizeBox.addActionListener(actionHandler);
        fontBox.addActionListener(actionHandler);

        boldButton.addActionListener(actionHandler);
        italicButton.addActionListener(actionHandler);
        underlineButton.addActionListener(actionHandler);

        smileyButton.addActionListener(actionHandler);
        
        popupMenu.addPopupMenuListener(this);

        // Without attachments, attachmentModel stays null and the attach button gets no listener.
        if (ImManager.allowAttachments){

            attachButton.addActionListener(actionHandler);
            attachmentModel = new VectorListModel(this, attachmentList, attachmentNames);
            attachmentList.setModel(attachmentModel);
            AttachmentCellRenderer cr = new AttachmentCellRenderer(this, attachmentModel);
            attachmentList.setCellRenderer(cr);
        }

        

    }


    /**
     * Enables or disables attaching files, here and in the owner frame
     */

    public final void setAttachAllowed(boolean attachAllowed) {
        // The owner must be a RoomFrame or this cast fails; RoomFrame.setAttachEnabled receives
        // the same flag as the button.
        if (attachButton != null) {
            attachButton.setEnabled(attachAllowed);
            ((RoomFrame)owner).setAttachEnabled(attachAllowed);
        }
    }

    /**
     * Show or hide the toolbar
     */
    public final void setToolBarVisible(boolean flag) {
        toolBar.setVisible(flag);
    }

    /**
     * Verify if toolbar is visible
     */
    public final boolean isToolBarVisible() {
        return toolBar.isVisible();
    }

    /**
     * return the editor
     */
    public final MessageEditor getEditor() {
        return editor;
    }

    /**
     * Show smiley menu
     */
    private final void showSmileyMenu(Component source) {

        // Only the smiley button opens this menu; any other source is ignored.
        if (source == smileyButton) {
            for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++) {
                // Items are re-added on every show; popupMenuWillBecomeInvisible removes them
                // again, so they never pile up.
                popupMenu.add(smileyItems[i].menuItem);
            }

            popupMenu.showAt(smileyButton, new Point(20, 20));
            return;
        }

    }

    /**
     * Remove Listeners
     */
    private final void removeListeners() {
        // Relies on smileyItems being non-null whenever the emoticon count is above zero, which
        // buildLayout ensures by using the same count.
        for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++) {
            smileyItems[i].menuItem.removeActionListener(actionHandler);
        }
        popupMenu.removePopupMenuListener(this);

        fontSizeBox.removeActionListener(actionHandler);
        fontBox.removeActionListener(actionHandler);

        boldButton.removeActionListener(actionHandler);
        italicButton.removeActionListener(actionHandler);
        underlineButton.removeActionListener(actionHandler);       

        smileyButton.removeActionListener(actionHandler);
    }

    /**
     * Close down the editor
     */

    public final void releaseResources() {
        // Listeners are detached first so no toolbar event reaches the editor after it closes.
        removeListeners();
        editor.close();
    }

    /*
     * Insert the font sizes in the fontSize combo 
     */
    private final void populateFontSizes() {
        // Each value must match a "font-size-" action in actionsByName, because applyFontSize
        // builds the action name from it.
        fontSizeBox.addItem("10");
        fontSizeBox.addItem("12");
        fontSizeBox.addItem("14");
        fontSizeBox.addItem("18");
        fontSizeBox.addItem("24");
        fontSizeBox.addItem("36");
        // Selects the editor's current size as text, so 14 becomes "14". A size not in the list,
        // such as 16, leaves the first entry "10" selected, since a non-editable combo ignores
        // unknown items.
        fontSizeBox.setSelectedItem(String.valueOf(editor.getFontSize()));
    }

    /**
     * Insert font colors in the font color combo
     */
    private final void populateFonts() {
        for (int i = 0; i < ColorTable.colors.length; i++) {
            fontBox.addItem(ColorTable.colors[i]);
        }
        fontBox.setSelectedIndex(ColorTable.indexOf(ColorTable.colors, editor.getFontColor()));
    }

    /**
     * Attach the chosen file
     */
    public final void attachFile() {
        // A chooser exception is swallowed, leaving file null. A null result, an exception, or a
        // choice that is not a regular file all end in the same error dialog.
        File file = null;
        try {
            file = FileChooser.chooseOpenFile(this, null, null, dialogBundle.getString("ChooserDialog_title"), dialogBundle.getString("btnAttach_text"), dialogBundle.getString("btnAttach_text_M"));
        } catch (Exception e) {
        }
        if (file == null || !file.isFile()) {
            JOptionPane.showMessageDialog(owner, labelBundle.getString("Error_while_attaching_file"));
            return;
        }

        editor.onKeyActivity();
        // The buffer is sized to the file length and filled by EditorUtil.readFile, so the whole
        // file is held in memory.
        attachmentData = new byte[(int) (file.length())];  
        EditorUtil.readFile(null, file, attachmentData); 

        
        // Change the behavior of the button
        attachedFileName = file.getName();
        attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach_delete.gif", this));
        // The template's __MACRO__ is replaced by the file name; from here the button offers
        // removal instead of attaching.
        String toolTipText = StringUtility.substitute(labelBundle.getString("btnRemoveLink_toolTipText"), "__MACRO__", file.getName());
        attachButton.setToolTipText(toolTipText);

        // Add the file to the list
        attachmentList.setVisible(true);

        // The width is 10 pixels per character of the name, so "notes.txt" (9 characters) gives 90
        // pixels at x 260.
        attachmentList.setBounds(260, 2, file.getName().length() * 10, 18);

        String toolTipText1 = StringUtility.substitute(labelBundle.getString("AttachFileToolTip"), "__MACRO__", file.getName());
        attachmentList.setToolTipText(toolTipText1);

        // One file is attached at a time: a file attached again (from the menu) replaces it.
        attachmentNames.removeAllElements();
        attachmentNames.addElement(file.getName());
        attachmentModel.refresh();
        
        editor.requestDefaultFocus();
    }

    /**
     * Clears the attachment
     */

    private final void clearAttachment() {
        // Returns the button to attach mode by restoring its icon and tooltip; nulling
        // attachmentData below is what makes the next press attach again.
        attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", this));

        attachButton.setToolTipText(labelBundle.getString("btnAddLink_toolTipText"));

        attachmentList.clearSelection();
        attachmentNames.removeAllElements();
        attachmentList.setVisible(false);
        toolBar.updateUI();
        attachedFileName = null;
        attachmentData = null;

    }

    

    

    /**
     * Apply the selected font size through the editor's matching action.
     */
    private final void applyFontSize() {
        // Builds an action name from the selection, so "18" gives "font-size-18", and runs the
        // action stored under that name in actionsByName. Every size in the combo must have such
        // an action.
        final StringBuffer ssizeName = new StringBuffer();
        ssizeName.append("font-size-").append((String)fontSizeBox.getSelectedItem());
        
        StyledEditorKit.StyledTextAction sizeAction = (StyledEditorKit.StyledTextAction)actionsByName.get(ssizeName.toString());
        
        sizeAction.actionPerformed(new ActionEvent(fontSizeBox,
                                                   ActionEvent.ACTION_PERFORMED,
                                                   ssizeName.toString()));
        
        
        // Focus goes back to the editor so typing continues after using the combo.
        editor.requestDefaultFocus();
    }

    /**
     * Apply the selected font color
     */
    private final void applyFont() {
        int selected = fontBox.getSelectedIndex();
        // An index of -1 means nothing is selected; then only focus is returned.
        if (selected > -1) {
            ColorOption option = ColorTable.colors[selected];
            editor.setFontColor(option.getColor());
        }
        editor.requestDefaultFocus();
    }

    /**
     * Reflects the formatting at the caret in the toolbar. The combo listeners are detached while
     * their selection is set, so this programmatic change does not reapply a color or size to the
     * text. The toggles need no such step because setSelected fires no action event.
     */
    public final void syncToolbarState() {
       
        boldButton.setSelected(EditorUtil.isBold(editor.getEditor()));
        italicButton.setSelected(EditorUtil.isItalic(editor.getEditor()));
        underlineButton.setSelected(EditorUtil.isUnderline(editor.getEditor()));
        fontBox.removeActionListener(actionHandler);
        fontBox.setSelectedIndex(ColorTable.indexOf(ColorTable.colors, EditorUtil.getFontColor(editor.getEditor())));
        fontBox.addActionListener(actionHandler);
        
        fontSizeBox.removeActionListener(actionHandler);
        fontSizeBox.setSelectedItem(
                String.valueOf(EditorUtil.getFontSize(editor.getEditor())));
        fontSizeBox.addActionListener(actionHandler);
        
    }

    public final void resetState() {
        clearAttachment();
    }

    public final void onChange(ComposeEvent evt) {
        // Types 3 and 7 resync the toolbar; 0, 1, 2, 4 and 6, and any other type, are ignored.
        switch (evt.getType()) {
            case 0 :
            case 1 :
            case 2 :
            case 4 :
            case 6 :
                return;
            case 3 :
                syncToolbarState();
                return;
            case 7 :
                syncToolbarState();
                return;
        }

    }

    // Action Handlers for the Toolbar{ 

    final void onBoldAction(ActionEvent evt) {
        // The bold, italic and underline formatting itself is done by the StyledEditorKit actions
        // set on the buttons in buildLayout; these handlers only return focus to the editor.
        editor.requestDefaultFocus();
    }

    final void onItalicAction(ActionEvent evt) {
        editor.requestDefaultFocus();
    }

    final void onUnderlineAction(ActionEvent evt) {
        editor.requestDefaultFocus();
    }

    final void onSmileyPressed(ActionEvent evt) {
        showSmileyMenu(smileyButton);
    }

    final void onAttachPressed(ActionEvent evt) {
        // With no attachment the press attaches a file; with one it asks, naming the file, and
        // clears it only on Yes.
        if (attachmentData == null) {
            attachFile();
        } else {
            String title = labelBundle.getString("chatPanel_Confirm_Remove");
            String msg = labelBundle.getString("chatPanel_Remove_Attachment");

            msg = StringUtility.substitute(msg, "__MACRO__", attachedFileName);
            if (JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                clearAttachment();
            }
        }
    }

    
    

    // proxies{ 

    /**
     * Add an event handler to the editor
     */

    public final void addChatListener(NotificationListener listener) {
        editor.addEventListener(listener);
    }

    /**
     * Remove an event handler or listener, and this panel, from the editor
     */

    public final void removeChatParticipant(NotificationListener listener) {
        // Also removes this panel, so after this call the toolbar no longer follows editor
        // changes.
        editor.removeEventListener(listener);
        editor.removeEventListener(this);
    }

    /**
     * Fire an event.
     * <p>
     * The source object is the object that originated the event.
     * @param source  the object that posted the event.
     * @param eventType the type of event (one of the ComposeEvent constants)
     * @param msg string data for the event
     * <p>
     * @see ComposeEvent
     */

    public final void postMessage(Object source, int eventType, String msg) {
        editor.fireEvent(source, eventType, msg);
    }

    public final boolean requestDefaultFocus() {
        return editor.requestDefaultFocus();
    }

    // proxies}

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(PopupMenuEvent)
     */
    public final void popupMenuCanceled(PopupMenuEvent e) {
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(PopupMenuEvent)
     */
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Emptying the menu on hide pairs with showSmileyMenu, which re-adds the items on each
        // show.
        popupMenu.removeAll();
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(PopupMenuEvent)
     */
    public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }



    
    // view decomposition{ 

    static final Hashtable actionsOf(ChatInputPanel view) {
        // These static accessors let helpers such as EditorActionListener reach private state;
        // each returns the live object, not a copy.
        return view.actionsByName;
        
    }

    static final MessageEditor editorOf(ChatInputPanel view) {
        return view.editor;
    }

    static final void applyFontOf(ChatInputPanel view) {
        view.applyFont();
    }

    
    static final MenuEntry[] smileyItemsOf(ChatInputPanel view) {
        return view.smileyItems;
    }

    // view decomposition} 
}
