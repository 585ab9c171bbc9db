/*
 * Builds and runs a Swing dialog for composing a message and sending it to a list of recipients,
 * which may be a single topic. The body can be rich HTML typed in the editor, with inline images
 * and file attachments, or, when the URL field is filled, a link to a web address. The mode-only
 * constructor lays out the dialog while it is hidden. The other constructors then set the
 * recipients, call initialize to bind the recipient list and show the dialog, and may load a
 * message to forward or edit. The dialog is the listener for most widgets and routes their events
 * through actionPerformed, keyPressed and caretUpdate. The format fields are shared state: each
 * caret move copies the editor's attributes into them, and applyFormat writes them back after
 * Enter, image insertion and combo changes. Sending builds a queue message in mode 1 and a topic
 * message otherwise, dispatches it, and then closes the dialog, which saves its position and
 * removes its listeners.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.StyledEditorKit;

/**
 * The dialog allows editing of an individual message before sending.
 */

public final class MessageComposeDialog extends BaseDialog implements javax.swing.event.ChangeListener, 
                                   ActionListener, WindowListener, 
                                   ListSelectionListener, CaretListener, KeyListener{
	
	private Point point;
	
	/**
	 * Recipients shown in recipientList and passed to MessageFactory.dispatchTo. In topic mode it
	 * holds only the topic, and sendMessage casts element 0 to Topic when deleting an edited
	 * message. editRecipients replaces the whole vector, so the list model must be given the new
	 * one.
	 */
	private Vector recipients;
	
	/**
	 * Candidate recipients offered to the user by InviteUsersDialog when the recipients are
	 * edited.
	 */
	private Vector invitees;
	
	/** Dialog used to pick an image, while it is open. */
	private ImageDialog   imageDialog=null;
	/** Local image files added to the message, if any. */
	private Hashtable  imageFiles = new Hashtable(2);
	
	/**
	 * Attachment bytes keyed by file name, with spaces in the name turned into underscores. Its
	 * keys are kept in step with attachmentNames, and the map goes into the message body.
	 * loadMessage replaces it with the forwarded message's files.
	 */
	private Hashtable  attachments = new Hashtable(2);
	
	/** Mode of the dialog */
	private int mode = -1;
        
	/** The original message, when editing an existing message */
	private Message originalMessage = null;
	
	/**
	 * Created only in initialize, so it is null for a dialog built with the mode-only constructor.
	 * removeSelectedRecipients and the edit-recipients action both use it.
	 */
	private SearchResultListModel recipientModel;
	private ContactCellRenderer recipientRenderer;
	
	public static final String DIALOG_NAME="add_topic_message_dialog_box_htm";
	
	////////////////// Status ////////////////
	private boolean dirty = false;
	
	/**
	 * The bold flag is one of the format fields that follow. saveFormat refreshes them from the
	 * caret on every caret move, and applyFormat pushes them back into the editor.
	 */
	private boolean bold = false;
	
	private boolean underline = false;
	
	private boolean italic = false;
	
	/**
	 * Starts from the user's chat font size and is later set from the editor or parsed from the
	 * size combo's string.
	 */
	private int fontSize = ConfigStore.getChatFontSize(ClientPolicy.getUserSettings());
	
	private Color fontColor =  ConfigStore.getChatFontColor(ClientPolicy.getUserSettings());
	
	/**
	 * Becomes the editor background, and buildHtmlMessage reads the editor background into the
	 * message.
	 */
	private Color backColor = Color.white;
	
	/**
	 * "Dialog" is one of the logical font names, so it can match an entry that the family combo
	 * gets from the toolkit's font list.
	 */
	private String fontFamily = "Dialog";

	//////////////// UI Widgets ///////////////
	
	JLabel toLabel = new JLabel();

	/**
	 * Pressing Delete here removes the selected recipients (see keyPressed).
	 */
	JList recipientList = new JList();

	JScrollPane recipientScroll = new JScrollPane();

	JScrollBar scrollBar = new JScrollBar();

	JPanel settingsPanel = new JPanel();

	JLabel subjectLabel = new JLabel();

	/**
	 * Pressing Enter in this field sends the message straight away (see keyPressed).
	 */
	SearchTextField subjectField = new SearchTextField();
	
	/**
	 * Added to the layout only when mode is not 0, but its listener is attached in every mode.
	 */
	JButton editRecipientsButton = new JButton();

	JTabbedPane tabbedPane = new JTabbedPane();

	JPanel viewPanel = new JPanel();

	JPanel contentPanel = new JPanel();

	/**
	 * Filled from ColorTable.colors, and its selected index is used to index that same array. The
	 * combo order and the table order must therefore match.
	 */
	JComboBox fontColorCombo = new JComboBox();

	JComboBox fontFamilyCombo = new JComboBox();

	JComboBox fontSizeCombo = new JComboBox();

	/**
	 * Filled from ColorTable.backgroundColors, which is indexed by the selected index in the same
	 * way.
	 */
	JComboBox backColorCombo = new JComboBox();
	
	JToolBar formatToolBar = new JToolBar();

	JToolBar fileToolBar = new JToolBar();	
		
	/**
	 * Built around StyledEditorKit.BoldAction, so pressing it toggles bold itself, and
	 * actionPerformed only gives focus back to the editor. The underline and italic buttons work
	 * the same way.
	 */
	JToggleButton boldButton;

	JToggleButton underlineButton;

	JToggleButton italicButton;
	
	JButton attachButton = new JButton();

	JButton addImageButton = new JButton();

	JButton addLinkButton = new JButton();
	
	JButton loadButton = new JButton();
	
	JButton saveButton = new JButton();

	JScrollPane editorScroll = new JScrollPane();
	
	/**
	 * Uses a custom HtmlEditorKit. Loading a page or file makes it read-only, and that in turn
	 * turns off link conversion in buildHtmlMessage.
	 */
	HtmlEditorPane editor = new HtmlEditorPane();
	
	JPanel webPanel = new JPanel();
	
	JLabel urlLabel = new JLabel();
	
	/**
	 * Any non-empty text here makes buildMessage send a URL message in place of the editor's HTML.
	 */
	SearchTextField urlField = new SearchTextField();
	
	JButton testButton = new JButton();
	
	JPanel bottomPanel = new JPanel();
	
	/**
	 * buildLayout replaces this with a configured box when mode is not 0. In mode 0 this
	 * unselected, unplaced box stays, so isSelected() is false.
	 */
	JCheckBox statusCheck = new JCheckBox();

	ButtonBar buttonBar;

	private JPanel attachmentPanel = new JPanel();

	private JScrollPane attachmentScroll = new JScrollPane();

	private JPanel attachButtonPanel = new JPanel();

	private JList attachmentList = new JList();

	private JButton addAttachmentButton = new JButton();

	private JButton removeAttachmentButton = new JButton();

	/**
	 * Every label, mnemonic, tooltip and action command comes from this bundle. Mnemonic lookups
	 * take charAt(0), so those entries must not be empty.
	 */
	static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	
	/**
	 * Created on first use and handed to attachmentList.setListData. The list reads this same
	 * vector, so removeAttachments changes it in place and only repaints.
	 */
	private Vector attachmentNames;

	/**
	 * Mode 0 is topic mode: no recipient editing, no status box and a topic message. Mode 1 builds
	 * queue messages. updateTitle also knows modes 4 and 5. The layout is built hidden, and
	 * nothing is bound to recipientModel until initialize runs.
	 */
	public MessageComposeDialog(int mode) {
                super();
		ImManager.debugLog("DEBUG: AddMsg.<init>");
		this.mode = mode;
		
		// Creates empty vectors if none are set yet, so later code never sees null.
		if (this.recipients == null)
		    this.recipients = new Vector(2);
		
		if (this.invitees == null)
		    this.invitees = new Vector(2);
		
		buildLayout();	

		setVisible(false);
		WindowRegistry.register(this);
	}

	/**
	 * A null vector for either argument becomes an empty one. initialize then shows the dialog.
	 */
	public MessageComposeDialog(Vector recipients, Vector invitees, int mode) {
		this(mode);
		
		if (recipients==null) recipients = new Vector(2);
		this.recipients = recipients;
		
		if (invitees==null) invitees = new Vector(2);
		this.invitees = invitees;
		
		initialize();	
	}
	
	/**
	 * Initialize with a message to forward.
	 * @param message The original message
	 * @param invitees Potential recipients
	 */
	public MessageComposeDialog(Message message, Vector invitees) {
		// Forwarding always uses mode 1, the queue-message mode. The modal recipient picker runs
		// before initialize, so the list model is built from the recipients the user chose.
		this(1);
		
		recipients = new Vector(5);
		if (invitees==null) invitees = new Vector(2);
		this.invitees = invitees;
		editRecipients();

		initialize();
		
		// these must be after initialization.
		loadMessage(message);
	}
	
	/**
	 * Initialize with a topic message.
	 * @param originalMessage The original message
	 * @param topic the topic
	 */
	public MessageComposeDialog(Message originalMessage, Topic topic) {
		// Topic mode with the topic as the only recipient. Setting originalMessage makes
		// sendMessage delete the original from the topic before the new one goes out.
		this(0);

		recipients = new Vector(1);
		recipients.addElement(topic);
		
		initialize();
		loadMessage(originalMessage);
		this.originalMessage = originalMessage;
		// Overwrites the forward-style subject that loadMessage wrote with the original, unchanged
		// subject.
		subjectField.setText(originalMessage.getSubject());
	}
	
	/**
	 * The model wraps the recipients vector. The stored format is applied and shown in the toolbar
	 * before the dialog appears. After it is shown, the user's chat color and size are set on the
	 * editor again and the editor takes focus.
	 */
	private final void initialize() {
		recipientModel = new SearchResultListModel(recipientList, recipients,true);
		recipientRenderer = new ContactCellRenderer(recipientModel);
     	recipientList.setCellRenderer(recipientRenderer);
     	recipientList.setModel(recipientModel);
     	recipientModel.setItems(recipients);
     		
		applyFormat();
		showFontAttributes();

		updateTitle();
		setVisible(true);
		ImManager.debugLog("DEBUG: AddMsg.doInit()");
		EditorUtil.setFontColor(editor,ConfigStore.getChatFontColor(ClientPolicy.getUserSettings()));
		EditorUtil.setFontSize(editor,ConfigStore.getChatFontSize(ClientPolicy.getUserSettings()));
		editor.requestFocus();
	}
	
	/**
	 * Set the window title and accessibility description
	 */
        @Override
	public final void setTitle(String s){
		// The same text is used as the accessible description, so screen readers announce the
		// mode-specific title.
		super.setTitle(s);
		super.getAccessibleContext().setAccessibleDescription(s);
    }
	
	private final void buildLayout() {  
		// OK (4) is the default button and Cancel (2) the escape button; the commands "ok",
		// "help" and "cancel" in actionPerformed come from this bar.
		buttonBar = new ButtonBar(this,ButtonBar.OK | ButtonBar.CANCEL | ButtonBar.HELP);
		// Pressing Enter in a non-editor component triggers OK, which reaches actionPerformed as
		// the command "ok".
		buttonBar.setDefaultButton(ButtonBar.OK);

		setTitle(resources.getString("AddMsg_title"));

		this.setIconImage(IconLoader.getFrameIcon(this).getImage());

		// Closing the window goes through windowClosing to close(), so the position is saved and
		// the listeners are removed.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setSize(600, 355);

		getContentPane().setLayout(new GridBagLayout());
		
		// Set up settings panel.
		settingsPanel.setToolTipText((resources.getString("pnlSettings_toolTipText").length() != 0) ? resources.getString("pnlSettings_toolTipText") : null);
		settingsPanel.setLayout(new GridBagLayout());
		toLabel.setText(resources.getString("AddMsg_To"));
		toLabel.setLabelFor(recipientScroll);
		settingsPanel.add(toLabel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		recipientScroll.setMinimumSize(new Dimension(300, 40));
		recipientScroll.setPreferredSize(new Dimension(300, 40));
		recipientScroll.setViewportView(recipientList);
		settingsPanel.add(recipientScroll, new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		// Topic mode has a fixed recipient, so the edit button is left out.
		if (mode!=0){
			CheckBoxFactory.configureButton(editRecipientsButton,resources,"AddMsg_editRecipients","AddMsg_editRecipients_M",null,"AddMsg_editRecipients_toolTipText");
			settingsPanel.add(editRecipientsButton, new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		}
		subjectLabel.setText(resources.getString("JLabel1_text"));
		// Throws if the mnemonic resource is empty, because charAt(0) needs at least one
		// character.
		subjectLabel.setDisplayedMnemonic(resources.getString("JLabel1_text_M").charAt(0));
		subjectLabel.setToolTipText((resources.getString("JLabel1_toolTipText").length() != 0) ? resources.getString("JLabel1_toolTipText") : null);
		subjectLabel.setLabelFor(subjectField);
		settingsPanel.add(subjectLabel, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		subjectField.setText(resources.getString("txtSubject_text"));
		subjectField.setToolTipText((resources.getString("txtSubject_toolTipText").length() != 0) ? resources.getString("txtSubject_toolTipText") : null);
		subjectField.setMinimumSize(new Dimension(300, 20));
		subjectField.setPreferredSize(new Dimension(300, 20));
		settingsPanel.add(subjectField, new GridBagConstraints(1,1,1,1,0.0,1.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		getContentPane().add(settingsPanel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		tabbedPane.setToolTipText((resources.getString("pfrView_toolTipText").length() != 0) ? resources.getString("pfrView_toolTipText") : null);
		getContentPane().add(tabbedPane, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		viewPanel.setToolTipText((resources.getString("pnlView_toolTipText").length() != 0) ? resources.getString("pnlView_toolTipText") : null);
		viewPanel.setLayout(new GridBagLayout());
		tabbedPane.add(viewPanel);
	
		loadButton.setPreferredSize(new Dimension(25, 25));
		CheckBoxFactory.configureButton(loadButton,resources,"btnLoad_text","btnLoad_text_M","btnLoad_actionCommand","btnLoad_toolTipText");
		loadButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/open.gif",this));
		fileToolBar.add(loadButton);
		
		saveButton.setPreferredSize(new Dimension(25, 25));
		saveButton.setText(resources.getString("btnSave_text"));
		saveButton.setActionCommand(resources.getString("btnSave_actionCommand"));
		saveButton.setToolTipText((resources.getString("btnSave_toolTipText").length() != 0) ? resources.getString("btnSave_toolTipText") : null);
		saveButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/save.gif",this));
		fileToolBar.add(saveButton);
		fileToolBar.addSeparator();

		// When attachments are not allowed, the attach and image buttons are disabled and left off
		// the toolbar, and their listeners never fire.
		if (ImManager.allowAttachments){
			attachButton.setPreferredSize(new Dimension(25, 25));
			attachButton.setText(resources.getString("btnAttach_text"));
			attachButton.setActionCommand(resources.getString("btnAttach_actionCommand"));
			attachButton.setToolTipText((resources.getString("btnAttach_toolTipText").length() != 0) ? resources.getString("btnAttach_toolTipText") : null);
			attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif",this));
			fileToolBar.add(attachButton);
		
			addImageButton.setPreferredSize(new Dimension(25, 25));
			addImageButton.setText(resources.getString("btnAddImage_text"));
			addImageButton.setActionCommand(resources.getString("btnAddImage_actionCommand"));
			addImageButton.setToolTipText((resources.getString("btnAddImage_toolTipText").length() != 0) ? resources.getString("btnAddImage_toolTipText") : null);
			addImageButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/image.gif",this));
			fileToolBar.add(addImageButton);
		}else{
			addImageButton.setEnabled(false);
			attachButton.setEnabled(false);
		}
		addLinkButton.setPreferredSize(new Dimension(25, 25));
		addLinkButton.setText(resources.getString("btnAddLink_text"));
		addLinkButton.setActionCommand(resources.getString("btnAddLink_actionCommand"));
		addLinkButton.setToolTipText((resources.getString("btnAddLink_toolTipText").length() != 0) ? resources.getString("btnAddLink_toolTipText") : null);
		addLinkButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/link.gif",this));
		fileToolBar.add(addLinkButton);
		
		fileToolBar.setFloatable(false);
		viewPanel.add(fileToolBar, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

		boldButton = new JToggleButton( new StyledEditorKit.BoldAction() );
		boldButton.setPreferredSize(new Dimension(25, 25));
		boldButton.setText(resources.getString("btnBold_text"));
		boldButton.setActionCommand(resources.getString("btnBold_actionCommand"));
		boldButton.setToolTipText((resources.getString("btnBold_toolTipText").length() != 0) ? resources.getString("btnBold_toolTipText") : null);
		boldButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/bold.gif",this));
		formatToolBar.add( boldButton );
							
		underlineButton = new JToggleButton( new StyledEditorKit.UnderlineAction() );
		underlineButton.setPreferredSize(new Dimension(25, 25));
		underlineButton.setText(resources.getString("btnUnderline_text"));
		underlineButton.setActionCommand(resources.getString("btnUnderline_actionCommand"));
		underlineButton.setToolTipText((resources.getString("btnUnderline_toolTipText").length() != 0) ? resources.getString("btnUnderline_toolTipText") : null);
		underlineButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/underline.gif",this));
		formatToolBar.add( underlineButton );
					
		italicButton = new JToggleButton( new StyledEditorKit.ItalicAction() );
		italicButton.setPreferredSize(new Dimension(25, 25));
		italicButton.setText(resources.getString("btnItalic_text"));
		italicButton.setActionCommand(resources.getString("btnItalic_actionCommand"));
		italicButton.setToolTipText((resources.getString("btnItalic_toolTipText").length() != 0) ? resources.getString("btnItalic_toolTipText") : null);
		italicButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/italic.gif",this));
		formatToolBar.add( italicButton);

		formatToolBar.addSeparator();
		
		for ( int i = 0; i < ColorTable.backgroundColors.length; i++ ){
			backColorCombo.addItem( ColorTable.backgroundColors[i] );
		}
		backColorCombo.setActionCommand(resources.getString("cmbBackColor_actionCommand"));
		backColorCombo.setMaximumRowCount(10);
		backColorCombo.setToolTipText((resources.getString("cmbBackColor_toolTipText").length() != 0) ? resources.getString("cmbBackColor_toolTipText") : null);
		formatToolBar.add( backColorCombo );

		for ( int i = 0; i < ColorTable.colors.length; i++ ){
			fontColorCombo.addItem( ColorTable.colors[i] );
		}
		fontColorCombo.setActionCommand(resources.getString("cmbFontColor_actionCommand"));
		fontColorCombo.setPreferredSize(new Dimension(50, 25));
		fontColorCombo.setMaximumRowCount(10);
		fontColorCombo.setToolTipText((resources.getString("cmbFontColor_toolTipText").length() != 0) ? resources.getString("cmbFontColor_toolTipText") : null);
		formatToolBar.add( fontColorCombo );

		// Sizes are held as strings. actionPerformed parses them with Integer.parseInt, and
		// showFontAttributes selects with String.valueOf. An editor size not in this list, for
		// example 16, leaves the selection unchanged.
		fontSizeCombo.addItem("10");
		fontSizeCombo.addItem("12");
		fontSizeCombo.addItem("14");
		fontSizeCombo.addItem("18");
		fontSizeCombo.addItem("24");
		fontSizeCombo.addItem("36");

		fontSizeCombo.setActionCommand(resources.getString("cmbFontSize_actionCommand"));
		fontSizeCombo.setMinimumSize(new Dimension(50, 25));
		fontSizeCombo.setPreferredSize(new Dimension(50, 25));
		fontSizeCombo.setMaximumRowCount(5);
		fontSizeCombo.setToolTipText((resources.getString("cmbFontSize_toolTipText").length() != 0) ? resources.getString("cmbFontSize_toolTipText") : null);
		formatToolBar.add(fontSizeCombo);
		
		// The AWT toolkit font list gives logical font names, not every installed family.
		String fontList[] = editor.getToolkit().getFontList();
		for ( int i = 0; i < fontList.length; i++ ){
			fontFamilyCombo.addItem( fontList[i] );
		}
		fontFamilyCombo.setMaximumRowCount(10);
		fontFamilyCombo.setActionCommand(resources.getString("cmbFontFamily_actionCommand"));
		fontFamilyCombo.setToolTipText((resources.getString("cmbFontFamily_toolTipText").length() != 0) ? resources.getString("cmbFontFamily_toolTipText") : null);
		formatToolBar.add(fontFamilyCombo);
		formatToolBar.setFloatable(false);
		viewPanel.add(formatToolBar, new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

		// text editor
		editorScroll.setOpaque(true);
		editorScroll.setToolTipText((resources.getString("scrollView_toolTipText").length() != 0) ? resources.getString("scrollView_toolTipText") : null);
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the editor spans the whole row
		// under both toolbars.
		viewPanel.add(editorScroll, new GridBagConstraints(0,1,0,1,1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));  
		editor.setContentType("text/html");
		// create our custom kit
		String result = "insert-break";
        editor.setEditorKit(new HtmlEditorKit());
        // Enter is bound to the standard "insert-break" action. When PlatformUtil.isJDK1_3() is
        // true, that action is replaced by InsertBreakAction, which gets this dialog.
        editor.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),result);
		if(PlatformUtil.isJDK1_3()){					
        	editor.getActionMap().put(result , new InsertBreakAction(this));
		}
		editor.setToolTipText((resources.getString("txtMessage_toolTipText").length() != 0) ? resources.getString("txtMessage_toolTipText") : null);
		editorScroll.getViewport().add(editor);
		
		if(ImManager.allowAttachments){
			attachmentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			attachmentScroll.getViewport().add(attachmentList);
			attachmentPanel.setLayout(new GridBagLayout());
			attachmentPanel.setEnabled(false);
			attachmentPanel.add(attachmentScroll, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			attachButtonPanel.setLayout(new GridBagLayout());
			addAttachmentButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif",this));
			addAttachmentButton.setText(resources.getString("btnAddAttachment_text"));
			addAttachmentButton.setMnemonic(resources.getString("btnAddAttachment_text_M").charAt(0));
			attachButtonPanel.add(addAttachmentButton, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
			removeAttachmentButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach_delete.gif",this));
			removeAttachmentButton.setText(resources.getString("btnRmvAttachment_text"));
			removeAttachmentButton.setMnemonic(resources.getString("btnRmvAttachment_text_M").charAt(0));
			attachButtonPanel.add(removeAttachmentButton, new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
			// Stays disabled until a file is attached or an attachment is selected.
			removeAttachmentButton.setEnabled(false);
			attachmentPanel.add(attachButtonPanel, new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			tabbedPane.add(attachmentPanel);
		}

		// Add web page panel.
		webPanel.setToolTipText((resources.getString("pnlWeb_toolTipText").length() != 0) ? resources.getString("pnlWeb_toolTipText") : null);
		webPanel.setLayout(new GridBagLayout());
		// The web tab is added only when URL messages are allowed, but urlField is still built.
		// Its initial text comes from the resources and is checked by buildMessage.
		if (ImManager.urlMessagesAllowed){
			tabbedPane.add(webPanel);
		} else {
			webPanel.setEnabled(false);
			webPanel.setVisible(false);
		}
		urlLabel.setText(resources.getString("lblWeb_text"));
		urlLabel.setDisplayedMnemonic(resources.getString("lblWeb_text_M").charAt(0));
		urlLabel.setToolTipText((resources.getString("lblWeb_toolTipText").length() != 0) ? resources.getString("lblWeb_toolTipText") : null);
		urlLabel.setLabelFor(urlField);
		// A gridx of -1 is RELATIVE, so the label, field and test button are placed left to right
		// in row 0.
		webPanel.add(urlLabel, new GridBagConstraints(-1,0,1,1,0.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		urlField.setText(resources.getString("txtUrl_text"));
		urlField.setToolTipText((resources.getString("txtUrl_toolTipText").length() != 0) ? resources.getString("txtUrl_toolTipText") : null);
		webPanel.add(urlField, new GridBagConstraints(-1,0,2,1,1.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
		CheckBoxFactory.configureButton(testButton,resources,"btnTest_text","btnTest_text_M","btnTest_actionCommand","btnTest_toolTipText");
		webPanel.add(testButton, new GridBagConstraints(-1,0,1,1,0.0,0.0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		tabbedPane.setSelectedIndex(0);
		tabbedPane.setSelectedComponent(viewPanel);
		// The tab title index counts only the tabs that were actually added. With attachments off
		// and URLs on, the web tab takes index 1 and gets the "titleAt2" text.
		int i=0;
		tabbedPane.setTitleAt(i++, resources.getString("pfrView_titleAt0"));
		if (ImManager.allowAttachments)
			tabbedPane.setTitleAt(i++, resources.getString("pfrView_titleAt1"));
		if (ImManager.urlMessagesAllowed)
			tabbedPane.setTitleAt(i++, resources.getString("pfrView_titleAt2"));
		
		// Add button panel.
		bottomPanel.setLayout(new GridBagLayout());
		
		// A gridy of RELATIVE puts the bottom panel in the row below the tabbed pane, which sits
		// in row 1.
		getContentPane().add(bottomPanel,      new GridBagConstraints(0,-1,1,1,1.0,0.0,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));		

		if (mode!=0){
			statusCheck = CheckBoxFactory.createCheckBox(resources, "chkStatus_actionCommand", "chkStatus_text", "chkStatus_text_M","chkStatus_toolTipText");
			statusCheck.setSelected(ConfigStore.isAlertRequestDeliveryStatus(ClientPolicy.getUserSettings()));
			bottomPanel.add(statusCheck, new GridBagConstraints(-1,0,1,1,1.0,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		}

		// A gridwidth of REMAINDER makes the button bar fill the rest of the row, pushed east
		// after the status box.
		bottomPanel.add(buttonBar,   new GridBagConstraints(-1,0,0,1,1.0,0.0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonBar.setEscapeButton(ButtonBar.CANCEL);
		
		// events to handle.
		addWindowListener(this);
		addImageButton.addActionListener( this);
		backColorCombo.addActionListener( this);
		fontColorCombo.addActionListener( this);
		fontSizeCombo.addActionListener( this);
		fontFamilyCombo.addActionListener( this);
		addLinkButton.addActionListener( this);
		boldButton.addActionListener( this);
		underlineButton.addActionListener( this);
		italicButton.addActionListener( this);
		attachButton.addActionListener( this);
		subjectField.addKeyListener( this);
		loadButton.addActionListener( this);
		saveButton.addActionListener( this);
		editRecipientsButton.addActionListener( this);
		removeAttachmentButton.addActionListener( this);
		addAttachmentButton.addActionListener( this);
		attachmentList.addListSelectionListener( this);
		editor.addKeyListener( this);
		editor.addCaretListener( this);
		recipientList.addKeyListener( this);
		testButton.addActionListener( this);
		tabbedPane.addChangeListener( this);

	}

	/**
	 * Read the contents of a message and load into the UI.
	 * @param message The message to read
	 */
	private final void loadMessage(Message message) {
		// Any message that is not a TopicMsg is cast to QueueMsg, so another message type throws
		// ClassCastException here.
		ForwardedMessageBuilder forwardedMessage = null;
			
		if (message instanceof TopicMsg){
			forwardedMessage = new ForwardedMessageBuilder((TopicMsg) message);
		} else {
			forwardedMessage = new ForwardedMessageBuilder((QueueMsg) message);
		}

		// apply to UI
		subjectField.setText(StringUtility.substitute(resources.getString("AddMsg_Forward_Subject"),"__MACRO__",
		   message.getSubject()));
		// A forwarded URL message keeps its address in the URL field; its body is only a placeholder.
		if (forwardedMessage.hasUrl()) {
			urlField.setText(forwardedMessage.getUrl().toString());
		} else {
			// The forwarded images become the composer's own: saved in its temp folder, which the
			// body then names, and sent with the message as inserted images are.
			String body = forwardedMessage.getBody();
			Hashtable images = forwardedMessage.getImages();
			if (images != null && images.size() > 0) {
				// The original body must be a Hashtable holding the image folder under "PATH".
				// Every occurrence of that folder in the HTML is replaced with this client's temp
				// dir. For example, if PATH is "X/", then "X/pic.png" becomes tempDir + separator
				// + "pic.png".
				body = StringUtility.replaceString((String) ((Hashtable) message.getBody()).get("PATH"), PathConfig.tempDir + File.separator, body);
				for (Enumeration e = images.keys(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					FileUtility.save(PathConfig.tempDir + File.separator + name, (byte[]) images.get(name));
				}
				imageFiles.putAll(images);
			}
			EditorUtil.showHtml(null,body, editor, true, false);
		}
		
		// The forwarded file map replaces the current attachments outright. Its names are appended
		// to the visible list.
		attachments = forwardedMessage.getFiles();
		if (attachments.size() > 0) {
			String name = null;
			Enumeration enumeration = attachments.keys();
			if (attachmentNames==null){
				attachmentNames = new Vector();
			}
			while (enumeration.hasMoreElements()) {
				name = (String) enumeration.nextElement();
				attachmentNames.add(name);
			}
			attachmentList.setListData(attachmentNames);
		}
			
		// The builder gets the dialog's mode only after its content has been read.
		forwardedMessage.setKind(mode);
	}
	
	/**
	 * Any mode other than 0, 1, 4 or 5 keeps the generic title set in buildLayout.
	 */
	private final void updateTitle() {	
            if (mode == 0) {
                this.setTitle(resources.getString("AddMsg_title_1"));
            } else if(mode == 1) {
                this.setTitle(resources.getString("AddMsg_title_2"));
            } else if(mode == 5){
                this.setTitle(resources.getString("AddMsg_title_3"));
            }else if(mode == 4){
                this.setTitle(resources.getString("AddMsg_title_4"));
            }
	}
	
	/**
	 * Places the dialog at its stored position when shown.
	 */
    
    @Override
    public final void setVisible(boolean onOff){
		// Bounds are reset on every call, but the stored position is applied only when the dialog
		// is being shown.
		WindowUtil.resetBounds(this);		
		if (onOff)
            setLocation(ConfigStore.getAddmsgPos(ImManager.config.userSettings));
		super.setVisible(onOff);
	}
	
	/**
	 * Reads the whole file into an array sized from File.length(), copies it into the temp dir
	 * under its bare name, and records the bytes for sending. A second image with the same name
	 * from another folder overwrites the first, both on disk and in the map.
	 */
	private final String storeImageFile(String sub){
		ImManager.debugLog("DEBUG: AddMsg.storeFileImage(): sub:" + sub);
		File img;
	    img = new File(sub);
	    byte [] bytes = new byte[(int) img.length()];
	    EditorUtil.readFile(this,img,bytes);
	    FileUtility.save(PathConfig.tempDir + File.separator + img.getName() , bytes);
	    imageFiles.put(img.getName(), bytes);
	    return img.getName();
	}
	
    /**
      Stores an image from a url into a local file.
     */
	
	private final String storeUrlImage(String url){
		ImManager.debugLog("   DEBUG ADDMSG: STORING URL IMAGE: " + url);
		int idx = url.lastIndexOf("/");
		String f = url.substring(idx+1, url.length());
		PageLoader.download(url, PathConfig.tempDir + File.separator + f,false, ImManager.worker);
		return f;
	}
	/**
	 * Save content as a file
	 */
	private final void saveFile() {
		ImManager.debugLog("   DEBUG ADDMSG: saveFile()");
		String subject = subjectField.getText();
		// An empty subject becomes the "untitled" text. The suggested file name is the subject
		// plus ".html", and choosing a directory saves nothing.
		if(subject.equals("")) subject = resources.getString("untitled");
		if(PlatformUtil.isOS2())
			subject = ImManager.sanitizeFileName(subject);
		File file = FileChooser.chooseSaveFile(this, subject+".html", ".html", resources.getString("HTML_Files"));
		if (file != null && !file.isDirectory()) {
		    FileUtility.save(file,EditorUtil.getHtml(editor),ImManager.worker);
		}
	}
	
	private final String chooseHtmlFile() {
		   ImManager.debugLog("   DEBUG ADDMSG: loadFile()");
		   // Returns a path only for an existing regular file. Cancelling or choosing a directory
		   // gives null.
		   File f = FileChooser.chooseOpenFile(this, ".html;.htm", resources.getString("HTML_Files"));
		   if (f != null && f.isFile()) {
		      return f.getPath();
		   }
		   return null;
	}
	
	private final void attachFile() {

		ImManager.debugLog("DEBUG AddMsg.attachFile()");
		// Files that WindowRegistry reports as too large are refused before they are read. The
		// name has spaces turned into underscores, so "my file.txt" is stored as "my_file.txt".
		// Attaching another file with the same stored name replaces its bytes in the map and lists
		// the name a second time.
		File file = FileChooser.chooseOpenFile( this, null, null, resources
				.getString("ChooserDialog_title"), resources
				.getString("btnAttach_text"), resources
				.getString("btnAttach_text_M"));
		
		if (file != null && file.isFile()) {
			if(WindowRegistry.isTooLarge(file))
			{
				System.err.println("AddMsg.attachFile(): File is too large to be attached.");
			    return;
			}
			byte [] bytes = new byte [(int) file.length()];
			EditorUtil.readFile(this, file, bytes);
			String fileName = file.getName().replace(' ', '_');
			attachments.put(fileName, bytes);
			if(attachmentNames==null)
			{
				attachmentNames = new Vector();
			}
			attachmentNames.add(fileName);
			attachmentList.setListData(attachmentNames);
			removeAttachmentButton.setEnabled(true);
		}else{
			System.err.println("AddMsg.attachFile(): File is null or not a file");
		}
		
	}
	
	private final void removeAttachments() {
	
		// The list allows single selection, so at most one entry is removed. Because the list
		// reads attachmentNames directly, a repaint is enough to show the change.
		Object[] selections = attachmentList.getSelectedValues();
		for (int i = 0; i<selections.length; ++i) {
			attachments.remove(selections[i]);
			attachmentNames.removeElement(selections[i]);
		}
		attachmentScroll.repaint();
		if (attachments.size()==0) {
			removeAttachmentButton.setEnabled(false);
		}
	}
	
	/**
	 * Makes the editor read-only, so buildHtmlMessage skips link conversion for this content. An
	 * image URL is wrapped in an img tag; any other URL is loaded as a page.
	 */
	private final void setPage(String url) {
		ImManager.debugLog("   DEBUG ADDMSG: setPage()");
		editor.setEditable(false);
		contentPanel.setVisible(false);
		if(PageLoader.isImageUrl(url)) {
			EditorUtil.showHtml(null,HtmlUtility.createImageTag(url, "image"), editor, true, false);
		} else {
			PageLoader.loadPage(editor, url);
		}
	}
	
	private final void testUrl() {
		// Does nothing for an empty field. It switches to the editor tab and previews the
		// formatted URL there. A malformed URL or a load failure is shown to the user rather than
		// thrown.
		if (urlField.getText().equals(""))
			return;
		try {
			tabbedPane.setSelectedIndex(0);
			setPage(new URL(HtmlUtility.formatUrl(urlField.getText())).toString());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e);
		}
	}

	/**
	 * Returns "" when the prompt is cancelled (null) or left empty, which is the signal addLink
	 * checks for.
	 */
	private final String promptUrl() {
	   ImManager.debugLog("   DEBUG ADDMSG: getUrlPath()");
	   String linkUrl = "";
	   String theURL = JOptionPane.showInputDialog(this, resources.getString("URL_Name"));
	   if (theURL != null && !theURL.equals("")) {
	       linkUrl = HtmlUtility.formatUrl(theURL);
	   }
	   return linkUrl;
	}
	
	private final void addLink() {
	   ImManager.debugLog("   DEBUG ADDMSG: addLink()");
	   tabbedPane.setSelectedIndex(0);
	   String theUrl = promptUrl();
	   if(theUrl.equals(""))
		   return;
	   theUrl = StringUtility.replaceString(" ", "%20", theUrl.trim());
	   EditorUtil.insertHtml(editor.getCaretPosition(), HtmlUtility.createLink(theUrl, theUrl), editor,false);
	   EditorUtil.refreshEditor(editor);
	   	   
	}

				
	/**
	 * Creates a message that points to a URL
	 * 
	 */
	private final Message buildUrlMessage(String subject) {
		String htmlBody = null;
		String serviceName = "net/urlex";
		URL url = null;
		try {
			url = new URL(HtmlUtility.formatUrl(urlField.getText()));
		} catch (Exception e) {
			String text = resources.getString("Invalid_URL");
			JOptionPane.showMessageDialog(this, text + urlField.getText());
			ImManager.debugLog(e);
			return null;
		}

		Message message = null;
		if (mode==1) {			
		    message = MessageFactory.createQueueMessage(
			     MessageFactory.createUrlWindowProperties(url,0,0,0,0),serviceName, subject, true, 1000L);
		} else
		    message = MessageFactory.createTopicMessage(MessageFactory.createUrlBody(url),"net/urlex", subject, true, 1000L);
		
		return message;

	}

	/**
	 * Creates a message with the HTML content of the editor
	 * 
	 */
	private final Message buildHtmlMessage(String subject) {
		Message message = null;
		// RTF-style font sizes in the editor HTML are converted to HTML sizes. Links are converted
		// only while the editor is editable, so a loaded page or file is sent as it is.
		String htmlBody = HtmlUtility.convertRTFFontSizesToHTML(EditorUtil.getHtml(editor));
		if(editor.isEditable())
		{
			htmlBody = HtmlUtility.convertLinks(htmlBody);			
		}
		
		String serviceName = "net/htmlex";
		Color bgColor = editor.getBackground();
		// Both branches carry the background color, the temp-dir prefix used to resolve images,
		// the inline images and the attachments.
		if (mode==1) {
			message = MessageFactory.createQueueMessage(
			     MessageFactory.createWindowProperties(htmlBody,0,0,0,0,
			  	bgColor,
			    PathConfig.tempDir + File.separator,imageFiles,attachments),serviceName, subject, true, 0L);
		} else {
		    message = MessageFactory.createTopicMessage(
			                   MessageFactory.createColorProperties(htmlBody,bgColor,
                                           PathConfig.tempDir + File.separator,imageFiles,attachments),serviceName, subject, true, 0L);
		}
		return message;
	}

	private final Message buildMessage() {
		Message _message = null;
		
		// write the body into a string
		String subject = subjectField.getText();
		// A blank subject is replaced by the "No_Subject" resource text.
		if (subject.equals(""))
			subject = resources.getString("No_Subject");
		// A filled URL field wins: the editor body and the attachments are not used.
		if (! urlField.getText().equals("")) {
			// create a message using the URL
			_message = buildUrlMessage(subject);
		} else {
			// create a rich text message using HTML
			_message = buildHtmlMessage(subject);
		}
		return _message;
	}
	
	private final void sendMessage() {
		ImManager.debugLog("DEBUG:  AddMsg.sendMessage()");
		tabbedPane.setSelectedIndex(0);
		// a URL message cannot carry typed content or attachments
		if ((isCaretAtStart() && attachments.size() <= 0) || 
				urlField.getText().equals("")) {
			// Checked before the message is built, so an empty list never dispatches.
			if(recipients.size()<=0) {
				JOptionPane.showMessageDialog(this, resources.getString("The_Recipients_List_is_Empty"));
				return;
			}
			Message message = buildMessage();
			if (message==null) {
				JOptionPane.showMessageDialog(this, resources.getString("Error_Creating_Message"));
				return;
			}
			// A delivery-status dialog is opened only for queue messages with the box ticked. It
			// is created before dispatch and gets the same recipients.
			if (statusCheck.isSelected() && mode==1) {
				new MessageStatusDialog(new Point(10, 10), message, recipients);
			}
			// delete original message when editing an existing message.
			if(originalMessage!=null) {
				try {
					ImManager.connectionFactory.delMsg((Topic)recipients.elementAt(0),originalMessage);
				} catch (CollaborationException ce) {
					String text = resources.getString("While_editing_this_message__the_original");
					if ((new ChoiceDialog(this, getLocation(), resources
							.getString("Warning"), text, resources
							.getString("OK"), resources.getString("Cancel"),
							null, true)).getChoice() == 1) {
						return;
					}
				}
			}
			// Dispatch happens only after every check has passed, and the dialog closes only after
			// dispatch.
			MessageFactory.dispatchTo(message, recipients);
			// The check box state is saved as the user's preference only after a successful
			// dispatch, and not in topic mode, which has no real check box.
			if (mode!=0)
				ConfigStore.setAlertRequestDeliveryStatus(ImManager.config.userSettings,statusCheck.isSelected());
			close();
		} else {
			JOptionPane.showMessageDialog(this, resources.getString("Msg_Attachments_Not_Sent"));
		}
	}
	
	/**
	 * The modal dialog blocks until the user closes it. The recipients are then replaced with a
	 * new vector built from the expanded selection, so any model holding the old vector must be
	 * reset.
	 */
	private final void editRecipients() {		
		InviteUsersDialog dialog = new InviteUsersDialog(this, recipients, invitees, true);
		dialog.setTitle(resources.getString("AddMsg_inviteUsersTitle"));
		dialog.setModal(true);
		dialog.setVisible(true);
		recipients = ImManager.toVector(dialog.getExpandedRecipients());
	}

	/**
	 * The reference is kept so close() can shut the image dialog if it is still open. insertImage
	 * clears it.
	 */
	private final void addImage() {
		ImManager.debugLog("DEBUG AddMsg.addImage()");
		imageDialog=null;
		imageDialog = new ImageDialog(this);
	}
        
    public final void insertImage(String path, boolean isUrl, boolean makeLocalCopy) {
		tabbedPane.setSelectedIndex(0);
		
		if(path!=null && path.length() > 0) {
			// insert an image into the text
			String imgPath = "";
			if(isUrl)
				// handle http URLs
				if(makeLocalCopy)
					imgPath = "file:///" + PathConfig.tempDir + File.separator  + storeUrlImage(path);
				else
					imgPath = path;
			else
				imgPath = "file:///" + PathConfig.tempDir + File.separator  + storeImageFile(path);
			
			// Inserted at the caret, and the stored format is reapplied afterwards so typing
			// continues in the same style.
			HtmlUtility.insertImage(editor.getDocument(), editor.getCaretPosition(), imgPath, "image");
			
			applyFormat();
		}
			
		// Cleared even when the path was null or empty and nothing was inserted.
		imageDialog=null;
		
	}

	/**
	 * The size combo holds strings, so the selection is parsed before it is applied.
	 */
	private final void applyFontSizeSelection() {
		EditorUtil.setFontSize(editor, Integer.parseInt((String) fontSizeCombo.getSelectedItem()));
		repaintEditor();
	}

	private final void applyFontFamilySelection() {
		EditorUtil.setFontFamily(editor, (String) fontFamilyCombo.getSelectedItem());
		repaintEditor();
	}

	private final void applyBackColorSelection() {
		// The combo index is used straight into the table, which depends on the fill order used in
		// buildLayout.
		ColorOption option = ColorTable.backgroundColors[backColorCombo.getSelectedIndex()];
		editor.setBackground(option.getColor());
		repaintEditor();
	}

	private final void applyFontColorSelection() {
		ColorOption option = ColorTable.colors[fontColorCombo.getSelectedIndex()];
		EditorUtil.setFontColor(editor, option.getColor());
		repaintEditor();
	}

	private final void removeListeners() {
		// Detaches the dialog from its widgets so that no events reach it while it is closing or
		// after it is disposed.
		addImageButton.removeActionListener(this);
		backColorCombo.removeActionListener(this);
		fontColorCombo.removeActionListener(this);
		fontSizeCombo.removeActionListener(this);
		fontFamilyCombo.removeActionListener(this);
		addLinkButton.removeActionListener(this);
		attachButton.removeActionListener(this);
		subjectField.removeKeyListener(this);
		recipientList.removeKeyListener(this);
		loadButton.removeActionListener(this);
		saveButton.removeActionListener(this);
		testButton.removeActionListener(this);
		editRecipientsButton.removeActionListener(this);
		editor.removeKeyListener(this);
		editor.removeCaretListener(this);
		removeWindowListener(this);
	}

	/**
	 * The location is saved first, while the window still exists. The listeners are removed before
	 * any open image dialog is closed, and the dialog is then hidden and disposed.
	 */
	public final void close() {
		ImManager.debugLogWithTime("   DEBUG ADDMSG: Close() ", true);
		ConfigStore.setAddmsgPos(ImManager.config.userSettings, getLocation());
		WindowRegistry.unregister(this);
		removeListeners();
		if (imageDialog != null) {
			if (imageDialog.isVisible()) {
				imageDialog.closeDialog();
			}
			imageDialog = null;
		}
		setVisible(false);
		dispose();
	}

	private final void repaintEditor() {
		editor.repaint();
		editor.requestFocus();
	}

	/**
	 * Tab changes need no handling.
	 */
	public final void stateChanged(ChangeEvent e) {
	}

	/**
	 * Commands are compared with ==, so "ok", "help" and "cancel" match only when the button bar
	 * passes the same String instances as these literals. Every other control is told apart by its
	 * source.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		String cmd = e.getActionCommand();
		
		if (cmd == "ok") {
			sendMessage();
		} else if (source == addImageButton) {
			addImage();
		} else if (source == addLinkButton) {
			addLink();
		} else if (source == boldButton || source == underlineButton || source == italicButton) {
			editor.requestFocus();
		} else if (source == attachButton || source == addAttachmentButton) {
			attachFile();
		} else if (source == removeAttachmentButton) {
			removeAttachments();
		} else if (source == loadButton) {
			openFile(e);
		} else if (source == saveButton) {
			saveFile();
		} else if (source == editRecipientsButton) {
			editRecipients();
			// editRecipients replaces the vector, so the model has to be pointed at the new one.
			recipientModel.setItems(recipients);
		} else if (cmd == "help") {
			HelpLauncher.showHelp("sendalert_publishtopic");
		} else if (cmd == "cancel") {
			close();
		} else if (source == testButton) {
			testUrl();
		} else if ((source == fontSizeCombo) || (source == backColorCombo) || (source == fontColorCombo) || (source == fontFamilyCombo)) {
			ImManager.debugLog("AddMsg.actionPerformed(): Action performed on Combo");
			// Any combo change reads all four combos into the format fields and applies them
			// together, so the editor always gets a consistent format.
			backColor = ColorTable.backgroundColors[backColorCombo.getSelectedIndex()].getColor();
			fontColor = ColorTable.colors[fontColorCombo.getSelectedIndex()].getColor();
			fontFamily = (String) fontFamilyCombo.getSelectedItem();
			fontSize = Integer.parseInt((String)fontSizeCombo.getSelectedItem());
			applyFormat();
			editor.requestFocus();
		}
	}

	/**
	 * The selected indices come in ascending order, and each removal shifts later items down by
	 * one. Selecting [1, 3] therefore removes index 1, then index 3 - 1 = 2, which held the
	 * original item 3.
	 */
	private final void removeSelectedRecipients() {
			int[] selected = recipientList.getSelectedIndices();
			for (int i = 0; i < selected.length; i++) {
				recipients.removeElementAt(selected[i] - i);
		}
		recipientList.clearSelection();
		recipientModel.setItems(recipients);
	}

	public final void windowOpened(WindowEvent e) {}
	public final void windowClosed(WindowEvent e) {}
	public final void windowActivated(WindowEvent e) {}
	public final void windowDeactivated(WindowEvent e) {}
	public final void windowDeiconified(WindowEvent e) {}
	public final void windowIconified(WindowEvent e) {}
	/**
	 * The close box uses the same path as Cancel.
	 */
	public final void windowClosing(WindowEvent e) {
		close();
	}
	
	      	
 	/**
 	 * Enter in the subject field sends the message. Enter in the editor reapplies the stored
 	 * format so the new line keeps it. Delete in the recipient list removes the selected
 	 * recipients.
 	 */
 	public final void keyPressed(KeyEvent e) {
    	Object source = e.getSource();
    	
    	int keyCode = e.getKeyCode();
    	int modifiers = e.getModifiers();
    	// send message on enter
    	if (source==subjectField && keyCode==KeyEvent.VK_ENTER) {
    		sendMessage();
    	} else if (source==editor && keyCode==KeyEvent.VK_ENTER) {
    		ImManager.debugLog("AddMsg.java: keyPressed: calling setTxtFormat() on enter key");
			ImManager.debugLog("font size reset to: " + fontSize);
    		applyFormat();
    	}
    	else if (source==recipientList && keyCode==KeyEvent.VK_DELETE) {
    		removeSelectedRecipients();
    	}
		else if (source == editor && keyCode == KeyEvent.VK_BACK_SPACE)
		{
			// At position 1 the caret listener is detached while the caret is moved to 2 and back,
			// so these moves do not overwrite the format fields. If position 2 is out of range,
			// setCaretPosition throws, and the editor is cleared and reformatted. The listener is
			// reattached on both paths.
			if (editor.getCaretPosition() == 1)
			{
				editor.removeCaretListener(this);
				try
				{
					editor.setCaretPosition(2);
					editor.setCaretPosition(1);
				}
				catch (Exception ex)
				{
					resetEditor();
					applyFormat();
				}
				editor.addCaretListener(this);
			}
		}	    	
 	}
     
 	public final void keyReleased(KeyEvent e){}
	public final void keyTyped(KeyEvent e){}
	
	/**
	 * sendMessage treats a caret at position 0 as meaning that nothing has been typed.
	 */
	public final boolean isCaretAtStart(){
		return editor.getCaretPosition()==0;
	}
	
	final void openFile(ActionEvent e) {
		tabbedPane.setSelectedIndex(0);
		String fileName = chooseHtmlFile();
		if (fileName != null) {
			editor.setEditable(false);
			editor.setDocument(editor.getEditorKit().createDefaultDocument());
			PageLoader.loadPage(editor, "file:///" + fileName);
		}
	}

	/** 
	 * Enables the remove button when an attachment is selected,
	 * disables it when the selection is blank.
	 */
	public final void valueChanged(ListSelectionEvent lse) {
		// With single selection, the remove button is enabled exactly when an attachment is
		// selected.
		if (lse.getSource()==this.attachmentList)
			this.removeAttachmentButton.setEnabled(!attachmentList.isSelectionEmpty());
	}
	
		
	public final void showFontAttributes() {
		ImManager.debugLog("AddMsg.showFontAttributes(): Starting");

		// The toggle buttons are set directly from the attributes at the caret.
		boldButton.setSelected(EditorUtil.isBold(editor));
		italicButton.setSelected(EditorUtil.isItalic(editor));
		underlineButton.setSelected(EditorUtil.isUnderline(editor));

		// suspend the action listeners while the combos are updated,
		// so that setting the selection does not call actionPerformed.
		fontFamilyCombo.removeActionListener(this);
		fontColorCombo.removeActionListener(this);
		fontSizeCombo.removeActionListener(this);

		// font family and color
		fontFamilyCombo.setSelectedItem(EditorUtil.getFontFamily(this.editor));
		// The color index comes from looking the editor color up in ColorTable.colors. A family or
		// size that is not in its combo leaves that combo's selection unchanged.
		fontColorCombo.setSelectedIndex(ColorTable.indexOf(ColorTable.colors, EditorUtil.getFontColor(this.editor)));	
		ImManager.debugLog("AddMsg.showFontAttributes(): cmbFontSize: " + String.valueOf(EditorUtil.getFontSize(editor)));
		fontSizeCombo.setSelectedItem(String.valueOf(EditorUtil.getFontSize(editor)));

		// reconnect action listener.
		fontSizeCombo.addActionListener(this);
		fontColorCombo.addActionListener(this);
		fontFamilyCombo.addActionListener(this);
	}

	/**
	 * Captures the attributes at the caret, together with the background, into the format fields
	 * that applyFormat replays.
	 */
	private final void saveFormat() {
		ImManager.debugLog("DEBUG: saveTxtFormat(), font size: "
				+ EditorUtil.getFontSize(editor));

		this.bold = EditorUtil.isBold(editor);
		this.underline = EditorUtil.isUnderline(editor) ;
		this.italic = EditorUtil.isItalic(editor);
		this.fontSize = EditorUtil.getFontSize(editor);
		this.fontColor = EditorUtil.getFontColor(editor);
		this.backColor = editor.getBackground();
		this.fontFamily = EditorUtil.getFontFamily(editor);
	}

	/**
	 * Pushes every format field back into the editor. Called after Enter, image insertion, combo
	 * changes and initialization.
	 */
	private final void applyFormat() {		
		EditorUtil.setBold(editor, bold);
		EditorUtil.setUnderline(editor, underline);
		EditorUtil.setItalic(editor, italic);
		EditorUtil.setFontSize(editor, fontSize);
		EditorUtil.setFontColor(editor, fontColor);
		EditorUtil.setFontFamily(editor, fontFamily);
		editor.setBackground(backColor);
	}
	
	/**
	 * Swaps in a fresh document when PlatformUtil reports JDK 1.3 or 1.4, and clears the text
	 * otherwise.
	 */
	private final void resetEditor(){
		if(PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4())
    		editor.setDocument(editor.getEditorKit().createDefaultDocument());
    	else
    		editor.setText("");			
	}

	/**
	 * Every caret move copies the editor's attributes into the format fields and then shows them
	 * in the toolbar. This keeps the fields in step with the text at the caret. The whole editor
	 * text is written to the debug log on each move.
	 */
	public final void caretUpdate(CaretEvent e) {
		if (e.getSource() == this.editor) {
			ImManager.debugLog("DEBUG: caretUpdate(), font size: "
					+ EditorUtil.getFontSize(editor));
			ImManager.debugLog(" Text Content: " + editor.getText());
			ImManager.debugLog("CaretPosn: " + editor.getCaretPosition());

			this.saveFormat();
			// show the font attributes (b, i, font size combo, etc.)
			showFontAttributes();
		}
	}

	/**
	 * Lets code in the same package reapply the dialog's stored format, since applyFormat is
	 * private.
	 */
	static final void reapplyFormat(MessageComposeDialog dialog) {
		dialog.applyFormat();
	}

}
