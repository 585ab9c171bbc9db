/*
 * Lets the user pick a conference room (dialogType 2) or news channel (dialogType 0) and edit its
 * access control list. Only destinations the first logged-in user may manage are listed, unless
 * the user can administer everything. Selecting a destination fetches its ACL from the server.
 * That ACL fills three vectors kept in the same order: principals, their UIDs, and one access
 * combo per member. Changing any combo edits the in-memory acl and marks the button bar modified.
 * Apply or OK writes the default level and the show-user-list property, then queues the acl.
 * Static open flags allow one visible dialog per type.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog is its own listener. actionPerformed handles every button, valueChanged handles the
 * destination list, and itemStateChanged handles the default-access combo, the show-user-list box
 * and each member access box. Each handler dispatches on the event source or the action command.
 */
public class DestinationAdmin extends BaseDialog implements ActionListener, ItemListener, ListSelectionListener
{

    // Localization stuff
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

    /**
     * Taken from the owner at construction; setVisible(true) moves the dialog back to this point
     * each time it is shown.
     */
    private Point savedLocation;
    
    /**
     * members of the selected destination
     * just like acl - if it exists, it should have the same order as the acl entries
     */
    private Vector<iIMPrincipal> principals = new Vector<iIMPrincipal>(10);
    /**
     * a vector of principal uids
     * one to one mapping with principals and the accessBoxes 
     */
    private Vector<String> principalUids = new Vector<String>(10);

    /**
     * rooms or topics
     */
    private Vector<Destination> destinations = new Vector<Destination>(10);
    /**
     * the access box in the members table correspond one to one with the principals vector
     */
    private Vector<JComboBox> accessBoxes = new Vector<JComboBox> (10);
    /**
     * Views the destinations vector directly, so refresh() must be called after that vector is
     * emptied or filled for the list to follow it.
     */
    private SearchResultListModel destinationModel;
    private ContactCellRenderer destinationRenderer;

    private PrincipalTableModel memberTableModel;

    /**
     * Holds the server copy of the selected destination's ACL, or the copy made by rebuildAcl. It
     * is null after a failed fetch. Edits only reach the server when saveAccessControl queues this
     * object.
     */
    private DestinationAccessControlList acl = null;
    /**
     * Only element 0 is read, by fillDestinationList; an empty array makes that method throw
     * ArrayIndexOutOfBoundsException.
     */
    private String userIds[]; /* the logged-in user ids; the first one is used for the ACL checks */
    /* dialogType = 2 (Conference) 
       dialogType = 0 (News) */
    private int dialogType = -1;
    /**
     * The list index that was selected before the current change. checkUnsavedChanges saves this
     * row's ACL, or restores the selection to it on Cancel; -1 means no row.
     */
    private int previousRow = -1;
    
    /**
     * Item order must match the ACCESS_* constants, because every access combo is read and set by
     * index. For example, index 1 is the WRITE label.
     */
    private final String[] accessLabels =
    {
            bundle.getString("MANAGE"),  bundle.getString("WRITE"),  bundle.getString("READ"),  bundle.getString("NONE")
    };

    /**
     * Combo indexes, not ACL codes. saveAccessControl maps them to the codes 14, 6, 2 and 1;
     * accessToComboIndex and setAccessBox map codes back.
     */
    private static final int ACCESS_MANAGE = 0;
    private static final int ACCESS_WRITE = 1;
    private static final int ACCESS_READ = 2;
    private static final int ACCESS_NONE = 3;
    
    /**
     * Kept in a field so that removeListeners can detach the same instance that initComponents
     * attached.
     */
    private WindowCloseAdapter windowListener = new WindowCloseAdapter(this);

    public static final String CONFIRM_DELETE_SELF = bundle.getString("Are_you_sure_you_want_to_delete_yourself");
    public static final String CONFIRM_DELETE_GROUP = bundle.getString("deleteGroup");

    // make sure only one channel admin and one room admin dialog is open
    public static boolean channelOpen = false;
    /**
     * Shared by all instances. The constructor stops early when the flag for its type is already
     * set; setVisible(true) sets it and closeDialog clears it. Any dialogType other than 0 uses
     * roomOpen.
     */
    public static boolean roomOpen = false;

    private JFrame owner;

    private JPanel emptyPanel = new JPanel();
    private JLabel placeholderLabel = new JLabel();
    private JPanel centerPanel = new JPanel();
    private JPanel createPanel = new JPanel();
    private JPanel accessListPanel = new JPanel();
    private JLabel accessListLabel;
    private JScrollPane accessListScroll = new JScrollPane();
    private JList destinationList = new JList();

    private JPanel membersPanel = new JPanel();
    private JLabel membersLabel;
    private JScrollPane membersScroll = new JScrollPane();

    private JPanel accessControlPanel = new JPanel();
    private JPanel defaultAccessPanel = new JPanel();
    private JPanel showUserListPanel = new JPanel();
    private JLabel defaultAccessLabel;
    private JLabel createLabel;
    private JComboBox defaultAccessCombo = new JComboBox();

    private JPanel southPanel = new JPanel();

    private JButton deleteButton = new JButton();
    private JButton createButton = new JButton();
    private JButton addUserButton = new JButton();
    private JButton removeUserButton = new JButton();
    private ButtonBar applyBar;
    
    /**
     * Mirrors the destination's "showuserlist" property; it is hidden for news channels but still
     * saved for them.
     */
    private JCheckBox showUserListBox;

    /** Creates new form DestinationAdmin */
    public DestinationAdmin(JFrame owner, String[] userIds, int dialogType)
    {
    	// The owner's location is read here, so owner must not be null.
    	this.owner = owner;
        this.userIds = userIds;
        this.savedLocation = owner.getLocation();
        this.dialogType = dialogType;

        WindowRegistry.register(this);

        // When the matching open flag is already set, construction ends here: none of the panels,
        // the lists or the listeners below exist for this instance.
        if (dialogType==0)
        {
            if (channelOpen) return;
        }
        else
        {
            if (roomOpen) return;
        }
	// Makes the default-access popup a heavyweight window, as is also done for each member access
	// combo.
	defaultAccessCombo.setLightWeightPopupEnabled(false);
	// Must run before initComponents, which passes memberTable to a label and a scroll pane;
	// swapping the two calls would hand them null.
	initMemberTable();	
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        initComponents();
        updateTitle();
        iIM.clearNewsList();
        // Order matters. The list is filled first. Selecting row 0 fires valueChanged, because the
        // selection listener was attached in initComponents, and that loads the first ACL. The
        // modified flag is cleared last, so the initial load does not count as an edit.
        initDestinationList();
        selectRow(0);
        fillMemberList();
        applyBar.setModified(false);
    }

    public DestinationAdmin(JFrame owner, String[] userIds, int dialogType, Room r)
    {
        // Runs after the main constructor has selected row 0. Selecting the given room fires
        // valueChanged, which loads that room's ACL instead; true scrolls it into view.
        this(owner, userIds, dialogType);
        destinationList.setSelectedValue(r, true);
    }

    private final JSeparator createSeparator()
    {
        // The preferred width of 0 leaves the width to the HORIZONTAL fill of the constraints it
        // is added with.
        JSeparator sep = new JSeparator();
        sep.setPreferredSize(new Dimension(0, 2));
        sep.setMinimumSize(new Dimension(0, 2));
        return sep;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private final void initComponents()
    {
        int rel = GridBagConstraints.RELATIVE;
        int rem = GridBagConstraints.REMAINDER;
        int fill_HV = GridBagConstraints.HORIZONTAL; //fill horizontally
        int fill_HV2 = GridBagConstraints.BOTH; //fill both ways
        int fill_N = 0;

        GridBagConstraints gridBagConstraints;

        // The action commands "ok", "cancel", "apply" and "help" that actionPerformed compares
        // against come from this bar.
        applyBar = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL | ButtonBar.APPLY | ButtonBar.HELP);
        applyBar.setButtonSpacing(5);
        setSize(new Dimension(435, 455));
        setIconImage(IconLoader.getFrameIcon(this).getImage());
        createPanel.setLayout(new GridBagLayout());
        accessListPanel.setLayout(new BorderLayout());
        centerPanel.setLayout(new GridBagLayout());

        accessListLabel = CheckBoxFactory.createLabel(bundle, "DestinationAdmin_access_list", "DestinationAdmin_access_list_M", destinationList);

        accessListPanel.add(accessListLabel, BorderLayout.NORTH);
        accessListScroll.setViewportView(destinationList);

        accessListPanel.add(accessListScroll, BorderLayout.CENTER);

        {
            String createKey = "DestinationAdmin_createRoom";
            String createKey2 = "DestinationAdmin_createRoom_M";
            String labelKey = "DestinationAdmin_lblCreateRoom";
            String labelKey2 = "DestinationAdmin_lblCreateRoom_M";
            // Type 0 switches to the channel keys; every other type keeps the room keys.
            if (dialogType==0)
            {
                createKey = "DestinationAdmin_createChannel";
                createKey2 = "DestinationAdmin_createChannel_M";
                labelKey = "DestinationAdmin_lblCreateChannel";
                labelKey2 = "DestinationAdmin_lblCreateChannel_M";
            }

            // If the label's mnemonic equals the button's, the label gets none, so one key does
            // not point at two components.
            if (CheckBoxFactory.sameMnemonic(bundle, labelKey2, createKey2))
                labelKey2 = null;
            CheckBoxFactory.configureButton(
                    createButton,
                    bundle,
                    createKey,
                    createKey2,
                    (String)null,
                    (String)null);

            // Room dialogs need the room add/delete right and channel dialogs the topic right;
            // canAdminister enables the button for either type.
            boolean enable = false;
            if (dialogType==2 && AccessControlUtil.canAddDeleteRooms())
                enable = true;
            if (dialogType==0 && AccessControlUtil.canAddDeleteTopics())
                enable = true;
            if (AccessControlUtil.canAdminister())
                enable = true;

            createButton.setEnabled(enable);
            createLabel = CheckBoxFactory.createLabel(bundle, labelKey, labelKey2, createButton);
	    // gridx and gridy of -1 (RELATIVE) put the label and the button side by side in one row.
	    gridBagConstraints = new GridBagConstraints(-1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 6, 2, 2), 0, 0);
	    createPanel.add(createLabel, gridBagConstraints);

            gridBagConstraints =
                new GridBagConstraints(-1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 6, 2, 2), 0, 0);
            createPanel.add(createButton, gridBagConstraints);
        }

        // gridx 0 with gridwidth 0 (REMAINDER) starts a new row that spans the full width.
        gridBagConstraints = new GridBagConstraints(0, -1, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 15, 5), 0, 0);
        createPanel.add(createSeparator(), gridBagConstraints);

        // weighty 1.0 lets the destination list take the extra height of createPanel.
        gridBagConstraints = new GridBagConstraints(0, -1, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0);
        createPanel.add(accessListPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints(-1, -1, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0);
        centerPanel.add(createPanel, gridBagConstraints);

        {
            String deleteKey = "DestinationAdmin_deleteRoom";
            String deleteKey2 = "DestinationAdmin_deleteRoom_M";
            if (dialogType==0)
            {
                deleteKey = "DestinationAdmin_deleteChannel";
                deleteKey2 = "DestinationAdmin_deleteChannel_M";
            }

            // Starts disabled; valueChanged enables it once a row is selected and the user has the
            // add/delete right for the type.
            deleteButton.setEnabled(false);
            CheckBoxFactory.configureButton(
                    deleteButton,
                    bundle,
                    deleteKey,
                    deleteKey2,
                    (String)null,
                    (String)null);
            gridBagConstraints =
                new GridBagConstraints(-1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 6, 2, 2), 0, 0);
            centerPanel.add(deleteButton, gridBagConstraints);
        }

        gridBagConstraints = new GridBagConstraints(0, -1, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 15, 5), 0, 0);
        centerPanel.add(createSeparator(), gridBagConstraints);

        membersPanel.setLayout(new BorderLayout());

        membersLabel = CheckBoxFactory.createLabel(bundle, "DestinationAdmin_members", "DestinationAdmin_members_M", memberTable);

        membersPanel.add(membersLabel, BorderLayout.NORTH);

        membersScroll.setViewportView(memberTable);

        membersPanel.add(membersScroll, BorderLayout.CENTER);

        // Extra height in centerPanel is shared between the create panel (weighty 1.0) and the
        // members panel (0.75).
        gridBagConstraints = new GridBagConstraints(0, -1, 0, 1, 1.0, 0.75, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0);
        centerPanel.add(membersPanel, gridBagConstraints);

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        accessControlPanel.setLayout(new GridBagLayout());
        defaultAccessPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

        defaultAccessLabel = CheckBoxFactory.createLabel(bundle, "DestinationAdmin_default_access", "DestinationAdmin_default_access_M", defaultAccessCombo);
        defaultAccessPanel.add(defaultAccessLabel);

        // Added in accessLabels order, so the selected index equals the matching ACCESS_*
        // constant.
        for (int i=0; i<accessLabels.length; i++)
        {
            defaultAccessCombo.addItem(accessLabels[i]);
        }

        defaultAccessPanel.add(defaultAccessCombo);

        CheckBoxFactory.configureButton(
                addUserButton,
                bundle,
                "DestinationAdmin_add",
                "DestinationAdmin_add_M",
                (String)null,
                (String)null);
        defaultAccessPanel.add(addUserButton);

        CheckBoxFactory.configureButton(
                removeUserButton,
                bundle,
                "DestinationAdmin_remove",
                "DestinationAdmin_remove_M",
                (String)null,
                (String)null);
        defaultAccessPanel.add(removeUserButton);

        // gridy 0 and 1 stack the default-access row above the show-user-list row.
        accessControlPanel.add(defaultAccessPanel, new GridBagConstraints(-1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        showUserListPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

        showUserListBox = CheckBoxFactory.createCheckBox(bundle, (String)null, "DestinationAdmin_chkuserlist", "DestinationAdmin_chkuserlist_M", null);
        showUserListPanel.add(showUserListBox);

        accessControlPanel.add(showUserListPanel, new GridBagConstraints(-1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        southPanel.setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints(-1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0);
        southPanel.add(accessControlPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints(-1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        southPanel.add(applyBar, gridBagConstraints);

        getContentPane().add(southPanel, BorderLayout.SOUTH);

	applyBar.setLeadingGap(4);
	applyBar.setTrailingGap(4);

        // Only hidden for channels; saveAccessControl still writes the box state into the
        // destination property.
        if (dialogType == 0)
        {
            showUserListBox.setVisible(false);
        }

        // Listeners are attached after the combo was filled. Adding its first item selects it, and
        // that event would otherwise reach itemStateChanged and mark the dialog modified.
        destinationList.addListSelectionListener(this);
        deleteButton.addActionListener(this);
        createButton.addActionListener(this);
        addUserButton.addActionListener(this);
        removeUserButton.addActionListener(this);
        this.addWindowListener(windowListener);
        defaultAccessCombo.addItemListener(this);
        showUserListBox.addItemListener(this);
    }


    private final void updateTitle()
    {
        // Only types 2 and 0 set a title; other values keep the label text given by createLabel
        // and no title.
        if (dialogType==2)
        {
            accessListLabel.setText(bundle.getString("DestinationAdmin_select_a_conference_room"));
            setTitle(bundle.getString("DestinationAdmin_title"));
        }
        else if (dialogType==0)
        {
            accessListLabel.setText(bundle.getString("DestinationAdmin_select_a_news_channel"));
            setTitle(bundle.getString("DestinationAdmin_title_1"));
        }
    }

     private final void initDestinationList()
    {
        // The model is built over the same destinations vector that the rest of the dialog indexes
        // with elementAt.
        destinationModel = new SearchResultListModel(destinationList, destinations, true);
        destinationRenderer = new ContactCellRenderer(destinationModel);
        destinationList.setCellRenderer(destinationRenderer);
        destinationList.setModel(destinationModel);
        fillDestinationList();
    }

    private MemberTable memberTable;
    /**
     * Runs once per dialog, from the constructor. The renderer and editor are registered for
     * JComponent, so cells holding the JComboBox access boxes are drawn and edited as live
     * components. The JComponent class is loaded once and cached in componentClass.
     */
    private final void initMemberTable() //initialize only once
    { 
	memberTable = new MemberTable();
        memberTableModel = new PrincipalTableModel(this,null);
        memberTable.setModel(memberTableModel);
        memberTable.setDefaultRenderer((componentClass==null)?(componentClass=classForName("javax.swing.JComponent")):componentClass, new StatusCellRenderer());
        memberTable.setDefaultEditor((componentClass==null)?(componentClass=classForName("javax.swing.JComponent")):componentClass, new StatusCellEditor());
        membersScroll.setViewportView(memberTable);
        memberTable.setSelectionBackground(Color.gray);
        memberTable.setSelectionForeground(Color.red);
        memberTable.setCellSelectionEnabled(true);
        memberTable.getTableHeader().setReorderingAllowed(false);
        memberTable.setRowHeight(20);

	// Columns 0 to 2 hold type, user or group, and access, with widths 74, 249 and 150.
	TableColumns.configureColumn(memberTable, 0, false, 74, bundle.getString("Type"));
	TableColumns.configureColumn(memberTable, 1, false, 249, bundle.getString("User_Group"));
	TableColumns.configureColumn(memberTable, 2, false, 150, bundle.getString("Access"));
    }

    // Converts access level to combo box index
    private final int accessToComboIndex(int access)
    {
        // Code 14 maps to index 0 (MANAGE), 6 to 1, and 2 to 2. Every other code, including 1,
        // maps to ACCESS_NONE; for example, 6 selects the WRITE label.
        switch (access)
        {
            case 14: // manage
                return ACCESS_MANAGE;
            case 6: // write
                return ACCESS_WRITE;
            case 2: // read
                return ACCESS_READ;
            default:
                return ACCESS_NONE;
        }
    }

    private final void refresh()
    {
        // Stops when the user cancels the unsaved-changes prompt. Otherwise it selects row 0
        // before the list is cleared and refilled, then clears both selections.
        if (!checkUnsavedChanges()) return;

        selectRow(0);
        updateTitle();
        clearMembers();
        fillDestinationList();
        memberTable.getSelectionModel().clearSelection();
        destinationList.getSelectionModel().clearSelection();
    }

    /*
     * Allows user to save acl of currently selected destination before
     * selecting another one
     */
    private final boolean checkUnsavedChanges()
    {
        // The prompt appears only while the dialog is visible and modified. YES saves previousRow
        // when it is 0 or more. NO, and closing the prompt, fall through and discard the edits.
        // CANCEL restores the old row and returns false.
        if (applyBar.isModified() && isVisible())
        {
            int result = JOptionPane.showConfirmDialog(this, bundle.getString("Do_you_want_to_save_your_changes_first"));
            if (result == JOptionPane.YES_OPTION && previousRow >= 0)
                saveAccessControl(previousRow);
            else if (result == JOptionPane.CANCEL_OPTION)
            {
                // The listener is detached around the reselection so that restoring previousRow
                // does not re-enter valueChanged and prompt again.
                destinationList.removeListSelectionListener(this);
                destinationList.setSelectedIndex(previousRow);
                destinationList.addListSelectionListener(this);
                return false;
            }
        }
        // Remembers the current row as the one to save or restore on the next change.
        previousRow = destinationList.getSelectedIndex();
        return true;
    }

    /** Fill in appropriate data for all members of selected room or topic
     */
    private final void fillMemberList()
    {
        // first check if we need to do anything
        if (!checkUnsavedChanges())
            return;

        // Ends without loading when the list is empty or nothing is selected; the member table
        // then keeps whatever it showed before.
        if (destinations.size() == 0)
           return;

        int selectedRowIndex = destinationList.getSelectedIndex();

        if (selectedRowIndex == -1)
           return;

        Destination d = destinations.elementAt(selectedRowIndex);
        if (d == null)
            return;

        // The box is checked when the property is missing or holds anything other than "false" in
        // any letter case. For example, "FALSE" unchecks it and "yes" checks it.
        String showUserList = d.getProperty("showuserlist");

        // Detached while the box is set from the property, so loading a destination does not mark
        // the dialog modified.
        showUserListBox.removeItemListener(this);

        if (showUserList == null)
        {
            showUserListBox.setSelected(true);
        }
        else
            if (showUserList.equalsIgnoreCase("true"))
                showUserListBox.setSelected(true);
            else
                if (showUserList.equalsIgnoreCase("false"))
                    showUserListBox.setSelected(false);
                else
                    showUserListBox.setSelected(true);

        showUserListBox.addItemListener(this);

        try
        {
            // The ACL is fetched from the server each time a destination is selected; on failure
            // the ACL and the member table are cleared.
            this.acl = ImManager.connectionFactory.getDestinationACL(d);
            loadAccessControl();
        }
        catch (CollaborationException e)
        {
            ImManager.debugLog("fillMemberList:"+e);
            this.acl = null;
            clearMembers();
            return;
        }

        // Any open cell editor is stopped before the model refresh, so no combo editor stays bound
        // to a row that may have changed.
        CellEditor ce = memberTable.getCellEditor();
        if (ce != null)
           ce.stopCellEditing();

        memberTable.clearSelection();

        memberTableModel.refresh();
    }

    /**
     * Load the ACL for the currently selected destination and update the dialog
     * to match the loaded acl.
     */
    private final void loadAccessControl()
    {
        // first clear all the UI component
        clearMembers();

        // Return if we can't actually load any Destination ACL
        if (acl == null)
           return;

        // The same mapping as accessToComboIndex. The combo listener is detached meanwhile, so
        // showing the loaded default is not an edit.
        int destPriv = acl.getDefault();
        defaultAccessCombo.removeItemListener(this);
        switch (destPriv)
        {
            case 14: // manage
                defaultAccessCombo.setSelectedIndex(ACCESS_MANAGE);
                break;
            case 6: // write
                defaultAccessCombo.setSelectedIndex(ACCESS_WRITE);
                break;
            case 2: // read
                defaultAccessCombo.setSelectedIndex(ACCESS_READ);
                break;
            default:
                defaultAccessCombo.setSelectedIndex(ACCESS_NONE);
                break;
        }
        defaultAccessCombo.addItemListener(this);

        // Each entry appends its principal, its UID and a new combo at the same index in the three
        // vectors; that alignment is what itemStateChanged and removeUser rely on.
        Enumeration entries = acl.entries();
        if (entries == null)
           return;
        iIMPrincipal principal;
        while (entries.hasMoreElements())
        {
            principal = (iIMPrincipal)entries.nextElement();
            principals.addElement(principal);
            principalUids.addElement(principal.getUID());
            // add an access box for the member row
            JComboBox ca = new JComboBox(accessLabels);
            ca.setLightWeightPopupEnabled(false);
            accessBoxes.addElement(ca);
            // The level is set before the listener is attached, so the loaded value fires nothing
            // into itemStateChanged.
            ca.setSelectedIndex(accessToComboIndex(acl.getAccess(principal)));
            ca.addItemListener(this);
        }
    }

    private final boolean hasManagePrivilege()
    {
        // Returns false when the user lacks the room add/delete right. Otherwise it fetches each
        // selected room's ACL and requires manage (14) for the current user, unless canAdminister.
        // For example, with manage on one room but write (6) on another, and no admin right, the
        // result is false. A failed fetch returns false at once.
        if (!AccessControlUtil.canAddDeleteRooms())
        {
            return false;
        }

        boolean hasPrivilege = true;
        int[] rowIndices = destinationList.getSelectedIndices();
        for (int i=0; i<rowIndices.length;i++)
        {
            // Casts to Room, so this check only suits the room dialog.
            Room room = (Room)destinations.elementAt(rowIndices[i]);
            DestinationAccessControlList acl = null;
            try
            {
                acl = ImManager.connectionFactory.getDestinationACL(room);
            }
            catch (CollaborationException e)
            {
                System.out.println(e);
                return false;
            }
            int acs = acl.getAccess(ClientPolicy.getCurrentUser());

            if ((acs != 14) && (!AccessControlUtil.canAdminister()))
            {
                hasPrivilege = false;
            }
        }
        return hasPrivilege;
    }

    private final void deleteSelectedRooms()
    {
        int[] rowIndices;

        // Deleting stops with a message unless every selected room passes hasManagePrivilege.
        if (!hasManagePrivilege())
        {
            JOptionPane.showMessageDialog(this, bundle.getString("DestinationAdmin_insufficient_privileges"));
            return;
        }

        rowIndices = destinationList.getSelectedIndices();

        // The selected indices stay valid through the loop because destinations is only rebuilt by
        // fillDestinationList after it.
        if (dialogType==2 && rowIndices != null)
        {
                for (int i=0; i<rowIndices.length; i++)
                {
                    Room room = (Room)destinations.elementAt(rowIndices[i]);
                    ImManager.debugLog("DEBUG: DestinationAdmin: deleteRoom(): "+room.getUID());
                    try
                    {
                        // The current user is unsubscribed first; a failure is only printed and
                        // the room is deleted anyway.
                        RoomManager.unsubscribe(ClientPolicy.getCurrentUser(), room);
                    }
                    catch (CollaborationException e){
                        System.out.println("DestinationAdmin / deleteRoom():"+ e.getMessage());
                    }

                    RoomManager.deleteRoom(room);
                }

                destinationList.getSelectionModel().clearSelection();
                clearMembers();
                fillDestinationList();
            
            // refresh the room list panel
            RoomListPanel rlp = Communicator.getRoomPanel();
            if (rlp != null)
                rlp.refreshRoomList();
        }
    }
    
    protected final void addNewDestination(int dialogType)
    {
        ImManager.debugLog("DEBUG: started addNewDestination");

        /* first check if we need to do anything */
        if (dialogType == 0)
        {
            if (!AccessControlUtil.canAddDeleteTopics())
            {
                JOptionPane.showMessageDialog(this,iIM.noPrivilegeMessage);
                return;
            }
        }
        else if (dialogType == 2)
        {
            if (!AccessControlUtil.canAddDeleteRooms())
            {
                JOptionPane.showMessageDialog(this,iIM.noPrivilegeMessage);
                return;
            }
        }

        ImManager.debugLog("DEBUG: about to do new AddDestination(this, dialogType);");
        AddDestinationDialog dlgAdd = new AddDestinationDialog(this, dialogType);
        ImManager.debugLog("DEBUG: did  AddDestination(this, dialogType);");
        // Ends when the add dialog was not confirmed or the name is an empty string.
        if (! dlgAdd.isConfirmed())
           return;

        String topicName = dlgAdd.getDestinationName();
        if (topicName.equals(""))
           return;

        if (dialogType == 0)
        {
            // The name is re-read from the dialog and passed through sanitizeFileName. Only a true
            // result clears the news list and goes on to reload; false returns without refreshing
            // the list.
            if (iIM.hasNewsItem(ImManager.sanitizeFileName(dlgAdd.getDestinationName()),dlgAdd.getAccess(), dlgAdd.getAccessLevel()))
            {
                iIM.clearNewsList();
            }
            else
                return;
        }
        else if (dialogType == 2)
        {
            // For rooms, the server rooms and the main room panel are refreshed before this dialog
            // reloads its own list.
            iIM.isBuddyPresent(ImManager.sanitizeFileName(dlgAdd.getDestinationName()), dlgAdd.getAccess(), dlgAdd.getAccessLevel(), dlgAdd.isAccessChecked());
            RoomManager.refreshFromServer();
            RoomListPanel rlp = Communicator.getRoomPanel();
            if (rlp != null)
                rlp.refreshRoomList();
        }
        destinationList.getSelectionModel().clearSelection();
        clearMembers();
        fillDestinationList();
    }

    private final void deleteSelectedTopics()
    {
        // need add some permission check here
        int[] rowIndices = destinationList.getSelectedIndices();
        // Calls iIM.refreshTopic for each selected topic. Unlike deleteSelectedRooms, it makes no
        // rights check of its own; the button is only enabled by valueChanged's check.
        if (dialogType == 0 && rowIndices != null) {
            for (int i=0; i<rowIndices.length; i++) {
                Topic topic = (Topic)destinations.elementAt(rowIndices[i]);
                ImManager.debugLog("DEBUG: DestinationAdmin: deleteTopic(): "+topic.getUID());
                iIM.refreshTopic(topic);
            }
        }
        // The selection is cleared and the list reloaded even when dialogType is not 0.
        destinationList.getSelectionModel().clearSelection();
        clearMembers();
        fillDestinationList();
        iIM.clearNewsList();
    }

    /**
     * Save access control of the selected destination only
     */
    private final void saveAccessControl(int selectedRowIndex)
    {        
         ImManager.debugLog("DEBUG: DestinationAdmin.saveAccessControl()");

         // The modified flag is cleared before the null check, so with no acl the edits are
         // dropped and nothing is queued.
         applyBar.setModified(false);
         Destination d = destinations.elementAt(selectedRowIndex);
         if (acl == null)
            return;
         int selectedComboIndex = defaultAccessCombo.getSelectedIndex();

         // Maps the combo index to an ACL code: 0 to 14, 1 to 6, 2 to 2, and 3 or anything else to
         // 1. For example, picking WRITE stores a default of 6.
         switch (selectedComboIndex)
         {
             case ACCESS_MANAGE:
                 acl.setDefault(14);
                 break;
             case ACCESS_WRITE:
                 acl.setDefault(6);
                 break;
             case ACCESS_READ:
                 acl.setDefault(2);
                 break;
             case ACCESS_NONE:
             default:
                 acl.setDefault(1);
                 break;
         }
         // save show user list property

         d.setProperty("showuserlist",StringUtility.getBooleanString(showUserListBox.isSelected()));
         
         // Update Conferencing panel

         if (dialogType == 2)
         {
             Room room = (Room)destinations.elementAt(selectedRowIndex);
             // If a chat window for this room exists, its user list visibility changes at once
             // instead of waiting for the server.
             RoomView session2 = iIM.getChatSession(room.getUID());
             if (session2 != null)
                 session2.setUserListShown(showUserListBox.isSelected(),room);
         }
         // Save ACL
         AccessControlUtil.queueDestinationACL(acl, d);


    }

    private final void fillDestinationList()
    {
        // Runs a single batch check for manage (14) covering every fetched destination, and keeps
        // those allowed, or all of them for an administrator. For example, dests [A, B, C] with
        // allowed [true, false, true] and no admin right keep A and C, then sort them.
        ImManager.debugLog("   DEBUG ADMIN: fillDestinationList");
        // Emptied and refreshed first, so the list shows nothing if the fetch or the ACL check
        // below fails.
        destinations.removeAllElements();
        destinationModel.refresh();
        Destination[] dests = null;

        if (dialogType==0)
        {
            dests = MessageStore.fetchTopics(userIds[0]);

        }
        else if (dialogType==2)
        {
            // Any dialogType other than 0 or 2 leaves dests null, and the list then stays empty.
            dests = RoomManager.getManagedRooms("*");
        }
        boolean[] allowed = null;
        try
        {
            allowed = ImManager.connectionFactory.checkDestinationACL(
                       userIds[0], dests, 14);
        }
        catch (CollaborationException e)
        {
            System.err.println("DestinationAdmin.fillDestinationList(): Exception caught while checking ACL: " +e);
            // A failed ACL check returns with the list still empty.
            return;
        }

        // system administrators see every destination
        boolean isSysAdmin = AccessControlUtil.canAdminister();
        if (allowed != null && dests != null)
        {
            for (int i=0; i< dests.length; i++)
            {
                Destination d = dests[i];
                 if (allowed[i] || isSysAdmin)
                 {
                     destinations.addElement(d);
                     if (dialogType == 2)
                     {
                         Room r = (Room)dests[i];
                         ImManager.debugLog("DestinationAdmin/fillDestinationList() Room : "+ (r.getUID()) + " SHOW_USER_LIST:  "+((Destination)r).getProperty("showuserlist"));
                     }
                     else if (dialogType == 0)
                     {
                         Topic t = (Topic)dests[i];
                         ImManager.debugLog("DestinationAdmin/fillDestinationList() Topic : "+ (t.getUID()) + " SHOW_USER_LIST:  "+((Destination)t).getProperty("showuserlist"));
                    }
                }
            }

            // Sorted before the refresh, so the list index and the vector index stay the same for
            // every elementAt(selectedIndex) call.
            StringUtility.sort(destinations);
            destinationModel.refresh();
            ImManager.debugLog("   DEBUG ADMIN: finished fillDestinationList() ");
        }


    }

    public final void selectRow(int row)
    {
        // An empty list sets previousRow to -1. Otherwise the list is sorted and the row selected,
        // which fires valueChanged; previousRow then ends at 0 whatever row was passed.
        if (destinations.size() == 0)
           previousRow = -1;
        else
        {
           StringUtility.sort(destinations);
           destinationList.setSelectedIndex(row);
           previousRow = 0;
        }
    }

    private final void clearAccessBoxes()
    {
        // Each listener is detached before the box is dropped, so discarded boxes no longer reach
        // itemStateChanged.
        for (int i=0, n=accessBoxes.size(); i<n; i++)
        {
	    accessBoxes.elementAt(i).removeItemListener(this);
        }	
        accessBoxes.removeAllElements();
    }
    private final void clearMembers()
    {
        // All three parallel vectors are emptied together to keep them aligned; the acl itself is
        // left as it is.
        principals.removeAllElements();
        principalUids.removeAllElements();
	clearAccessBoxes();
        memberTable.clearSelection();
        memberTableModel.refresh();
    }

    private final int comboTextToAccess(String text)
    {
        // Compared against the translated bundle texts. MANAGE and FULL give 14; WRITE, JOIN and
        // VIEW give 6; READ gives 2; any other text gives 1. For example, the NONE label yields 1.
        if ( text.equals(bundle.getString("MANAGE")) ||
	     text.equals(bundle.getString("FULL")))
        {
            return 14;
        }
        else if (text.equals(bundle.getString("WRITE")) ||
		 text.equals(bundle.getString("JOIN")) ||
		 text.equals(bundle.getString("VIEW")))
        {
            return 6;
        }
        else if (text.equals(bundle.getString("READ")))
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    private final void addMemberRows()
    {
       int rowsToAdd = principals.size() - accessBoxes.size();
       JComboBox ca;
       iIMPrincipal principal;
       // Only principals at or beyond the current box count get a new box, an acl entry of 1 and
       // the NONE label.
       for (int i=accessBoxes.size();i<principals.size(); i++)
       {
            ca = new JComboBox(accessLabels);
            principal = principals.elementAt(i);
            // When reached from addUser, acl is not null here because rebuildAcl has just replaced
            // it.
            acl.add(principal,1);
            ca.setSelectedIndex(ACCESS_NONE);
	    ca.addItemListener(this);
            accessBoxes.addElement(ca);
       }
       CellEditor ce = memberTable.getCellEditor();
       if (ce != null)
           ce.stopCellEditing();
       memberTable.clearSelection();

       memberTableModel.refresh();
    }

    private final void rebuildAcl()
    {
        // The old boxes are dropped and a snapshot is taken of the old acl's principals and UIDs.
        // Each current principal whose UID appears there keeps its old level; a new principal gets
        // manage (14). For example, old {alice: 6} and principals [alice, bob] give {alice: 6,
        // bob: 14}.
        clearAccessBoxes();
        // first get the current information saved into vectors
        Vector oldUidList = new Vector();
        Vector oldPrincipalList = new Vector(); 
        DestinationAccessControlList aclCopy = new DestinationAccessControlList();
        if (acl!=null)
        {
            Enumeration e = acl.entries();
            iIMPrincipal principal;
            while (e.hasMoreElements())
            {
                principal = (iIMPrincipal)e.nextElement();
                oldPrincipalList.addElement(principal);
                oldUidList.addElement(principal.getUID());
            }
        }
        JComboBox ca;
        iIMPrincipal principal;
        for (int i=0; i<principals.size(); i++)
        {
             ca = new JComboBox(accessLabels);
	     ca.setLightWeightPopupEnabled(false);
	     // The listener is attached before the selections below, so a box whose level differs from
	     // the initial manage entry reaches itemStateChanged.
	     ca.addItemListener(this);
             accessBoxes.addElement(ca);
	     ca.setSelectedIndex(ACCESS_MANAGE);
            // Matched by UID, not by object, and the access is read with the old principal object
            // taken from the snapshot.
            if (oldUidList.contains(principalUids.elementAt(i)))
            {
                principal = (iIMPrincipal)oldPrincipalList.elementAt(oldUidList.indexOf(principalUids.elementAt(i)));
                // make sure that these principal 
                // object exist - does map change?
                if (principal != null)
                {
                    int access = acl.getAccess(principal);
                    aclCopy.add(principal,access);
                    // set the appropriate access label
                    setAccessBox(ca, access);
                }
            }
            else
            {
                aclCopy.add(principals.elementAt(i),
                            14);
            }
        }
        // Principals no longer picked are not copied, so they leave the acl here.
        this.acl = aclCopy;
        // need to stop editing the current table cell otherwise
        // exception occurs when switching between rows in the jUserTable
        CellEditor ce = memberTable.getCellEditor();
        if (ce != null)
           ce.stopCellEditing();

        memberTable.clearSelection();
        memberTableModel.refresh();
    }

    /**
     * Like accessToComboIndex, except that an unknown code selects MANAGE rather than NONE; for
     * example, a code of 3 shows MANAGE.
     */
    private final void setAccessBox(JComboBox ca, int access)
    {
        switch (access)
        {
            case 1: // no privilege
                ca.setSelectedIndex(ACCESS_NONE);
                break;
            case 2: // read
                ca.setSelectedIndex(ACCESS_READ);
                break;
            case 6: // write
                ca.setSelectedIndex(ACCESS_WRITE);
                break;
            case 14: // manage
                ca.setSelectedIndex(ACCESS_MANAGE);
                break;
            default:
                ca.setSelectedIndex(ACCESS_MANAGE);
                break;

        }
    }
    /** Called when user clicks the add member button
     */
    private final void addUser()
    {
        ImManager.debugLog("   DEBUG ADMIN: addUser");
        // Does nothing when no destination exists.
        if (destinations.size() <= 0)
           return; // just return if there is no destination to be selected

        // The current members are passed to the picker as its starting selection.
        iIMPrincipal[] tempUserValues = new iIMPrincipal[principals.size()];
        Vector oldPrincipals = new Vector(principals);
        principals.copyInto(tempUserValues);

        ContactPickerDialog addMemberList = new ContactPickerDialog(this, tempUserValues, true, false);
	addMemberList.setModal(true);
        addMemberList.setVisible(true);
        // The picker's selection replaces principals, and the UIDs are recomputed, whichever
        // button closed it. Only a result of 1 marks the dialog modified.
        principals = ImManager.toVector(addMemberList.getSelectedPrincipals());
        principalUids = UserCache.getUidVector(principals);

        if (addMemberList.getResult() == 1) /* user clicks the ok button*/
	    applyBar.setModified(true);
	
        //first rebuild acl taking the current acl and removing all
        //and add all principals and their current privilege
        rebuildAcl();
        //now add new rows to the access control table
        addMemberRows();
    }

    /**
     * Display a confirmation message in cases when you are trying to remove yourself
     * from the list ... or a group that you are a member of ...
     */
    private final boolean confirmRemove(iIMPrincipal principal)
    {
        int result;
        boolean doIt = false;
        // A user counts as the current user when the display names match; a group needs confirming
        // only when the current user is a member of it. For those two cases, only OK_OPTION
        // confirms; every other principal is removed without asking.
        if (principal instanceof iIMUser)
        {
            if (((iIMPrincipal)ImManager.config.me).getDisplayName().equals(principal.getDisplayName()))
            {
                result = JOptionPane.showConfirmDialog(this,CONFIRM_DELETE_SELF);
                if (result==JOptionPane.OK_OPTION)
                {
                    doIt = true;
                }
            }
            else // I am not deleting myself, proceed
            {
                doIt = true;
            }
        }
        else
        {
            boolean isAMember = ServerGroupManager.isMemberOf(ImManager.config.me, (iIMGroup)principal);
            if (isAMember)
            {
                result = JOptionPane.showConfirmDialog(this,CONFIRM_DELETE_GROUP);
                if (result==JOptionPane.OK_OPTION)
                {   //yes
                    doIt = true;
                }
            }
            else // not a member, proceed
            {
                    doIt = true;
            }
        }
        return doIt;
    }

    /** Called when user clicks the remove member button
     */
    private final void removeUser()
    {
        ImManager.debugLog("   DEBUG ADMIN: removeUser");
        if (destinations.size() <= 0)
           return; // just return if there is no destination to be selected

        // The selected table row indexes all three vectors. A negative row, or a row equal to the
        // member count, removes nothing.
        int selectedMemberIndex = memberTable.getSelectedRow();
        if (selectedMemberIndex < 0 || selectedMemberIndex == principals.size())
           return;

        iIMPrincipal principal = principals.elementAt(selectedMemberIndex);
        boolean doIt = confirmRemove(principal);
        if (doIt)
        {
            acl.remove(principal);
            // principals is matched by object, principalUids by the first equal UID, and
            // accessBoxes by row index.
            principals.removeElement(principal);
            principalUids.removeElement(principal.getUID());
            accessBoxes.removeElementAt(selectedMemberIndex);
        }
        // The table is refreshed and the dialog marked modified even when the removal was
        // declined.
        memberTableModel.refresh();
        applyBar.setModified(true);
    }

    private final void showHelp()
    {
        // Both branches open the same help topic.
        if (dialogType==0)
        {
            HelpLauncher.showHelp("room_topicadmin");
        }
        else
        {
            HelpLauncher.showHelp("room_topicadmin");
        }
    }

    /** Overriden to update open status
     */
    public final void setVisible(boolean b)
    {
        // Only showing the dialog sets the open flag; hiding it leaves the flag to closeDialog.
        if (b)
        {
           if (dialogType==0)
              channelOpen = true;
           else
              roomOpen = true;
	    setLocation(savedLocation);
        }
        super.setVisible(b);
    }

    /** Closes the dialog and updates open status
     */
    public final void closeDialog(boolean isCancel)
    {
        // Only a cancel with unsaved edits prompts. YES saves the selected row, NO discards, and
        // CANCEL keeps the dialog open. OK reaches here after saving, which cleared the modified
        // flag, so it does not prompt.
        if (isCancel && applyBar.isModified())
        {
            int result = JOptionPane.showConfirmDialog(this, bundle.getString("Do_Yo_Want_To_Save_Your_Changes_Before"));
            if (result == JOptionPane.YES_OPTION && destinationList.getSelectedIndex() >= 0)
               saveAccessControl(destinationList.getSelectedIndex());
            else if (result == JOptionPane.CANCEL_OPTION)
               return;
        }
        if (dialogType==0)
           channelOpen = false;
        else
           roomOpen = false;
        // The open flag is cleared, the models are released, and the listeners and registry entry
        // are removed before the window is disposed.
        destinationModel = null;

	memberTableModel = null;
	clearAccessBoxes();
	removeListeners();
	WindowRegistry.unregister(this);
	
        setVisible(false);
        dispose();
	iIM.runGarbageCollection();
    }
    
    private final void removeListeners() {
	// The access boxes are not listed here; clearAccessBoxes, called just before, detaches them.
	destinationList.removeListSelectionListener(this);
	deleteButton.removeActionListener(this);
	createButton.removeActionListener(this);
	addUserButton.removeActionListener(this);
	removeUserButton.removeActionListener(this);
	this.removeWindowListener(windowListener);
        defaultAccessCombo.removeItemListener(this);
    }

    public final void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        String com = e.getActionCommand();

        // Cancel is tested first. Delete dispatches on the type. OK saves the selected row and
        // then closes through the cancel path, which no longer prompts because the save cleared
        // the modified flag.
        if (com == "cancel")
        {
            closeDialog(true);
        }
        else if (source == deleteButton)
        {
                if (dialogType == 2)
                {
                    deleteSelectedRooms();
                }
                else if (dialogType == 0)
                {
                    deleteSelectedTopics();
                }
        }
        else if (source == createButton) 
        {
            ImManager.debugLog("DEBUG: calling addNewDestination");
            addNewDestination(dialogType);
        }
        else if (source == addUserButton)
        {
            addUser();
        }
        else if (source == removeUserButton)
        {
            removeUser();
        }
        else if (com == "apply")
        {
            // Apply saves only when a row is selected and keeps the dialog open.
            int selectedIndex = destinationList.getSelectedIndex();
            if (selectedIndex >= 0) // save only if there is a selection
	       saveAccessControl(selectedIndex);
        }
        else if (com == "ok")
        {
            int selectedIndex = destinationList.getSelectedIndex();
            if (selectedIndex >= 0) // save only if there is a selection
	       saveAccessControl(selectedIndex);
            closeDialog(true);
        }
        else if (com == "help")
        {
            showHelp();
        }
    }

    final boolean checkAccessOnSelection(int accessCode)
    {
        Destination destination;
        boolean access[];
        boolean returnedValue = true;

        // For each selected destination of the dialog's type, checks the given access code with a
        // single-element array against its location. Any false makes the result false. A failed
        // check is only printed, so that row counts as allowed, and an empty selection returns
        // true.
        int[] rowIndices = destinationList.getSelectedIndices();
        if (dialogType == 0 && rowIndices != null)
            for (int i=0; i<rowIndices.length; i++)
            {
                destination = (Topic)destinations.elementAt(rowIndices[i]);

                try
                {
                    Destination destinationArray[] = new Destination[1];
                    destinationArray[0] = destination;
                    access = ImManager.connectionFactory.checkDestinationACL(destination.getLocation(), destinationArray, accessCode);
                    if (access[0] == false)
                        returnedValue = false;
                }
                catch(CollaborationException e)
                {
                    System.out.println(e);
                }
            }

        if (dialogType == 2 && rowIndices != null)
        {
                for (int i=0; i<rowIndices.length; i++)
                {
                    destination = (Room)destinations.elementAt(rowIndices[i]);

                    try
                    {
                        Destination destinationArray[] = new Destination[1];
                        destinationArray[0] = destination;
                        access = 
			    ImManager.connectionFactory.
				checkDestinationACL(destination.getLocation(), destinationArray, accessCode);
                        if (access[0] == false)
                            returnedValue = false;
                    }
                    catch(CollaborationException e)
                    {
                        System.out.println(e);
                    }
                }
        }
        return returnedValue;
    }

    /** implementation for ListSelectionListener
     */
    public final void valueChanged(ListSelectionEvent e)
    {
        // Events while the selection is still adjusting are ignored.
        if (e.getSource()==destinationList && !e.getValueIsAdjusting())
        {
           if (!checkUnsavedChanges())
               return;
		   // Cleared after the prompt, so the fillMemberList calls below find nothing modified and
		   // do not prompt again.
		   applyBar.setModified(false);
           fillMemberList();
           
           boolean destroyEnable = false;
           
       	// Delete is enabled only with a selected row and the add/delete right for the type.
       	if (destinationList.getSelectedIndex() == -1)
       		destroyEnable = false;
               else if (dialogType == 2)
       	    	destroyEnable = AccessControlUtil.canAddDeleteRooms();
               else if (dialogType == 0)
       	    	destroyEnable = AccessControlUtil.canAddDeleteTopics();
       		
       	deleteButton.setEnabled(destroyEnable);
           // refresh member list iff there is only one selected
           if (destinationList.getSelectedIndex() == -1 || destinationList.getMinSelectionIndex() != destinationList.getMaxSelectionIndex())
           {
               clearMembers();
           }
           else
           {
               fillMemberList();
           }
        }
    }

    /** implementation for ItemListener
     */
    public final void itemStateChanged(ItemEvent e)
    {
	Object source = e.getSource();
        // Only combo boxes and check boxes are handled. Every such event, including the default
        // combo and deselect events, marks the dialog modified.
        if (!(source instanceof JComboBox || source instanceof JCheckBox))
            return;
        // For a member box, the principal's entry is replaced with the code from the label; for
        // example, setting READ on box 2 stores code 2 for principal 2. A user change fires
        // deselect and select events, and both read the same selected item.
        if (accessBoxes.contains(source) && principals.size() > 0)
        {
            JComboBox currentJComboBox = (JComboBox)e.getSource();
            int priv = comboTextToAccess((String)currentJComboBox.getSelectedItem());
            // The box's index is used as the principal's index, which holds only while the vectors
            // stay aligned.
            iIMPrincipal principal = principals.elementAt(accessBoxes.indexOf(currentJComboBox));
            // Remove the permission from the ACL
            if (acl != null)
            {
                acl.remove(principal);
                acl.add(principal, priv);
            }
        }
        applyBar.setModified(true);
    }
    /** cached class of JComponent */
    static Class componentClass;

    /** Loads a class by name */
    static final Class classForName(String cls)
    {
        try {
            // A missing class is rethrown as NoClassDefFoundError, which is unchecked.
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // accessors used by the member table model
    static final Vector getPrincipals(DestinationAdmin admin)
    {
        // Returns the dialog's own vector rather than a copy, so callers see later changes and
        // must keep its order matched with accessBoxes.
        return admin.principals;
    }

    static final Vector getAccessBoxes(DestinationAdmin admin)
    {
        return admin.accessBoxes;
    }
}
