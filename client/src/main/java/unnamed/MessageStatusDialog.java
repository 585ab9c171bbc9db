/*
 * Shows a table of each recipient of one sent message with that recipient's delivery status and,
 * for a poll, a text summary counting each answer. Three public constructors feed the shared setup
 * constructor. The two multicast ones record the recipient list and subscribe to status events,
 * while the third rebuilds users, statuses and counts from a received message body without
 * subscribing. Status events and poll replies whose ids match this message are passed to
 * StatusChangeTask on the event thread, which reaches this dialog's arrays and vectors through the
 * static accessors at the end. closeDialog unsubscribes, unregisters the window, detaches
 * listeners and disposes the dialog.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * <br> shows the stats of an IM msg
 */

public final class MessageStatusDialog
extends BaseDialog implements MsgStatusListener
{
    static SafeResourceBundle resourceBundle =
    new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * Status labels are read from the bundle once, when the class loads, and handed out through
     * the static getters below.
     */
    private  static final String statusReceived = resourceBundle.getString("MsgStatus_status_received");
    private  static final String statusRead = resourceBundle.getString("MsgStatus_status_read");
    private  static final String statusReceivedButAway = resourceBundle.getString("MsgStatus_status_received_but_away");
    private  static final String statusSent = resourceBundle.getString("MsgStatus_status_sent");
    private  static final String statusUnknown = resourceBundle.getString("MsgStatus_status_unknown");
    private  static final String statusOfflineForwarded = resourceBundle.getString("MsgStatus_status_offline_forwarded");

    /**
     * Created for each dialog and detached again in closeDialog.
     */
    private WindowCloseListener windowListener = new WindowCloseListener(this);
    private ButtonActionListener actionListener = new ButtonActionListener(this);

    private Point     location;
    /**
     * displayNames and uids grow together and hold each user once, keyed by uid, while statuses
     * follows the position of each entry in the recipient or status list, so statuses can be
     * longer than the user list.
     */
    private Vector    displayNames = new Vector();
    private Vector    uids = new Vector();
    private String[]  statuses;
    private Integer[] responseCounts;

    private Message message;
    private StatusTableModel tableModel;
    private Vector  pollAnswers = new Vector();
    private int[] pollCounts;
    /**
     * Running counters handed out by nextResponseIndex and nextStatusIndex.
     */
    private int responseIndex = 0;
    private int statusIndex = 0;
    private boolean showResponses = false;

    static final String receivedKey = resourceBundle.getString("received");
    static final String readKey = resourceBundle.getString("read");

    /* Keys of the status message body */
    public static final String usersKey  = resourceBundle.getString("users");
    /**
     * These body keys come from the bundle, so a body built by buildMessage is read back correctly
     * only where the same bundle text resolves.
     */
    public static final String statusKey = resourceBundle.getString("status");
    public static final String valuesKey = resourceBundle.getString("values");

    /** Creates new MsgStatus for a polling multicast send */
    public MessageStatusDialog(Point loc, Message msg, Vector recipients, Vector pollAnswers)
    {
        this(loc, msg, true);

        this.pollAnswers = pollAnswers;
        // With three answers the array has four slots: slots 0 to 2 count each answer and slot 3
        // counts any other reply.
        this.pollCounts = new int[pollAnswers.size() + 1]; /* 1 extra slot for "other" responses */
        // The delegated constructor has already built responseText, so the summary can be written;
        // with all counts at 0 it lists every answer with 0 and no other-line.
        updatePollSummary();

        // Only the multicast constructors subscribe to status events, and closeDialog
        // unsubscribes; the body-based constructor never listens.
        ImManager.connectionFactory.addMsgStatusListener(this);
        initRecipients(recipients);
        showWindow();
    }

    /** Creates new MsgStatus for a normal multicast send */
    public MessageStatusDialog(Point loc, Message msg, Vector recipients)
    {
        this(loc, msg, false);

        ImManager.connectionFactory.addMsgStatusListener(this);
        initRecipients(recipients);
        showWindow();
    }

    /** Creates new MsgStatus from the users and statuses in the message body */
    public MessageStatusDialog(Point loc, Message msg)
    {
        // Poll display is off here, and responseCounts stays null if the body has no values entry.
        this(loc, msg, false); /* turn OFF showing of responses when creating generically */

        Hashtable   htBody = (Hashtable)msg.getBody();
        Vector userList = (Vector) htBody.get(usersKey);
        Vector statusList  = (Vector) htBody.get(statusKey);
        responseCounts  = (Integer[]) htBody.get(valuesKey);

        loadResponses(statusList,userList);

        // The Close and Help buttons are kept only for the local user's own messages that are not
        // net/poll messages.
        if(!msg.getFrom().getUID().equals(((iIMPrincipal)ImManager.config.me).getUID()) ||
            msg.getContentType().equals("net/poll"))
        {
            /* hide the buttons for non-creator of message and for a net/poll */
            buttonPanel.setVisible(false);
        }

        showWindow();
    }

    /** Common setup of a MsgStatus window */
    public MessageStatusDialog(Point loc, Message msg, boolean isPollMessage)
    {
        this.location = loc;
        this.showResponses = isPollMessage;
        this.message = msg;

        initComponents();
        WindowRegistry.register(this);
    }

    JScrollPane tableScroll;
    JTable table;
    JPanel buttonPanel;
    JButton closeButton;
    JButton helpButton;
    JLabel summaryLabel;
    JScrollPane responseScroll;
    JTextPane responseText;

    /** This method is called from within the constructor to
     * initialize the MessageStatusDialog.
     */
    private final void initComponents()
    {
        tableScroll = new JScrollPane();
        table = new JTable();
        buttonPanel = new JPanel();
        closeButton = new JButton();
        helpButton = new JButton();
        summaryLabel = new JLabel();
        responseScroll = new JScrollPane();
        responseText = new JTextPane();

        // With a null message the title is left unset and the problem is only logged.
        if (message != null)
        {
            setTitle(StringUtility.substitute(
                resourceBundle.getString("MsgStatus_title_"),"__MACRO__",
                    message.getSubject()));
        }
        else
        {
            ImManager.debugLog("MsgStatus.initComponents(): message is null");
        }

        getContentPane().setLayout(new GridBagLayout());

        getRootPane().setDefaultButton(closeButton);

        // Fixed starting size of 600 by 240 pixels; showWindow reveals the dialog later.
        setSize(600, 240);
        setVisible(false);

        tableScroll.setOpaque(true);
        tableScroll.setToolTipText(resourceBundle.getString("scrollStatus_toolTipText").length() != 0 ? resourceBundle.getString("scrollStatus_toolTipText") : null);
        getContentPane().add(tableScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

        table.setToolTipText(resourceBundle.getString("tblStatus_toolTipText").length() != 0 ? resourceBundle.getString("tblStatus_toolTipText") : null);
        tableScroll.setViewportView(table);

        // Poll dialogs add the summary label and the read-only answer pane at rows 1 and 2, and
        // turn off column auto-resize so the table scrolls horizontally when needed.
        if (showResponses)
        {
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            summaryLabel.setText(resourceBundle.getString("summary_responses"));
            summaryLabel.setLabelFor(responseScroll);
            getContentPane().add(summaryLabel, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 2, 5), 0, 0));

            responseText.setEditable(false);
            responseText.setLogicalStyle(TextStyles.getDefaultStyle());
            responseScroll.setOpaque(true);
            responseScroll.setToolTipText(resourceBundle.getString("scrollStatus_toolTipText").length() != 0 ? resourceBundle.getString("scrollStatus_toolTipText") : null);
            responseScroll.setViewportView(responseText);

            getContentPane().add(responseScroll, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        }

        closeButton.setText(resourceBundle.getString("btnClose_text"));
        // charAt(0) needs a non-empty mnemonic string in the bundle, or construction fails with
        // StringIndexOutOfBoundsException.
        closeButton.setMnemonic(resourceBundle.getString("btnClose_text_M").charAt(0));
        closeButton.setActionCommand(resourceBundle.getString("btnClose_actionCommand"));
        closeButton.setToolTipText(resourceBundle.getString("btnClose_toolTipText").length() != 0 ? resourceBundle.getString("btnClose_toolTipText") : null);
        buttonPanel.add(closeButton);

        helpButton.setText(resourceBundle.getString("btnHelp_text"));
        helpButton.setMnemonic(resourceBundle.getString("btnHelp_text_M").charAt(0));
        helpButton.setActionCommand(resourceBundle.getString("btnHelp_actionCommand"));
        helpButton.setToolTipText(resourceBundle.getString("btnHelp_toolTipText").length() != 0 ? resourceBundle.getString("btnHelp_toolTipText") : null);
        buttonPanel.add(helpButton);

        buttonPanel.setToolTipText(resourceBundle.getString("pnlButtons_toolTipText").length() != 0 ? resourceBundle.getString("pnlButtons_toolTipText") : null);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        // The button row sits at row 3 below the optional poll rows, anchored to the bottom and
        // not stretched.
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

        closeButton.addActionListener(actionListener);
        helpButton.addActionListener(actionListener);
    }

    /** tabulates the answers to display in the text pane */
    final public void updatePollSummary()
    {
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < pollAnswers.size(); index++)
        {
            // Each answer line fills __MACRO__ with the answer text and __MACRO1__ with its count;
            // lines are joined by the line separator, with none after the last.
            sb.append(StringUtility.substitute(StringUtility.substitute(
                    resourceBundle.getString("poll_summary_answer_"),"__MACRO__",
                    ((String) pollAnswers.get(index))),
                        "__MACRO1__", String.valueOf(pollCounts[index])));
            if(index != pollAnswers.size() - 1)
            {
                sb.append(StringUtility.lineSeparator);
            }
        }
        // The last slot holds replies that match no answer, and its line is added only when at
        // least one arrived; for answers Yes and No with counts 2, 1 and 0 the text is two lines
        // and no other-line.
        if(pollCounts[pollAnswers.size()] > 0)
        {
            sb.append(StringUtility.lineSeparator);
            sb.append(StringUtility.substitute(
               resourceBundle.getString("poll_summary_other_"), "__MACRO__",
              String.valueOf(pollCounts[pollAnswers.size()])));
        }
        responseText.setText(sb.toString());
    }

    private final void loadResponses(Vector statusList, Vector userList)
    {
        // Statuses are copied in list order and are not deduplicated, unlike the users below.
        statuses = new String[statusList.size()];
        statusList.copyInto(statuses);

        for (int i = 0; i < userList.size(); i++)
        {
            // Each entry must be an iIMUser, or the cast fails.
            iIMPrincipal user = (iIMUser) userList.elementAt(i);
            if (!uids.contains(user.getUID()))
            {
                uids.addElement(user.getUID());
                displayNames.addElement(user.getDisplayName());
            }
        }
    }

    /** Called from multicast send to record the list of recipients */
    private final void initRecipients(Vector recipients)
    {
        // Both arrays get one slot per recipient, and every entry of responseCounts starts as
        // null.
        statuses = new String[recipients.size()];
        responseCounts = new Integer[recipients.size()];

        for (int i = 0; i < recipients.size(); i++)
        {
            iIMPrincipal user = (iIMUser) recipients.elementAt(i);
            if (!uids.contains(user.getUID()))
            {
                uids.addElement(user.getUID());
                displayNames.addElement(user.getDisplayName());
                // Only a uid's first appearance is marked sent, and later duplicates get an empty
                // status; for recipients A, B, A, uids becomes A, B and statuses becomes sent,
                // sent, empty.
                statuses[i] = statusSent;
            }
            else
            {
                statuses[i] = "";
            }
        }
    }

    private final void showWindow()
    {
        addWindowListener(windowListener);
        // The table model is set up before the window is shown, and setVisible(true) first moves
        // the window to the stored location.
        setIconImage(IconLoader.getFrameIcon(this).getImage());
        initTable();
        setVisible(true);
    }

    static Class jComponentClass;
    private final void initTable()
    {
        tableModel = new StatusTableModel(this, null);
        table.setModel(tableModel);
        // The JComponent class is looked up once and cached in the static field; the renderer and
        // editor apply to columns whose class is JComponent.
        table.setDefaultRenderer((jComponentClass == null ?
            (jComponentClass = classForName("javax.swing.JComponent")) :
                jComponentClass), new StatusCellRenderer());
        table.setDefaultEditor((jComponentClass == null ?
            (jComponentClass = classForName("javax.swing.JComponent")) :
                jComponentClass), new StatusCellEditor());

        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(true);
        table.getTableHeader().setReorderingAllowed(false);

        TableColumns.configureColumn(table, 0, true, 100, resourceBundle.getString("User"));
        TableColumns.configureColumn(table, 1, true, 470, resourceBundle.getString("Status"));

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public final void msgStatusChange(MessageStatusEvent e)
    {
        /** only handle events that belong to our message */
        if (message.getMsgid().equals(e.getMsgid()))
        {
            // Events for other message ids are dropped; matching ones are applied on the Swing
            // event thread, which owns the table and text components.
            SwingUtilities.invokeLater(new StatusChangeTask(this, e));
        }
    }

    /** An answer to this window's poll is counted on the event thread. */
    final void pollAnswered(Message reply)
    {
        // Only poll dialogs have pollCounts, and a reply counts only when its correlation id is
        // this message's id.
        if (pollCounts != null && message.getMsgid().equals(reply.getCorrelationMsgId()))
        {
            SwingUtilities.invokeLater(new StatusChangeTask(this, reply));
        }
    }

    private final void sendStatusRequest()
    {
        MessageFactory.dispatch(buildMessage("net/status"));
    }

    /** Builds a message carrying the current users, statuses and responses */
    private final QueueMsg buildMessage(String contentType)
    {
        QueueMsg send = new QueueMsg();
        // The built message goes to the original recipients under the original subject.
        send.setTo(message.getTo());
        send.setSubject(message.getSubject());

        Hashtable ht = new Hashtable();
        Vector status = new Vector();
        for (int i = 0; i < statuses.length; i++)
        {
            status.addElement(statuses[i]);
        }

        String[] uidArray = new String[uids.size()];
        uids.copyInto(uidArray);
        // Users are resolved from the deduplicated uids through UserCache, so the user list can be
        // shorter than the status list.
        iIMPrincipal[] principals = UserCache.getPrincipals(uidArray);
        Vector userList = new Vector();
        for (int index = 0; index < principals.length; index++)
        {
            userList.addElement(principals[index]);
        }
        ht.put(statusKey, status);
        ht.put(usersKey, userList);
        // Left out when built from a message body that had no values entry.
        if (responseCounts != null)
        {
            ht.put(valuesKey, responseCounts);
        }

        send.setBody(ht);
        send.setContentType(contentType);
        return send;
    }

    public final void closeDialog()
    {
        setVisible(false);
        ImManager.connectionFactory.removeMsgStatusListener(this);

        // The message id is a random int from a generator seeded by another random long, with a
        // negative value flipped to positive.
        Random generator = new Random();
        Long nextNum = new Long(generator.nextLong());
        Random msgNum = new Random(nextNum.longValue());
        int tmp = msgNum.nextInt();
        if (tmp < 0)
        {
            tmp *= -1;
        }

        {
            Message close = buildMessage("status");
            close.setMsgid(Integer.toString(tmp));
            close.setFrom(new iIMQueue(ImManager.config.me));
        }

        // Teardown follows hiding and unsubscribing: the window is unregistered, the listeners
        // added in initComponents and showWindow are removed, and the dialog is disposed.
        WindowRegistry.unregister(this);

        closeButton.removeActionListener(actionListener);
        helpButton.removeActionListener(actionListener);
        removeWindowListener(windowListener);
        dispose();

        iIM.runGarbageCollection();
    }

    /** Moves the window to its location before showing it */
    public final void setVisible(boolean b)
    {
        // Showing the dialog always moves it to the location given at construction, while hiding
        // leaves it where it is.
        if (b == true)
        {
            setLocation(location);
        }
        super.setVisible(b);
    }

    static final Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // A missing class becomes the unchecked NoClassDefFoundError, so initTable needs no
            // try block.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static final Vector getUids(MessageStatusDialog dialog)
    {
        // These accessors return the live objects, not copies, so changes made through them show
        // up in this dialog's state.
        return dialog.uids;
    }

    static final Integer[] getResponseCounts(MessageStatusDialog dialog)
    {
        return dialog.responseCounts;
    }

    static final int nextResponseIndex(MessageStatusDialog dialog)
    {
        // Returns the current counter value and then advances it, so the first call gives 0 and
        // the next gives 1.
        return dialog.responseIndex++;
    }

    static final String getStatusReceived()
    {
        return statusReceived;
    }

    static final int nextStatusIndex(MessageStatusDialog dialog)
    {
        return dialog.statusIndex++;
    }

    static final String getStatusRead()
    {
        return statusRead;
    }

    static final String getStatusReceivedButAway()
    {
        return statusReceivedButAway;
    }

    static final String getStatusOfflineForwarded()
    {
        return statusOfflineForwarded;
    }

    static final String getStatusUnknown()
    {
        return statusUnknown;
    }

    static final Vector getPollAnswers(MessageStatusDialog dialog)
    {
        return dialog.pollAnswers;
    }

    static final int[] getPollCounts(MessageStatusDialog dialog)
    {
        return dialog.pollCounts;
    }

    static final String[] getStatuses(MessageStatusDialog dialog)
    {
        return dialog.statuses;
    }

    static final StatusTableModel getTableModel(MessageStatusDialog dialog)
    {
        return dialog.tableModel;
    }

    static final Vector getDisplayNames(MessageStatusDialog dialog)
    {
        return dialog.displayNames;
    }
}
