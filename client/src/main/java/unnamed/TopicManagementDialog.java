/*
 * Shows a window for managing topics. The left list holds the topic ids from MessageStore, sorted,
 * and the right list holds the messages of the selected topic. Buttons add a message to the
 * selected topics, delete or view the selected messages, or change the main window state. The
 * topics and messages vectors back the two lists by row index, so each handler turns a selected
 * row into a value by indexing one of them. Delete and View are enabled only after checkAccess
 * passes, either through the server ACL or because the user can administer. A static flag records
 * whether a dialog is open from the end of initComponents until dispose.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class TopicManagementDialog
extends BaseDialog
implements ActionListener
{       
        //////////////////////////////////////
        // Static Variables
        //////////////////////////////////////

        static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");
        /**
         * Built from topics in loadChannels; refresh and setVisible(true) later replace its items
         * with a new topics vector.
         */
        private SearchResultListModel channelModel;
        /**
         * Built with this dialog; loadMessages calls its refresh each time the messages vector is
         * replaced.
         */
        private MessageListModel messageModel = new MessageListModel(this);
        /**
         * Messages of the selected topic, in messageList row order; deleteSelectedMessages and
         * viewSelectedMessage index it with selected row numbers. loadMessages empties it and then
         * swaps in a new vector, but never leaves it null.
         */
        private Vector messages = new Vector(10);
        /**
         * Parent for AddDestinationDialog and for the delete confirmation dialog.
         */
        private JFrame frame;
        /**
         * Sorted topic ids whose positions must match channelList rows, because selected indices
         * are looked up here with elementAt.
         */
        private Vector topics =new Vector();

        /**
         * Resolved once, when the class loads.
         */
        public static final String noTopicSelectedMsg = 
                resourceBundle.getString("Please_select_a_topic_first");
        public static final String confirmDeleteMsg = 
                resourceBundle.getString("Check_delete_news_channel");

	/**
	 * Static, so it is shared by every instance and reports only whether the last dialog built has
	 * not yet been disposed.
	 */
	private static boolean opened = false;

	//////////////////////////////////////
	// Member Variables
	//////////////////////////////////////

	WindowHandler windowListener = new WindowHandler(this);
                        
        //////////////////////////////////////
        // GUI Components
        //////////////////////////////////////

        JPanel  channelPanel;
        JLabel  channelLabel;
        JScrollPane     channelScroll;
        JList   channelList;

        JPanel  messagePanel;
        JLabel  messageLabel;
        JScrollPane  messageScroll;
        JList   messageList;

        JPanel  optionsPanel;
        JButton adminButton;

        JButton addMessageButton;
        JButton deleteButton;
	JButton	viewButton;

        ButtonBar toolbar;

        //////////////////////////////////////
        // Constructors
        //////////////////////////////////////

        public TopicManagementDialog(JFrame  frame){
                this.frame = frame;
                initComponents();
        }

        //////////////////////////////////////
        // Component Management Methods
        //////////////////////////////////////

        private final void initComponents(){    

                channelPanel = new JPanel();
                channelLabel = new JLabel();
                channelScroll = new JScrollPane();
                channelList = new JList();
                messagePanel = new JPanel();
                messageLabel = new JLabel();
                messageScroll = new JScrollPane();
                messageList = new JList();
                optionsPanel = new JPanel();
                adminButton = new JButton();
                addMessageButton = new JButton();
                deleteButton = new JButton();
		viewButton = new JButton();
                // The bar is built with the CANCEL and HELP flags; actionPerformed handles these
                // by their action commands "cancel" and "help".
                toolbar = new ButtonBar(this, ButtonBar.CANCEL | ButtonBar.HELP);
                
                toolbar.setDefaultButton(ButtonBar.OK);

                String title = resourceBundle.getString("TopicManagement_title");
                
                setTitle(title);
                getAccessibleContext().setAccessibleDescription(title);

                setIconImage(IconLoader.getFrameIcon(this).getImage());

                getContentPane().setLayout(new GridBagLayout());
                
                setSize(585, 375);
		// Only false is safe at this point: the overridden setVisible(true) calls
		// channelModel.setItems, and channelModel stays null until loadChannels runs.
		setVisible(false);

                // An empty resource string becomes null, which turns the tooltip off instead of
                // showing an empty one; the same pattern is repeated for every component below.
                channelPanel.setToolTipText(resourceBundle.getString("pnlNewsChannels_toolTipText").length() != 0? resourceBundle.getString("pnlNewsChannels_toolTipText") : null);
                channelPanel.setLayout(new GridBagLayout());

                // The channel panel takes column 0 and the message panel the next relative cell.
                // Both have weight 1.0, so they share the extra width and height.
                getContentPane().add(channelPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

                channelLabel.setLabelFor(channelList);
                // The mnemonic resource must not be empty, because charAt(0) throws
                // StringIndexOutOfBoundsException on an empty string.
                channelLabel.setDisplayedMnemonic(resourceBundle.getString("lblNewsChannels_text_M").charAt(0));
                channelLabel.setText(resourceBundle.getString("lblNewsChannels_text"));
                channelLabel.setToolTipText(resourceBundle.getString("lblNewsChannels_toolTipText").length() != 0? resourceBundle.getString("lblNewsChannels_toolTipText") : null);
                channelPanel.add(channelLabel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                channelScroll.setToolTipText(resourceBundle.getString("scrNewsChannels_toolTipText").length() != 0? resourceBundle.getString("scrNewsChannels_toolTipText") : null);
                channelList.setToolTipText(resourceBundle.getString("lstNewsChannels_toolTipText").length() != 0? resourceBundle.getString("lstNewsChannels_toolTipText") : null);
                channelScroll.setViewportView(channelList);
                channelPanel.add(channelScroll, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                messagePanel.setToolTipText(resourceBundle.getString("pnlChannelMessages_toolTipText").length() != 0? resourceBundle.getString("pnlChannelMessages_toolTipText") : null);
                messagePanel.setLayout(new GridBagLayout());

                getContentPane().add(messagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

                messageLabel.setDisplayedMnemonic(resourceBundle.getString("lblChannelMessages_text_M").charAt(0));
                messageLabel.setLabelFor(messageList);
                messageLabel.setText(resourceBundle.getString("lblChannelMessages_text"));
                messageLabel.setToolTipText(resourceBundle.getString("lblChannelMessages_toolTipText").length() != 0? resourceBundle.getString("lblChannelMessages_toolTipText") : null);
                messagePanel.add(messageLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                messageScroll.setToolTipText(resourceBundle.getString("scrChannelMessages_toolTipText").length() != 0? resourceBundle.getString("scrChannelMessages_toolTipText") : null);
                messageList.setToolTipText(resourceBundle.getString("lstChannelMessages_toolTipText").length() != 0? resourceBundle.getString("lstChannelMessages_toolTipText") : null);

                messageScroll.setViewportView(messageList);
                messagePanel.add(messageScroll, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                optionsPanel.setToolTipText(resourceBundle.getString("pnlOptions_toolTipText").length() != 0? resourceBundle.getString("pnlOptions_toolTipText") : null);
                optionsPanel.setLayout(new GridBagLayout());

                // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the options panel spans
                // the rest of its row.
                getContentPane().add(optionsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

                CheckBoxFactory.configureButton(adminButton, resourceBundle, "btnAdmin_text", "btnAdmin_text_M", "btnAdmin_actionCommand", "btnAdmin_toolTipText");

                // The four buttons form a 2x2 grid: Add Message and Delete on row 0, Admin and
                // View on row 1. Column 1 holds nothing, so GridBagLayout gives it no width.
                optionsPanel.add(adminButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 25), 0, 0));

                CheckBoxFactory.configureButton(addMessageButton, resourceBundle, "btnAddMsg_text", "btnAddMsg_text_M", "btnAddMsg_actionCommand", "btnAddMsg_toolTipText");

                optionsPanel.add(addMessageButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 25), 0, 0));

                CheckBoxFactory.configureButton(deleteButton, resourceBundle, "btnDelete_text", "btnDelete_text_M", "btnDelete_actionCommand", "btnDelete_toolTipText");

		// Delete and View start disabled; enableDeleteButton and enableViewButton turn them on
		// only after checkAccess passes.
		deleteButton.setEnabled(false);
                optionsPanel.add(deleteButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 25), 0, 0));

                CheckBoxFactory.configureButton(viewButton, resourceBundle, "btnView_text", "btnView_text_M", "btnView_actionCommand", "btnView_toolTipText");
		viewButton.setEnabled(false);
                optionsPanel.add(viewButton, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 25), 0, 0));


                getContentPane().add(toolbar, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                addMouseMotionListener(new MouseMotionHandler(this));

                deleteButton.addActionListener(this);
                channelList.addListSelectionListener(new BuddyListSelectionHandler(this));
                messageList.addListSelectionListener(new MessageSelectionListener(this));
                addMessageButton.addActionListener(this);
                viewButton.addActionListener(this);
                
                // The action and window listeners added here are removed again in close before
                // dispose.
                addWindowListener(windowListener);
                adminButton.addActionListener(this);
                setOptionsBorder();
                
                // This must come before the selection below: setSelectedIndex notifies the
                // selection listener added above, and topics and both models have to be in place
                // when it does.
                loadChannels();

                // The guard uses the store's topic count, not topics.size().
                if (MessageStore.getTopicCount() > 0) {
                    channelList.setSelectedIndex(0);
                }
                WindowRegistry.register(this);
                // Set last, so isOpen reports true only once the dialog is fully built.
                opened = true;
        }

        //////////////////////////////////////
        // Miscellaneous Methods
        //////////////////////////////////////  

        private final void loadChannels(){
                topics = ImManager.toVector(MessageStore.getAllTopicIds());
                topics = StringUtility.sort(StringUtility.sort(topics));
		
		// The model gets the same vector object held in topics.
		channelModel = new SearchResultListModel(channelList, topics, true);
                channelList.setModel(channelModel);
                // messageModel stays on messageList for the dialog's life; only the data behind it
                // changes.
                messageList.setModel(messageModel);
        }

        private final void setOptionsBorder(){

                Border etched = BorderFactory.createEtchedBorder();

                TitledBorder options = new TitledBorder(etched, resourceBundle.getString("Options"));

                options.setTitleColor(Color.black);
                optionsPanel.setBorder(options);
        }
        
        private final void loadMessagesFor(Topic topic){
            loadMessages(topic.getUID());
        }
        
        private final void loadMessages(String topicId){
            // The old vector is emptied before it is replaced, so any caller still holding it from
            // getMessagesOf sees an empty list.
            messages.removeAllElements();
            messages = ImManager.toVector(MessageStore.getTopicMessages(topicId));
            // A null result becomes an empty vector, so later size and elementAt calls do not
            // throw NullPointerException.
            if (messages == null){
                messages = new Vector(1);
            }
            messageModel.refresh();

        }
        
        private final void fillMessageList(boolean selectFirst){
            ImManager.debugLog("DEBUG: TopicManagement.fillMessageList()");
            // Row 0 is selected only when there is at least one topic.
            if ( selectFirst && topics.size() > 0 ){
              channelList.setSelectedIndex(0);
            }
        
            // A channel row must be selected here; with no selection, getSelectedIndex returns -1
            // and elementAt throws ArrayIndexOutOfBoundsException.
            String topicId = (String)topics.elementAt(channelList.getSelectedIndex());
        
            // The alerts topic is loaded straight from the store by id. Any other id is first
            // resolved to a Topic, passed to iIM.showTopic, and then loaded by its UID.
            if (topicId.equals(MessageStore.alertsTopicId)) {
                loadMessages(MessageStore.alertsTopicId);
            }
            else {
                Topic topic = MessageStore.getTopic(topicId);
                iIM.showTopic(topic);
                loadMessagesFor(topic);
            }
        
        }

        private final void addSelectedChannels(){

            Vector destinations = new Vector();

            // With no channel row selected, nothing is sent.
            if ( channelList.isSelectionEmpty() ) { 
                return; 
            }

            int[] selectedIndices = channelList.getSelectedIndices();

            for (int i = 0; i < selectedIndices.length; i++){
                // One Topic is collected per selected row, in the order getSelectedIndices returns
                // them.
                destinations.addElement(MessageStore.getTopic((String)topics.elementAt(selectedIndices[i])));
            }

            NotificationHelper.sendMessageToDestinations(destinations, null, 0);
        }
        
        private final void deleteSelectedMessages(){

                if (!messageList.isSelectionEmpty()) {
                    // The topic is looked up from the selected list value, not from topics by
                    // index as elsewhere.
                    Topic topic = MessageStore.getTopic((String)channelList.getSelectedValue());

                    int[] selectedIndices = messageList.getSelectedIndices();

                    try{
                        // All indices are read from messages before any reload, so with rows {1,
                        // 3} selected, both deletions refer to the list as the user saw it.
                        for (int i = 0; i < selectedIndices.length; i++){
                            // Alerts messages are removed only from MessageStore; messages of any
                            // other topic go to connectionFactory.delMsg.
                            if (topic.getUID().equals(MessageStore.alertsTopicId)) {
                                // Alerts
                                MessageStore.removeTopicMessage(MessageStore.alertsTopicId,
                                                                (Message)messages.elementAt(selectedIndices[i]));
                            } else {
                                ImManager.connectionFactory.delMsg(topic, (Message)messages.elementAt(selectedIndices[i]));
                            }
                        }
                    } catch (CollaborationException ce){
                        JOptionPane.showMessageDialog(this, ce.getMessage());
                    }
                    // The messages are loaded here and loaded again inside fillMessageList.
                    loadMessages(topic.getUID());
                    fillMessageList(false);

                }

        }

	/**
	 * The current channel selection is carried over to the new topics vector after the list
	 * model receives it.
	 */
	public final void refresh(boolean selectFirst){
            // Captured before setItems, so the selection can be restored by value even if the
            // model change moves or clears it.
            Object selected = channelList.getSelectedValue();

            topics = ImManager.toVector(MessageStore.getAllTopicIds());

            topics = StringUtility.sort(StringUtility.sort(topics));

            channelModel.setItems(topics);

            // Example: "b" was selected and the new topics are [a, b, c], so idx is 1 and row 1 is
            // selected again. If "b" is gone, idx is -1 and the selection is cleared.
            int idx = (selected == null) ? -1 : topics.indexOf(selected);
            if (idx >= 0) {
                channelList.setSelectedIndex(idx);
            } else {
                channelList.clearSelection();
            }

            // Messages are reloaded only when a row is or will be selected. With selectFirst set,
            // fillMessageList moves the selection to row 0, whatever was restored above.
            if ((selectFirst && topics.size() > 0) || !channelList.isSelectionEmpty()) {
                fillMessageList(selectFirst);
            }
	}

        private final void viewSelectedMessage(){
            // Nothing is opened without a selected row or when the loaded topic has no messages.
            if ( messageList.isSelectionEmpty() || (messages.size() == 0) )
            {
                return;
            }

            int selected = messageList.getSelectedIndex();
            Message mm = (Message)messages.elementAt(selected);

	   // The message is shown by building an InstantMessageBar; the object is not kept.
	   new InstantMessageBar(
             mm, 
             6);
        };


    /**
     * This method only ever enables the button. Disabling it happens in updateButtonStates when
     * the message selection is empty.
     */
    private final void enableDeleteButton(){

        // if selection is not empty and if we have privileges to delete
        // then enable the delete button
        if ( !channelList.isSelectionEmpty() && (checkAccess(channelList, 14)) ){
                deleteButton.setEnabled(true);
        }
    }
		

    /**
     * Like enableDeleteButton, this only enables, here with permission value 2 checked over the
     * selected channels.
     */
    private final void enableViewButton(){
		// if selection is empty do not enable view button
		if(!channelList.isSelectionEmpty()){
			if( checkAccess( channelList, 2) ) {
                            viewButton.setEnabled(true);
			}
		}
    }

    
    /**
     * With messages selected, a button whose access check fails keeps whatever state it already
     * had.
     */
    private final void updateButtonStates(){

	if ( messageList.isSelectionEmpty() ) {
            deleteButton.setEnabled(false);
            viewButton.setEnabled(false);
        } else {
            enableDeleteButton();
            enableViewButton();
        }
    }

    public final void dispose(){
            // The flag is cleared and the window unregistered before super.dispose releases the
            // window.
            opened = false;
            WindowRegistry.unregister(this);
            super.dispose();
    }

    /*
     * return true if frame is open else return false
     */
    public static final boolean isOpen(){
            return opened;
    }

        public final void close(){

                // Hidden before settings are saved and listeners detached, so the user cannot
                // click during teardown.
                setVisible(false);

                ImManager.saveUserSettings(true, false);
                deleteButton.removeActionListener(this);
                addMessageButton.removeActionListener(this);
                viewButton.removeActionListener(this);
                
                removeWindowListener(windowListener);
                adminButton.removeActionListener(this);
                dispose();
        }

	/**
	 * Showing the dialog puts topics back into the model without reloading from MessageStore.
	 * Calling it with true before loadChannels would throw NullPointerException.
	 */
	public final void setVisible( boolean b ){
	  if( b){
            // When it is being visible, make sure the channellist is up to date
            channelModel.setItems(topics);
	  }
	  super.setVisible( b );
	}

    public final void actionPerformed( ActionEvent ae ){
            Object src = ae.getSource();
            String ac = ae.getActionCommand();

            // Buttons are matched by source first, so their own action commands never reach the
            // string tests below.
            if( src == deleteButton ) {
                onDelete(ae);
            }
            else if( src == addMessageButton ) {
                onAddMessage(ae);
            }
            else if( src == viewButton ) {
                onView(ae);
            }
            else if( src == adminButton ) {
                onAdmin(ae);
            }
            else if( ac == "cancel" ) {
                onCancel(ae);
            }
            else if( ac == "help" ) {
		HelpLauncher.showHelp("topicmanagement");
            } 
    }

    /**
     * This method is the event handler for the <i>ButtonBar</i> Cancel button
     */
    final void onCancel(ActionEvent e){
        close(); 
    }

    /**
     * This method is the event handler for the Delete button
     */
    final void onDelete(ActionEvent e){
         deleteSelectedMessages();
    }
    
    /**
     * This method is the event handler for the Add Message button
     */
    final void onAddMessage(ActionEvent e){
        addSelectedChannels();
    }

    /**
     * This method is the event handler for the View button
     */
    final void onView(ActionEvent e){
        viewSelectedMessage();
    }

    /**
     * This method is the event handler for the <i>Window</i> Closing event
     */
    final void onWindowClosing(WindowEvent e){
        close(); 
    }

    /**
     * Asks for a news channel name and adds the channel
     */
    protected final void addChannel(){
        // Show dialog or window for channel name
        if ( !AccessControlUtil.canAddDeleteTopics() ){
            JOptionPane.showMessageDialog(this,
               iIM.noPrivilegeMessage);
            return;
        }
        AddDestinationDialog newsDlg = 
            new AddDestinationDialog(frame, 0);
        // A cancelled dialog or an empty name ends the method without adding anything.
        if (newsDlg.isConfirmed() == false){
            return;
        }

        if ( newsDlg.getDestinationName().equals("")) {
            return;
        }

        // The name passes through ImManager.sanitizeFileName before it is sent; when hasNewsItem
        // returns false, the model is not refreshed.
        if (iIM.hasNewsItem(ImManager.sanitizeFileName(newsDlg.getDestinationName()), newsDlg.getAccess(), newsDlg.getAccessLevel()) == false){

            return;

        }

        channelModel.refresh();
    }

    final void onAddChannel(ActionEvent e){
        addChannel();
    }


    final boolean canAccessAny(int perm){
        boolean access = false;

        // The loop below runs over this copy of topics.
        Vector dests = (Vector)topics.clone();

        // The administrator shortcut applies only when there is at least one topic, so an empty
        // list returns false even for an administrator.
        if (dests.size() > 0 ){
            if (AccessControlUtil.canAdminister()){
                return true;
            }
        }

        // Every topic is checked, even after one passes. A topic whose check throws is printed and
        // counts as no access.
        for (int i = 0; i<dests.size();i++ ){
            Topic dest = MessageStore.getTopic((String)dests.elementAt(i));
            try{
                    if(ImManager.connectionFactory.checkDestinationACL(dest.getLocation(),
                                    new Destination[]{dest}, perm)[0]){
                            access = true;
		   }
            } catch( CollaborationException  e ) {
                System.out.println(e);
            }
        }
        return access;
    }

    final boolean checkAccess(JList theList, int perm){
            boolean access=true;
                       
            // These are row numbers of theList, but they are looked up in topics, so the result is
            // only meaningful for channelList.
            int[] dests = theList.getSelectedIndices();
            if (dests.length <= 0 ){
                return false;
            }
            
            // An administrator passes without any server check.
            if (AccessControlUtil.canAdminister()){
                return true;
            }

            Vector destinations = (Vector)topics.clone();

            // All selected topics must pass: with rows {0, 2} selected and row 2 denied, the
            // result is false. A check that throws leaves access unchanged.
            for (int i = 0; i<dests.length;i++ ){
                Topic dest = MessageStore.getTopic((String)destinations.elementAt(dests[i]));
                try{
                        if(!(ImManager.connectionFactory.checkDestinationACL(dest.getLocation(),
                                        new Destination[]{dest}, perm)[0])){
                                access = false;
                       }
                } catch( CollaborationException  e ) {
                    System.out.println(e);
                }
            }
            return access;
    }

    /**
     * Removes the selected channels after confirmation
     */
    final void onDeleteChannel(ActionEvent e){
        // Remove selected channel. Are you sure?

        int[] dests = channelList.getSelectedIndices();

        if (dests.length <= 0 ){
            JOptionPane.showMessageDialog(this,
                noTopicSelectedMsg);
            return;
        }

        // The loop below reads topic ids from this copy.
        Vector destinations = (Vector)topics.clone();

        if ( JOptionPane.showConfirmDialog(
                frame,
                confirmDeleteMsg,
                resourceBundle.getString("Delete_topic"),
                JOptionPane.YES_NO_OPTION
             ) == JOptionPane.YES_OPTION ) {
            for (int i = 0; i < dests.length; i++){
                Topic dest = MessageStore.getTopic((String)destinations.elementAt(dests[i]));
                try{
                    // The ACL is fetched for each topic. A null ACL or a non-administrator whose
                    // access is not 14 gets a message; otherwise the topic goes to
                    // iIM.refreshTopic.
                    DestinationAccessControlList acl = ImManager.connectionFactory.getDestinationACL(dest);

                    if (acl == null) {
                            JOptionPane.showMessageDialog(this,
                                resourceBundle.getString("Server_returned_an_error_while_removing")
                                );
                    } else if ((acl.getAccess(ClientPolicy.getCurrentUser()) != 14)  && !AccessControlUtil.canAdminister()) {
                        JOptionPane.showMessageDialog(this,
                            resourceBundle.getString("You_do_not_have_the_privilege_to_delete")
                            );
                        } else {
                            iIM.refreshTopic(dest);
                    } 
                } catch( CollaborationException  ce ){
                    // An exception for one topic is printed and shown, and the loop goes on with
                    // the remaining topics.
                    System.out.println(ce);
                    JOptionPane.showMessageDialog(this,
                        ce.getMessage());
                }
            }
        }

	// Runs whether or not the user confirmed.
	channelModel.refresh();
    }

    final void onAdmin(ActionEvent e){
        iIM.setMainWindowState(0);
    }

    // Mouse-motion callback; does nothing
    final void onMouseMoved(MouseEvent e){
        
    }

    /**
     * These package-level helpers give other classes access to private members. getMessagesOf
     * returns the live vector, which loadMessages empties and then replaces.
     */
    static final void fillMessageListFor(TopicManagementDialog dlg, boolean selectFirst){
        dlg.fillMessageList(selectFirst);
    }
    
    static final void enableViewButtonFor(TopicManagementDialog dlg){

        dlg.enableViewButton();
    }
    
    static final void enableDeleteButtonFor(TopicManagementDialog dlg){

        dlg.enableDeleteButton();
    }
    
    static final Vector getMessagesOf(TopicManagementDialog dlg){
        return dlg.messages;
    }

}
