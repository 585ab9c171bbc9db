/*
 * A panel for editing topic subscriptions: the left list shows topics not yet subscribed, the
 * right list the subscribed ones, with remove and add buttons between them. subscribedTopics, a
 * Vector of topic ids seeded from MessageStore, is the working state. refreshTopics derives
 * availableTopics as all known ids minus the subscribed ones and pushes both into the list models.
 * The buttons, and the shared mouse handler through the static helpers, run subscribeSelected or
 * unsubscribeSelected, which update MessageStore and iIM and then refresh. cleanup detaches the
 * listeners and saves user settings.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class TopicTreePanel extends JPanel implements ActionListener {


	/**
	 * Subscribed topic ids. unsubscribeSelected uses subscribedList's selected index directly as
	 * an index here, so its order must match the displayed list.
	 */
	private Vector subscribedTopics = new Vector(10);
	private SearchResultListModel subscribedModel; 
	/**
	 * Ids not yet subscribed, rebuilt as a new Vector by each refreshTopics. subscribeSelected
	 * indexes it with topicsList's selection, so it must stay in step with availableModel.
	 */
	private Vector availableTopics; 
	/**
	 * One handler is attached to both lists and removed from both in cleanup.
	 */
	private MouseSelectionHandler mouseListener = new MouseSelectionHandler(this);
	private SearchResultListModel availableModel;
	/**
	 * Copy of the subscribed ids taken at construction, before any change made through this panel.
	 */
	Vector originalSubscribed = new Vector();
        JPanel topicsPanel = new JPanel();
    JLabel topicsLabel = new JLabel();
    JScrollPane topicsScroll = new JScrollPane();
    JList topicsList = new JList();
    JPanel buttonPanel = new JPanel();
    JButton removeButton = new JButton();
    JButton addButton = new JButton();
    JPanel subscribePanel = new JPanel();
    JLabel subscribeLabel = new JLabel();
    JScrollPane subscribeScroll = new JScrollPane();
    JList subscribedList = new JList();
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");

    /** Creates the topic subscription panel. */
    public TopicTreePanel() {
        // Every tooltip follows this pattern: an empty resource string becomes null, so the
        // component shows no tooltip rather than an empty one.
        this.setToolTipText(resources.getString("TopicSubscriptionPanel_toolTipText").length() != 0?resources.getString("TopicSubscriptionPanel_toolTipText"):null);
        this.setLayout(new GridBagLayout());

        this.setSize(384,344);
        topicsPanel.setToolTipText(resources.getString("pnlTopics_toolTipText").length() != 0?resources.getString("pnlTopics_toolTipText"):null);
        topicsPanel.setLayout(new GridBagLayout());

        // Columns 0 and 2 get weight 1.0 and the button column 0.0, so the two list panels share
        // any extra width equally and the buttons keep their preferred size.
        this.add(topicsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 5, 0), 0, 0));

        topicsLabel.setLabelFor(topicsList);
        // charAt(0) needs a non-empty mnemonic resource; an empty string throws
        // StringIndexOutOfBoundsException here.
        topicsLabel.setDisplayedMnemonic(resources.getString("lblTopics_text_M").charAt(0));
        topicsLabel.setText(resources.getString("lblTopics_text"));
        topicsLabel.setToolTipText(resources.getString("lblTopics_toolTipText").length() != 0?resources.getString("lblTopics_toolTipText"):null);
        topicsLabel.setLabelFor(topicsList);
        topicsPanel.add(topicsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(2, 2, 2, 2), 0, 0));

        topicsScroll.setOpaque(true);
        topicsScroll.setToolTipText(resources.getString("scrTopics_toolTipText").length() != 0?resources.getString("scrTopics_toolTipText"):null);
        topicsPanel.add(topicsScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            , java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(2, 0, 0, 0), 0, 0));

        topicsList.setToolTipText(resources.getString("lstTopics_toolTipText").length() != 0?resources.getString("lstTopics_toolTipText"):null);
        topicsScroll.setViewportView(topicsList);
        topicsList.setBounds(0, 0, 118, 310);
        buttonPanel.setToolTipText(resources.getString("pnlButtons_toolTipText").length() != 0?resources.getString("pnlButtons_toolTipText"):null);
        buttonPanel.setLayout(new GridBagLayout());

        this.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 2, 0, 2), 0, 0));

        CheckBoxFactory.configureButton(removeButton, resources
            , "btnRemoveTopic_text", "btnRemoveTopic_text_M", "btnRemoveTopic_actionCommand", "btnRemoveTopic_toolTipText");
        buttonPanel.add(removeButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        CheckBoxFactory.configureButton(addButton, resources
            , "btnAddTopic_text", "btnAddTopic_text_M", "btnAddTopic_actionCommand", "btnAddTopic_toolTipText");
        buttonPanel.add(addButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(10, 0, 0, 0), 0, 0));

        subscribePanel.setToolTipText(resources.getString("pnlSubscribe_toolTipText").length() != 0?resources.getString("pnlSubscribe_toolTipText"):null);
        subscribePanel.setLayout(new GridBagLayout());

        this.add(subscribePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
            , java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(5, 0, 5, 5), 0, 0));

        subscribeLabel.setText(resources.getString("lblSub_text"));
        subscribeLabel.setLabelFor(subscribedList);
        subscribeLabel.setDisplayedMnemonic(resources.getString("lblSub_text_M").charAt(0));
        subscribeLabel.setToolTipText(resources.getString("lblSub_toolTipText").length() != 0?resources.getString("lblSub_toolTipText"):null);
        subscribeLabel.setLabelFor(subscribedList);
        subscribePanel.add(subscribeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(2, 2, 2, 2), 0, 0));

        subscribeScroll.setOpaque(true);
        subscribeScroll.setToolTipText(resources.getString("scrSub_toolTipText").length() != 0?resources.getString("scrSub_toolTipText"):null);
        subscribePanel.add(subscribeScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            , java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(2, 0, 0, 0), 0, 0));

        subscribedList.setToolTipText(resources.getString("lstSubscribed_toolTipText").length() != 0?resources.getString("lstSubscribed_toolTipText"):null);
        subscribeScroll.setViewportView(subscribedList);
        subscribedList.setBounds(0, 0, 148, 310);
         
	// Order matters here. Subscribed ids are loaded and copied before refreshTopics so they are
	// excluded from availableTopics. The models do not exist yet, so refreshTopics skips setItems
	// and the models are built from the two Vectors instead.
	subscribedTopics = ImManager.toVector(MessageStore.getSubscribedIds());
	
	originalSubscribed = (Vector)subscribedTopics.clone();

	refreshTopics();

	subscribedModel = new SearchResultListModel(subscribedList
	    ,subscribedTopics, true);
	
	availableModel= new SearchResultListModel(topicsList
	    ,availableTopics, true); 

	subscribedList.setModel(subscribedModel);
	topicsList.setModel(availableModel);
	
	topicsList.addMouseListener(mouseListener);
	subscribedList.addMouseListener(mouseListener);

	removeButton.addActionListener(this); 
	addButton.addActionListener(this); 

	
	Insets insets = new Insets(0, 0, 0, 0);
	
	removeButton.setMargin(insets);
	addButton.setMargin(insets);
	
	// Single selection keeps getSelectedIndex pointing at the one topic the buttons act on.
	subscribedList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	topicsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Queued on ImManager.worker as the last step, once the panel is fully wired.
        ImManager.worker.addRunnable(new StartupTask(this));

    }
    
    /**
     * Selections are cleared first because the lists are about to be rebuilt and old indexes would
     * point at different ids. Example: with all ids {a, b, c} and subscribed {b}, availableTopics
     * becomes {a, c}. Subscribed ids that are no longer among all ids stay in subscribedTopics.
     */
    public final void refreshTopics() {
        subscribedList.getSelectionModel().clearSelection();
        topicsList.getSelectionModel().clearSelection();

    	String[] topicIds = MessageStore.getAllTopicIds();
		availableTopics = ImManager.toVector(topicIds);

		for (int i=0;i<topicIds.length;i++) {
			String tId = topicIds[i];
			
			// contains and removeElement compare with equals, and removeElement drops only the
			// first matching copy.
			if (subscribedTopics.contains(tId))
				availableTopics.removeElement(tId);
		}
		
                if (availableModel !=null)
                        availableModel.setItems(availableTopics);

                if (subscribedModel !=null)
                        subscribedModel.setItems(subscribedTopics);
        }

    /**
     * Does nothing when nothing is selected or the id is already subscribed. The id is added
     * locally before the MessageStore subscription. On CollaborationException it is removed again,
     * the topic is deleted from MessageStore and the user is told. refreshTopics runs after either
     * outcome.
     */
    private final void subscribeSelected() {
            if (topicsList.isSelectionEmpty()) 
                    return;

            int index = topicsList.getSelectedIndex();
            if (index < 0) return;

            String topicId = (String)availableTopics.elementAt(index);
                            
            if (!subscribedTopics.contains(topicId)) {
                    subscribedTopics.addElement(topicId);

                    Topic topic = MessageStore.getTopic(topicId);

                    try {
                            MessageStore.subscribeTopic(topic);
                            iIM.showTopic(topic);

                            // The Vector was changed in place, so the model is refreshed
                            // explicitly before the news item is added with code 0.
                            subscribedModel.refresh();
                            iIM.addNewsItem(topicId, 0, null);
                    }
                    catch (CollaborationException e) {
                            System.out.println("Failed to subscribe to topic: "+topicId+" - "+e.getMessage());
                            e.printStackTrace();
                            subscribedTopics.remove(topicId);
                            MessageStore.removeTopicById(topicId);
                            JOptionPane.showMessageDialog(this, resources.getString("This_topic_has_been_removed"));
                    }

                    refreshTopics();
            }
    }

    /**
     * Steps run in this order: add a news item with code 1, hide the topic, remove it locally,
     * then unsubscribe in MessageStore. A CollaborationException there is only printed, and the
     * local removal and hidden topic stay as they are.
     */
    private final void unsubscribeSelected(){
            if (subscribedList.isSelectionEmpty()) 
                    return;

            int index = subscribedList.getSelectedIndex();
            if (index < 0) return;

            String topicId = (String)subscribedTopics.elementAt(index);

            Topic topic = MessageStore.getTopic(topicId);
                            
            iIM.addNewsItem(topicId, 1, null);
            iIM.hideTopic(topic);

            subscribedTopics.removeElementAt(index);

            try {
                    MessageStore.unsubscribeTopic(topicId);    
            } catch (CollaborationException e) {
                    e.printStackTrace();
            }

            refreshTopics();
    }
	
    /**
     * Detaches every listener the constructor added, then saves user settings through ImManager.
     */
    public final void cleanup() {
        removeButton.removeActionListener(this);
	addButton.removeActionListener(this);
	
	topicsList.removeMouseListener(mouseListener);
	subscribedList.removeMouseListener(mouseListener);

        ImManager.saveUserSettings(true, false);
    }
    
    /**
     * Returns a new array snapshot, so changing it does not affect subscribedTopics.
     */
    public final String[] getSubscribedTopics() {
		 String[] retval = new String[subscribedTopics.size()];
		 subscribedTopics.copyInto(retval);
		 return retval;
    }
    
    
    /**
     * The wait cursor spans the whole subscribe or unsubscribe call, including the MessageStore
     * work.
     */
    public final void actionPerformed(ActionEvent e) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if (e.getSource() == removeButton)
            unsubscribeSelected();
        else if (e.getSource() == addButton)
            subscribeSelected();

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    // Lets the list mouse handler act on the current selection.
    static final void removeSelectedTopic(TopicTreePanel panel) {
        panel.unsubscribeSelected();
    }

    static final void addSelectedTopic(TopicTreePanel panel) {
        // The same checks as the button path apply: an empty selection or an already subscribed id
        // does nothing.
        panel.subscribeSelected();
    }

}
