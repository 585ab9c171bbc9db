/*
 * A dialog for writing a poll and sending it to a list of recipients. The constructor takes an
 * optional vector of candidate contacts and an optional vector of invitees (null gives an empty
 * one), builds the form, registers itself with WindowRegistry and shows itself. The answers and
 * recipients vectors are shared with their list models, so every edit changes the vector and then
 * tells the model to update the JList. actionPerformed sends button events to adding or removing
 * answers, editing recipients, help, cancel, or submitPoll. submitPoll packs the answer texts into
 * a queue message, opens a status dialog and dispatches the message. close unregisters the window
 * and removes the listeners that initComponents attached.
 */
package unnamed;

import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class PollComposeDialog extends BaseDialog implements ActionListener {
	/**
	 * key listener that removes the selected recipients
	 */
	private RecipientKeyListener keyListener = new RecipientKeyListener(this);
	/**
	 * Wraps the same answers Vector; call refresh after changing answers so the JList shows the
	 * change.
	 */
	private PollOptionsModel answerListModel;
	/**
	 * Backed by the recipients Vector; setItems must be called whenever recipients is changed or
	 * replaced.
	 */
	private SearchResultListModel recipientListModel;
	private ContactCellRenderer recipientRenderer;
	/**
	 * Filled by submitPoll with the text of each answer, in list order; the message body gets a
	 * clone, and MessageStatusDialog gets this Vector.
	 */
	private Vector answerTexts = new Vector(5);
	// answers, 2 are predefined
	private Vector answers=new Vector(2);
	/**
	 * When invitees is given, this is the caller's own Vector, so removing recipients changes it
	 * as well, until editRecipients puts a new Vector in its place.
	 */
	private Vector recipients=null;
	/**
	 * The contacts offered in InviteUsersDialog when recipients are edited; when buddyStrings is
	 * null it is an empty Vector.
	 */
	private Vector candidates=null;
	private JPanel contentPanel;
	private JButton removeAnswerButton;
	private JCheckBox customCheckBox;
	private JList answerList;
	private JScrollPane answerScroll;
	private JList recipientList;
	private JScrollPane recipientScroll;
	private ButtonBar messageBar;
	private JLabel answersLabel;
	private JButton editRecipientsButton;
	private JLabel questionLabel;
	private SearchTextField questionField;
	private JPanel answerButtonPanel;
	private JLabel recipientsLabel;
	private JButton addAnswerButton;
	private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.poll.poll");

	/**
	 * A null buddyStrings or invitees becomes an empty Vector, so later code never has to check
	 * for null.
	 */
	public PollComposeDialog(Point position, Vector buddyStrings, Vector invitees) {
		if (buddyStrings == null) {
			candidates = new Vector(20);
		} else {
			candidates = buddyStrings;
		}
		if (invitees == null) {
			recipients = new Vector(20);
		} else {
			recipients = invitees;
		}
		initComponents();
		WindowRegistry.register(this);
	}

	private final void initComponents() {
		// The two default answers are created with the flag false, while answers the user adds are
		// created with true.
		answers.addElement(new PollAnswer(this, bundle.getString("common_answer_yes"), false));
		answers.addElement(new PollAnswer(this, bundle.getString("common_answer_no"), false));

		recipientsLabel = new JLabel();
		recipientScroll = new JScrollPane();
		recipientList = new JList();
		editRecipientsButton = new JButton();
		questionField = new SearchTextField();
		answersLabel = new JLabel();
		answerScroll = new JScrollPane();
		// This first model built from answers is replaced further down by a PollOptionsModel over
		// the same Vector.
		answerList = new JList(answers);
		answerButtonPanel = new JPanel();
		addAnswerButton = new JButton();
		removeAnswerButton = new JButton();
		customCheckBox = new JCheckBox();
		messageBar = new ButtonBar(this);
		// The meaning of the default button comes from ButtonBar; actionPerformed
		// expects its buttons to fire the commands "ok", "cancel" and "help".
		messageBar.setDefaultButton(ButtonBar.CANCEL);
		getContentPane().setLayout(new GridBagLayout());
		String dlgTitle = bundle.getString("PollUserCreation_title");
		this.setTitle(dlgTitle);
		this.getAccessibleContext().setAccessibleDescription(dlgTitle);
		this.addWindowListener(new PollWindowListener(this));

		

		recipientsLabel.setText(bundle.getString("lblRecipients_text"));
		recipientsLabel.setLabelFor(recipientList);
		// GridBagConstraints.REMAINDER is 0, so used as gridy it puts the label, the recipient
		// scroll pane and the edit button in row 0. The button's gridwidth of 0 ends that row, and
		// only the scroll pane has weight, so it takes the spare space.
		this.getContentPane().add(
		recipientsLabel,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		GridBagConstraints.REMAINDER,
		1,
		1,
		0.0,
		0.0,
		GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE,
		new Insets(2, 5, 2, 5),
		0,
		0));

		recipientScroll.setViewportView(recipientList);
		this.getContentPane().add(
		recipientScroll,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		GridBagConstraints.REMAINDER,
		1,
		1,
		1.0,
		1.0,
		GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH,
		new Insets(2, 5, 2, 5),
		0,
		0));

		CheckBoxFactory.configureButton(
		editRecipientsButton,
		bundle,
		"btnEditRecipients_text",
		"btnEditRecipients_text_M",
		null,
		null);
		this.getContentPane().add(
		editRecipientsButton,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		GridBagConstraints.REMAINDER,
		0,
		1,
		0.0,
		0.0,
		GridBagConstraints.NORTHWEST,
		GridBagConstraints.NONE,
		new Insets(2, 5, 2, 5),
		0,
		0));

		// The rows below the recipients are numbered explicitly: question label 1, question field
		// 2, answers label 3, answer list 4, answer buttons 5, custom check box 6 and button bar
		// 7.
		questionLabel = CheckBoxFactory.createLabel(bundle, "lblPollQuestion_text", "lblPollQuestion_text_M", questionField);
		questionLabel.setToolTipText(bundle.getString("lblPollQuestion_toolTipText").length() != 0 ? bundle.getString("lblPollQuestion_toolTipText") : null);
		this.getContentPane().add(
		questionLabel,
		new GridBagConstraints(
		0,
		1,
		0,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 5),
		0,
		0));

		questionField.setToolTipText(bundle.getString("txtPoll_toolTipText").length() != 0 ? bundle.getString("txtPoll_toolTipText") : null);
		this.getContentPane().add(
		questionField,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		2,
		0,
		1,
		1.0,
		0.0,
		GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 5),
		0,
		0));

		answersLabel.setText(bundle.getString("lblPollAnswers_text"));
		answersLabel.setLabelFor(answerList);
		this.getContentPane().add(
		answersLabel,
		new GridBagConstraints(
		0,
		3,
		0,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 5),
		0,
		0));

		answerListModel = new PollOptionsModel(answerList,answers);
		answerList.setModel(answerListModel);
		// With single selection, removeSelectedAnswers gets at most one index.
		answerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		answerList.setToolTipText(bundle.getString("lstAnswers_toolTipText").length() != 0 ? bundle.getString("lstAnswers_toolTipText") : null);
		answerScroll.setViewportView(answerList);
		this.getContentPane().add(
		answerScroll,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		4,
		0,
		1,
		1.0,
		1.0,
		GridBagConstraints.WEST,
		GridBagConstraints.BOTH,
		new Insets(2, 5, 2, 5),
		0,
		0));

		// Add and remove sit side by side in row 0 of the inner panel with the same weightx, so
		// they split its width equally.
		answerButtonPanel.setLayout(new GridBagLayout());
		CheckBoxFactory.configureButton(
		addAnswerButton,
		bundle,
		"btnAddAnswer_text",
		"btnAddAnswer_text_M",
		"btnAddAnswer_actionCommand",
		"btnAddAnswer_toolTipText");
		answerButtonPanel.add(
		addAnswerButton,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		0,
		1,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 0, 2, 5),
		0,
		0));

		CheckBoxFactory.configureButton(
		removeAnswerButton,
		bundle,
		"btnRmvAnswer_text",
		"btnRmvAnswer_text_M",
		"btnRmvAnswer_actionCommand",
		"btnRmvAnswer_toolTipText");
		answerButtonPanel.add(
		removeAnswerButton,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		0,
		1,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 0),
		0,
		0));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2, 5, 2, 5);
		gridBagConstraints.weightx = 1.0;

		this.getContentPane().add(
		answerButtonPanel,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		5,
		0,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 5),
		0,
		0));

		customCheckBox.setActionCommand(bundle.getString("chkCustom_actionCommand"));

		// Each check box property is applied only when its bundle string is non-empty, so missing
		// texts leave the Swing defaults in place.
		String mnemonic = bundle.getString("chkCustom_text_M");
		if (mnemonic != null && mnemonic.length() > 0)
			customCheckBox.setMnemonic(mnemonic.charAt(0));

		String toolTipText = bundle.getString("chkCustom_toolTipText");
		if (toolTipText != null && toolTipText.length() > 0)
			customCheckBox.setToolTipText(toolTipText);

		String text = bundle.getString("chkCustom_text");
		if (text != null && text.length() > 0)
			customCheckBox.setText(text);

		this.getContentPane().add(
		customCheckBox,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE,
		6,
		0,
		1,
		1.0,
		0.0,
		GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL,
		new Insets(2, 5, 2, 5),
		0,
		0));

		this.getContentPane().add(
		messageBar,
		new GridBagConstraints(
		GridBagConstraints.RELATIVE, 7, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// This call comes after the CANCEL call above, so OK is the default button set last.
		messageBar.setDefaultButton(ButtonBar.OK);
		this.setResizable(false);

		this.setIconImage(IconLoader.getFrameIcon(this).getImage());
		// Centres the 482 by 462 window on the screen; on a 1920 by 1080 screen the top-left
		// corner ends up at (719, 309).
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(
		(scrSize.width - 482) / 2,
		(scrSize.height - 462) / 2);
		this.setSize(new Dimension(482, 462));
		// removeListeners takes off these four listeners again; a listener added here needs a
		// matching removal there.
		addAnswerButton.addActionListener(this);
		removeAnswerButton.addActionListener(this);
		recipientList.addKeyListener(keyListener);
		editRecipientsButton.addActionListener(this);
		// setItems is called again after the model is attached, so the list shows the recipients
		// passed to the constructor.
		recipientListModel = new SearchResultListModel(recipientList, recipients, true);
		recipientRenderer = new ContactCellRenderer(recipientListModel);
		recipientList.setCellRenderer(recipientRenderer);
		recipientList.setModel(recipientListModel);
		recipientListModel.setItems(recipients);
		this.setVisible(true);
	}

	/**
	 * read answers from jlist
	 */
	public final void collectAnswers(){
		ListModel answers = answerList.getModel();
		int count = 0;
		for(int i=0;i<answers.getSize();i++){
			PollAnswer answer = (PollAnswer) answers.getElementAt(i);
		}
	}
	/**
	 * add an option to poll options
	 */
	private final void addAnswer() {
		// A null result (the input dialog was cancelled) or an empty string adds nothing. The text
		// is not checked against existing answers, so the same answer can appear twice.
		String answer = JOptionPane.showInputDialog(this, bundle.getString("Enter_an_Answer"));
		if (answer == null || answer.equals("")) {
			return;
		}
		answers.add(new PollAnswer(this, answer,true));
		this.answerListModel.refresh();
	}
	/**
	 * removes selected answers
	 */
	private void removeSelectedAnswers() {
		int[] selection =  answerList.getSelectedIndices();
		int dels = 0;
		for(int i=0;i<selection.length;i++){
			// getSelectedIndices returns indices in increasing order, and each removal moves later
			// rows up by one, hence the dels offset. For selection [1, 3], element 1 is removed
			// first and then index 3-1=2, which is the row that was at 3.
			int select =  selection[i]-dels;
			this.answers.removeElementAt(select);
			dels++;
		}
		this.answerListModel.refresh();
	}
	private void editRecipients() {
		ImManager.debugLog("viewing Recipients");
		// The modal InviteUsersDialog blocks in setVisible; whatever getExpandedRecipients returns
		// afterwards becomes the new recipients Vector and is passed to the model.
		InviteUsersDialog viewDialog = new InviteUsersDialog(this, recipients, candidates, true);
		viewDialog.setTitle(bundle.getString("titleAddRecipients"));
		viewDialog.setModal(true);
		viewDialog.setVisible(true);
		recipients = ImManager.toVector(viewDialog.getExpandedRecipients());
		recipientListModel.setItems(recipients);
	}
	/**removes selected recipients fo poll
	 * 
	 */
	private void removeSelectedRecipients() {
		int[] selection = recipientList.getSelectedIndices();
		for (int i = 0; i < selection.length; i++) {
			// Uses the same offset as removeSelectedAnswers: for selection [0, 2], index 0 is
			// removed and then 2-1=1.
			recipients.removeElementAt(selection[i] - i);
		}
		// Selection is cleared before the model is updated, because the old indices now point at
		// rows that have moved.
		recipientList.clearSelection();
		recipientListModel.setItems(recipients);
	}
	/**
	 * creates poll message and dispatch
	 */
	private final boolean submitPoll() {
		// With no recipients the user is warned and false is returned, so actionPerformed leaves
		// the dialog open.
		if (recipients.size() == 0) {
			JOptionPane.showMessageDialog(this, bundle.getString("There_are_no_users_in_the_Recipient_List"));
			return false;
		}
		for (int i = 0; i < answers.size(); i++) {
			PollAnswer option = (PollAnswer) answers.get(i);
			answerTexts.add(option.toString());
		}

		// BODY holds a clone of the answer texts. CUSTOM is added with an empty value only when
		// the check box is selected, so its presence is the signal.
		Hashtable multimedia = new Hashtable(2);
		multimedia.put ("BODY", answerTexts.clone());
		if (customCheckBox.isSelected())
			multimedia.put ("CUSTOM", ""); 
		// Builds the queue message with the type string "net/poll" and the question text, using
		// the multimedia map above as its content.
		QueueMsg msg=MessageFactory.createQueueMessage(multimedia, "net/poll", questionField.getText(), true, 0L);
		 // The status dialog is opened at (10, 10) with the same message, recipients and answer
		 // texts before the message is dispatched.
		 new MessageStatusDialog(new Point(10,10), msg, recipients, answerTexts);
		MessageFactory.dispatchTo(msg, recipients);
		return true;
	}
	
	/**
	 * removes listeners
	 */
	private final void removeListeners(){
		addAnswerButton.removeActionListener(this);
		removeAnswerButton.removeActionListener(this);
		editRecipientsButton.removeActionListener(this);
		recipientList.removeKeyListener(keyListener);
	}
	/**
	 * closes dialog and remove listeners
	 */
	public final void close() {
		// Unregisters from WindowRegistry to match the register call in the constructor, and
		// removes the listeners before the dialog is disposed.
		WindowRegistry.unregister(this);
		removeListeners();
		setVisible(false);
		dispose();
	}

	public final void actionPerformed(ActionEvent event) {
		Object obj = event.getSource();
		String command = event.getActionCommand();
		// The add and remove buttons are matched by source, since their action commands come from
		// the bundle. "ok" closes only after submitPoll succeeds, and the edit button is checked
		// last, also by source.
		if (obj == addAnswerButton) {
			addAnswer();
		} else if (obj == removeAnswerButton) {
			removeSelectedAnswers();
		} else if (command == "ok") {
			if (submitPoll()) {
				close();
			}
		} else if (command == "cancel") {
			close();
		} else if (command == "help") {
			HelpLauncher.showHelp("polluser");
		} else if (obj == editRecipientsButton) {
			editRecipients();
		}
	}

	/**
	 * static accessors for the dialog's helper classes
	 */
	static final JList getRecipientList(PollComposeDialog dialog) {
		return dialog.recipientList;
	}

	/**
	 * Lets other classes remove the selected recipients, which also updates the recipient model.
	 */
	static final void removeRecipients(PollComposeDialog dialog) {
		dialog.removeSelectedRecipients();
	}
}
