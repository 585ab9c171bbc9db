/*
 * Holds a moderated room's queue of questions posted by users. Each question is a Vector of time,
 * sender display name, full text and a plain-text preview, kept in questions and shown through
 * RoomTableModel; questionsOf hands that same Vector to other classes. Accept sends each selected
 * question to the room through chatController and drops it, reject only drops it, and help opens
 * the "modchat" topic. A vertical split puts the table above a read-only HTML detail pane, which
 * flush prints and refresh copies to the clipboard.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HTMLConverter;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.html.HTML;

/**
 * A chat panel for a moderated room. The panel displays end-user posted questions and allows the moderator 
 * to accept or reject them. An accepted question is sent as a message to the room.
 */

public class QuestionPanel extends JPanel implements ActionListener, ChatView {
    static SafeResourceBundle labelBundle = ChatManager.chatBundle;
    /**
     * Stays null if opening the bundle in the static block throws.
     */
    static SafeResourceBundle brandBundle = null;
    /**
     * The longest preview kept, in characters: a 150-character plain text is cut to its first 100.
     */
    static final int maxPreviewLength = 100;
    JFrame owner;
    private RoomTableModel questionTableModel;
    private HTMLConverter htmlConverter;
    /**
     * One Vector per pending question, in arrival order; table row indices are used directly as
     * indices into it.
     */
    private Vector questions;
    private static final int columnFrom = 0;
    private static final int columnQuestion = 1;
    private static final int columnDate = 2;
    private static final int columnAnswer = 3;
    RoomView chatController;
    JSplitPane splitPane;
    /**
     * Its initial 5 by 1 model is replaced in initTableModel.
     */
    JTable questionTable = new JTable(5, 1);
    JScrollPane tableScroll = new JScrollPane();
    JPanel tablePanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton acceptButton = new JButton();
    JButton rejectButton = new JButton();
    JButton helpButton = new JButton();

    
    JPanel detailPanel = new JPanel();
    JScrollPane detailScroll = new JScrollPane();
    JTextPane detailPane = new JTextPane();

    static {
        try {
            brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");
        } catch (Exception e) {
        } // ignore

    }

    /**
     * The questions Vector and the layout exist before initTableModel installs the table model.
     */
    public QuestionPanel(RoomView chatController, JFrame owner) {
        this.owner = owner;
        this.chatController = chatController;

        questions = new Vector();
        htmlConverter = new HTMLConverter();
        buildLayout();
        initTableModel();
    }

    /**
     * This method constructs the layout using swing This method instantiates other components
     */

    private final void buildLayout() {
        this.setLayout(new BorderLayout(0, 0));
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, detailPanel);
        // The table gets 70 percent of any extra height and the detail pane 30 percent.
        splitPane.setResizeWeight(0.7);
        this.add("Center", splitPane);
        tablePanel.setLayout(new GridLayout(1, 0, 0, 0));
        tableScroll.setViewportView(questionTable);
        tablePanel.add(tableScroll);
        detailPanel.setLayout(new BorderLayout());
        detailScroll.setViewportView(detailPane);
        detailPanel.add("Center", detailScroll);
        detailPane.setContentType("text/html");
        detailPane.setEditorKit(new HtmlEditorKit());
        detailPane.setEditable(false);
        // The extra key listener is added only when debug logging is on.
        if (ImManager.debugLogging) {
            detailPane.addKeyListener(new RoomListHelper(this));
        }
        
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(acceptButton);
        buttonPanel.add(rejectButton);
        buttonPanel.add(helpButton);
        
        acceptButton.setText(labelBundle.getString("ChatPanel_accept"));
        acceptButton.setEnabled(false);
        rejectButton.setText(labelBundle.getString("ChatPanel_reject"));
        rejectButton.setEnabled(false);
        helpButton.setText(labelBundle.getString("ChatPanel_helpmod"));

        detailPanel.add("South", buttonPanel);

        acceptButton.addActionListener(this);
        rejectButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    /**
     * This method initializes the table model used by the question table
     */

    private final void initTableModel() {
        questionTableModel = new RoomTableModel(this, null);
        questionTable.setModel(questionTableModel);

        questionTable.setCellSelectionEnabled(false);
        questionTable.setRowSelectionAllowed(true);
        questionTable.getTableHeader().setReorderingAllowed(false);
        questionTable.sizeColumnsToFit(2);
        // Several rows may be selected, so one press accepts or rejects many questions.
        questionTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        questionTable.setRowHeight(20);
        // Widths are 75, 475 and 50 for the sender, question and date columns.
        TableColumns.configureColumn(questionTable, 0, true, 75, labelBundle.getString("ChatPanel_question_from"));
        TableColumns.configureColumn(questionTable, 1, true, 475, labelBundle.getString("ChatPanel_questions"));
        TableColumns.configureColumn(questionTable, 2, true, 50, labelBundle.getString("ChatPanel_question_date"));
        questionTable.getSelectionModel().addListSelectionListener(new ModeratedRoomSelectionListener(this));

    }

    /**
     * Return the number of questions posted by end-users
     */

    public final int getQuestionCount() {
        return questions.size();
    }

    /**
     * Add a new question. The question is displayed in the table, along with a text preview.
     * @param sender is the iIMUser of the end-user posting the question
     * @param text the question's text
     */

    public final void addQuestion(iIMUser sender, String text) {
        Vector v = new Vector();
        // Positions are 0 time, 1 sender name, 2 full text and 3 preview; acceptSelected reads
        // positions 1 and 2.
        v.add(0, TableColumns.currentTime());
        // The sender must also be an iIMPrincipal, or this cast fails.
        v.add(1, ((iIMPrincipal) sender).getDisplayName());
        v.add(2, text);
        // The preview is the text converted to plain text and then truncated; a 40-character text
        // stays whole.
        String preview = htmlConverter.convertToText(text);
        v.add(3, preview.substring(0, Math.min(preview.length(), maxPreviewLength)));
        questions.addElement(v);
        questionTableModel.fireTableDataChanged();
    }


    /**
     * Send the selected questions to the room and remove them from the table.
     */
    private final void acceptSelected() {
        // JTable returns the selected rows in ascending order, which the removal loop below relies
        // on.
        int selectedRows[] = questionTable.getSelectedRows();

        // When disconnected, a system message is shown, ChatFrame.exitDelay is set to 1000, and
        // nothing is sent or removed.
        if (!ImManager.connectionFactory.isConnected()) {
            String msg = labelBundle.getString("Your_Connection_was_lost_to_the_server");
            chatController.showSystemMessage(msg);
            ChatFrame.exitDelay = 1000;
            return;
        }

        String text = null;
        for (int i = 0; i < selectedRows.length; i++) {
            
            // Optionally prefix the sender's name, styled by the brand settings
            StringBuffer sb = new StringBuffer();
            // With showPostUser set, the message starts as " <font style='...'>[Name]</font>",
            // with the style taken from the brand bundle, followed by a space and the question
            // text.
            if (ImManager.showPostUser) {
                sb.append(" ");
                sb.append(new StringBuffer().append("<").append(HTML.Tag.FONT).append(" ").append(HTML.Attribute.STYLE).append("='").append(brandBundle.getString("message.moderated.header.style.sender")).append("'>").toString());
                sb.append("[");
                // Sender
                sb.append((String) ((Vector) questions.get(selectedRows[i])).get(1));
                sb.append("]");
                sb.append(new StringBuffer().append("</").append(HTML.Tag.FONT).append(">").toString());

            }
            sb.append(" ");
            // Question text
            sb.append((String) ((Vector) questions.get(selectedRows[i])).get(2));
            String completeText = sb.toString();
            // Convert RTF font sizes to HTML and turn links into anchors
            completeText = HtmlUtility.convertRTFFontSizesToHTML(completeText);
            completeText = HtmlUtility.convertLinks(completeText);
            // Sends one room message per selected question, in ascending row order.
            chatController.sendRoomMessage(completeText);
        }
        int resetSelection = 0;
        int index = 0;
        for (int i = 0; i < selectedRows.length; i++) {
            // Each earlier removal shifts later rows up by one, so the count removed so far is
            // subtracted: rows {1, 3, 4} remove index 1, then 3 - 1 = 2, then 4 - 2 = 2.
            index = selectedRows[i] - resetSelection;
            ((Vector) questions.get(index)).removeAllElements();
            questions.removeElementAt(index);
            resetSelection++;
        }
        // The send sound plays once per press, even when no row was selected and nothing was sent.
        SoundManager.playSound(SoundManager.SEND);
        questionTableModel.fireTableDataChanged();
    }

    /**
     * Remove the selected questions from the table.
     */
    private final void rejectSelected() {
        int selectedRows[] = questionTable.getSelectedRows();
        int resetSelection = 0;
        int index = 0;
        for (int i = 0; i < selectedRows.length; i++) {
            // Uses the same index shifting as acceptSelected, so rows {0, 2} remove index 0 and
            // then 2 - 1 = 1.
            index = selectedRows[i] - resetSelection;
            ((Vector) questions.get(index)).removeAllElements();
            questions.removeElementAt(index);
            resetSelection++;
        }
        // One data-changed event redraws the whole table after all removals.
        questionTableModel.fireTableDataChanged();
    }

    /*
     *  Action listener
     */
    public final void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == acceptButton) {
            acceptSelected();
        } else if (source == rejectButton) {
            rejectSelected();
        } else if (source == helpButton) {
            HelpLauncher.showHelp("modchat");
        }

    }

    /**
     * Send the question detail pane to the printer.
     */

    public final void flush() {
        // Prints the detail pane, using the owner frame's title.
        TableColumns.printPane(owner, owner.getTitle(), detailPane);
    }

    /**
     * Copy the entire content of the question detail pane to the system clipboard.
     */

    public final void refresh() {
        // Copies the detail pane's plain text, not its HTML, to the clipboard.
        EditorUtil.copyToClipboard(EditorUtil.getPlainText(detailPane), "");
    }

    // decomposition{ 

    static final Vector questionsOf(QuestionPanel view) {
        // Returns the live Vector, so changes made through it show up in this panel.
        return view.questions;
    }

}
