/*
 * Lets the user build an invitation recipient list from two sources: a candidate list on the left
 * and a user search. Selected candidates, a single search hit, or picks made in a MatchesDialog
 * are appended to the recipients Vector, with duplicates filtered by UID. The right-hand list
 * model is refreshed after each change. The search button instead opens a ContactPickerDialog
 * whose result replaces the recipients. Cancel swaps back the snapshot taken at setup, and
 * getExpandedRecipients turns groups into their member users for the caller.
 */
package unnamed;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InviteUsersDialog extends OwnedDialog implements ActionListener {
	/**
	 * Static and shared by all instances; every label, title, mnemonic and the minimum search
	 * length are read from it by key.
	 */
	static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
	private Frame parentFrame;
	
	/**
	 * getSelectedCandidates uses selected list indices directly as positions in this Vector, so
	 * its order has to match the rows of the candidate list.
	 */
	private Vector candidates;    
	
    
    /** Stores the list of recipients, it should always contain principals/groups */
	private Vector recipients;


    /** Used to cache dialogs' original recipients list */
    private Vector originalRecipients = new Vector(20);
    
    /** Used to cache dialogs' recipients ID list */
    private Vector recipientIds = new Vector(20);
    
    private String[] pendingNames = null;
    
    /** Current search operations status */
    private static boolean searchInProgress = false;
    /**
     * Reset at the start of each runSearch and set when the reply status is 1; it only chooses
     * which bundle strings word the MatchesDialog.
     */
    private boolean partialResults = false;
    
    
    private SearchResultListModel candidateModel;
    private SearchResultListModel recipientModel;
    
    private ContactCellRenderer candidateRenderer;
    private ContactCellRenderer recipientRenderer;
    
    
    /** determines wether a group should be expanded into individual users or not */
    private boolean expandGroups = false;

	/**
	 * Index 0 is the display-name search and index 1 the login-ID search; isSearchById depends on
	 * the order of the addItem calls in initComponents.
	 */
	JComboBox searchTypeBox = new JComboBox(); 
	JLabel    searchLabel = new JLabel();
	SearchTextField searchField = new SearchTextField();
	JButton   addButton = new JButton();
  	JPanel    searchPanel = new JPanel();  
  	JPanel    leftPanel = new JPanel();  
  	JPanel    contactsPanel = new JPanel();  
  	JLabel    contactsLabel = new JLabel();
  	JScrollPane contactsScroll = new JScrollPane();
  	JList     contactList = new JList();  
  	JPanel    rightPanel = new JPanel();  
  	JButton   addUserButton = new JButton();
  	JButton   removeUserButton = new JButton();
  	JButton   searchButton = new JButton();  
  	JLabel    recipientsLabel = new JLabel();
  	JScrollPane recipientsScroll = new JScrollPane();
	JList     recipientList = new JList();
    ButtonBar buttonBar;
  
  

	/**
	 * The passed Vectors are kept rather than copied, so principals added in place by runSearch or
	 * the add button also show up in the caller's Vector. Null arguments become empty Vectors.
	 * initComponents runs last because it reads both fields.
	 */
	public InviteUsersDialog(Frame parentFrame, Vector recipients, Vector candidates, boolean expandGroups) {
		super(parentFrame);
        this.parentFrame = parentFrame;
		this.expandGroups = expandGroups;
		if (recipients != null) {
			this.recipients=recipients;
		}
		else {
			this.recipients = new Vector(2);
		}
		
		if (candidates != null) {
			this.candidates=candidates;
		}
		else {
			this.candidates = new Vector(2);
		}
		initComponents();
	}
	
	private void initComponents() {
        buttonBar = new ButtonBar(this);
		String title = bundle.getString("InviteUsers_title");
		setTitle(title);			  
		getAccessibleContext().setAccessibleDescription(title);			  
        getContentPane().setLayout(new GridBagLayout());
		setSize(489,454);
        setVisible(false);
        searchPanel.setLayout(new GridBagLayout());
		// Numeric GridBagConstraints arguments are the AWT constants: anchor 10 is CENTER, 13
		// EAST, 15 SOUTH, 17 WEST and 18 NORTHWEST; fill 0 is NONE, 1 BOTH and 2 HORIZONTAL.
		getContentPane().add(searchPanel, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0, 10, 1, new Insets(4, 0, 0, 5), 100, 0));
		searchLabel.setText(bundle.getString("InviteUsers_lblSearch"));
		searchLabel.setLabelFor(searchTypeBox);
        searchPanel.add(searchLabel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, 
			10, 2, new Insets(2, 5, 2, 2), 0, 0));
		searchPanel.add(searchTypeBox, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 
			17, 2, new Insets(2, 5, 2, 2), 0, 0));
        searchPanel.add(searchField, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0,
            10, 2, new Insets(2, 2, 2, 2), 0, 0));
		addButton.setText(bundle.getString("InviteUsers_btnAdd"));
		addButton.setMnemonic(bundle.getString("InviteUsers_btnAdd_M").charAt(0));
		searchPanel.add(addButton, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, 
			13, 1, new Insets(2, 2, 2, 2), 0, 0));
        leftPanel.setLayout(new GridBagLayout());
		getContentPane().add(leftPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 1.0, 
			10, 1, new Insets(5, 2, 2, 1), 0, 0));
        contactsPanel.setLayout(new GridBagLayout());
		leftPanel.add(contactsPanel, new GridBagConstraints(0, 0, 2, 2, 1.0, 1.0, 
			18, 1, new Insets(0, 5, 0, 5), 0, 0));
		contactsLabel.setText(bundle.getString("InviteUsers_lblContact"));
		contactsLabel.setLabelFor(contactList);
        // A gridx of -1 is GridBagConstraints.RELATIVE, so the label and the scroll pane are
        // placed relative to the previously added component instead of a fixed column.
        contactsPanel.add(contactsLabel, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, 
			18, 1, new Insets(2, 0, 1, 0), 0, 0));
        contactsScroll.setOpaque(true);
        contactsPanel.add(contactsScroll, new GridBagConstraints(-1, 1, 1, 1, 1.0, 1.0, 
			10, 1, new Insets(2, 0, 0, 0), 150, 0));
        contactsScroll.getViewport().add(contactList);
		contactList.setBounds(0, 0, 141, 257);
        rightPanel.setLayout(new GridBagLayout());
		getContentPane().add(rightPanel, new GridBagConstraints(2, 1, 3, 2, 1.0, 1.0, 
			10, 1, new Insets(5, 0, 2, 2), 0, 0));
		addUserButton.setText(bundle.getString("US_add"));
		addUserButton.setMnemonic(bundle.getString("US_add_M").charAt(0));
        rightPanel.add(addUserButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
			10, 2, new Insets(50, 0, 0, 2), 35, 0));
		removeUserButton.setText(bundle.getString("US_remove"));
		removeUserButton.setMnemonic(bundle.getString("US_remove_M").charAt(0));
        rightPanel.add(removeUserButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 
			10, 2, new Insets(5, 0, 0, 2), 35, 0));
		searchButton.setText(bundle.getString("InviteUsers_btnSearch"));
		searchButton.setMnemonic(bundle.getString("InviteUsers_btnSearch_M").charAt(0));
        rightPanel.add(searchButton, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, 
			10, 2, new Insets(5, 0, 0, 2), 35, 0));
        recipientsLabel.setText(bundle.getString("InviteUsers_RecipientList"));
		recipientsLabel.setLabelFor(recipientList);
        rightPanel.add(recipientsLabel, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, 
			17, 0, new Insets(2, 0, 0, 0), 0, 0));
        recipientsScroll.setOpaque(true);
        rightPanel.add(recipientsScroll, new GridBagConstraints(1, 1, 2, 4, 1.0, 1.0, 
			10, 1, new Insets(2, 0, 0, 2), 150, 0));
        recipientsScroll.setViewportView(recipientList);
		recipientList.setBounds(0, 0, 155, 258);
		getContentPane().add(buttonBar, new GridBagConstraints(0, 5, 5, 1, 1.0, 0.0, 
			15, 1, new Insets(0, 0, 0, 0), 0, 0));
        buttonBar.setDefaultButton(ButtonBar.OK);
        // All five sources feed actionPerformed, which tells the dialog's own controls apart by
        // event source and the ButtonBar buttons by action command.
        addUserButton.addActionListener(this);
        removeUserButton.addActionListener(this);
        searchButton.addActionListener(this);
        addButton.addActionListener(this);
        searchField.addActionListener(this);
        addButton.setRequestFocusEnabled(false);
        addUserButton.setMargin(new Insets(0, 0, 0, 0));
        removeUserButton.setMargin(new Insets(0, 0, 0, 0));
        searchButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setMargin(new Insets(0, 0, 0, 0));
        searchTypeBox.addItem(bundle.getString("InviteUsers_cmbName"));
        searchTypeBox.addItem(bundle.getString("InviteUsers_cmbId"));
        searchTypeBox.setSelectedIndex(0);

        candidateModel = new SearchResultListModel(contactList, candidates, false, true, false);
        recipientModel = new SearchResultListModel(recipientList, recipients, true);
        
        candidateRenderer = new ContactCellRenderer(candidateModel);
        contactList.setCellRenderer(candidateRenderer);
        contactList.setModel(candidateModel);
        
        recipientRenderer = new ContactCellRenderer(recipientModel);
        recipientList.setCellRenderer(recipientRenderer);
        recipientList.setModel(recipientModel);
        
        // The cached UID list is built here and rebuilt by the add button before it checks UIDs.
        // Recipients added through runSearch or showSearchDialog enter it on that rebuild.
        recipientIds = ImManager.toVector(UserCache.getUidsFromVector(recipients));
        
        recipientModel.setItems(recipients);
        candidateModel.setItems(candidates);
        
        // Shallow snapshot taken after setup. Because it is a separate Vector, later additions and
        // removals leave it unchanged, and cancel can swap it back in.
        originalRecipients = (Vector)recipients.clone();
	}
	

	/**
	 * Determines whether the search combo box is set to <b>Display Name</b> 
	 * or <b>Login ID</b> and, returns <b>true</b> if the second is selected, 
	 * <b>false</b> if the first.
	 * @return true if the combo box is set to <b>Login ID</b>
	 */
	public final boolean isSearchById() {
		return (searchTypeBox.getSelectedIndex() == 1);
	}
	
	/**
	 * Perform a one time search using the information from SearchField
	 */
	public final void performSearch() {
        // An empty field shows a prompt and returns before addButton is disabled or the busy flag
        // is touched.
        if( searchField.getText().equals("")) {
			JOptionPane.showMessageDialog(this, 
				bundle.getString("Enter_a_String_to_search_for"), 
				bundle.getString("Search_Message_Title"), 
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}   
            
		if (!isSearchById() ) {
			// The default minimum of 3 applies when the bundle has no value or its value fails to
			// parse as an integer. ID searches skip this length check entirely.
			int searchLength = 3;
			String sl =bundle.getString("Minimum_search_length"); 
			if(sl != null) {
				try {
					searchLength = new Integer(sl).intValue();
				} catch (Exception e) {
					ImManager.debugLog("search:"+e);
				}
			}
            {
            	int searchTextLength;
            	try {
            		// Length is counted in UTF-8 bytes. With a minimum of 3, "ab" (2 bytes) is
            		// refused, but two letters that take two bytes each (4 bytes) pass. If
            		// encoding fails, characters are counted instead.
            		searchTextLength = searchField.getText().getBytes("UTF-8").length;
            	} catch (Exception e) {
            		searchTextLength = searchField.getText().length();
            		ImManager.debugLog("search 2:"+e);
            	}
    			if (searchTextLength < searchLength) {
    				JOptionPane.showMessageDialog(this, 
    					StringUtility.substitute(bundle.getString("Enter_at_least_num"),"__MACRO__", Integer.toString(searchLength)), 
    					bundle.getString("Search_Message_Title"), 
    					JOptionPane.INFORMATION_MESSAGE);
    				return;
    			}
            }
		}
		// Disabled before the busy check; if a search is already running, that search's finally
		// block re-enables the button.
		addButton.setEnabled(false);
	   	// searchInProgress is static, so a running search blocks a new one in every
	   	// InviteUsersDialog instance, not only this one.
	   	if ( searchInProgress ) {
			return;
		}
		
		searchInProgress = true;        
		String fieldToSearch = "";
		String valueOfField = searchField.getText();
		if( !isSearchById() ) {
			// Name searches are wrapped in wildcards, so "ann" becomes "*ann*". ID searches send
			// the text unchanged. The field name passed on stays empty in both cases.
			valueOfField = new StringBuffer().append("*").append(searchField.getText()).append("*").toString();
		}	
		runSearch(fieldToSearch, valueOfField, isSearchById()); 
	}
  
	/**
	 * Runs a user search for <i>valueOfField</i> in <i>fieldToSearch</i> and adds
	 * the matches the user picks to the recipients list.
	 */
	private final void runSearch(String fieldToSearch,String valueOfField, boolean seachById ) {
		try {
		    partialResults = false;
            UserSearchReply usr = ImManager.connectionFactory.searchForiIMUsers(fieldToSearch, valueOfField, seachById);
		    
    		// Status 1 marks the reply as a partial list; the principals are still used as
    		// returned.
    		if (usr.getSearchStatus() == 1){
				//search return only partial list
				partialResults=true;
			}
    
    		iIMPrincipal[] iIMPrinc = usr.getPrincipals();
            if( iIMPrinc == null ) {
    	    	// With no principals, statuses 3, 4 and 5 each show their own message and return
    	    	// early, and the finally block still clears the busy state. Any other status falls
    	    	// through to the no-matches message below.
    	    	switch( usr.getSearchStatus() ) {
                    case 3:
                    	JOptionPane.showMessageDialog(this, 
                        	bundle.getString("Incorrect_Search_argument_used"), 
                        	bundle.getString("Search_Message_Title"), 
                        	JOptionPane.INFORMATION_MESSAGE);
        		        return;            
        	        case 4:
                    	JOptionPane.showMessageDialog(this, 
                        	bundle.getString("Search_is_not_currently_available"), 
                        	bundle.getString("Search_Message_Title"), 
                        	JOptionPane.INFORMATION_MESSAGE);
                        return;
	   	            case 5:
                    	JOptionPane.showMessageDialog(this, 
                        	bundle.getString("An_unknown_error_was_encountered"), 
                        	bundle.getString("Search_Message_Title"), 
                        	JOptionPane.INFORMATION_MESSAGE);
                        return;
                    default:
                        break;
				}
			}
	
		    // Cleared before the modal MatchesDialog below opens, so the flag is already false
		    // while that dialog blocks; finally clears it again on every exit.
		    searchInProgress = false;
		    addButton.setEnabled(true);
			if( iIMPrinc == null || iIMPrinc.length == 0) {
				JOptionPane.showMessageDialog(this, 
                    bundle.getString("No_Matches_Found"), 
                    bundle.getString("Search_Message_Title"), 
                    JOptionPane.INFORMATION_MESSAGE);
				return;
			}
            
            // search results check completes, start preparing the dialog
            if(iIMPrinc != null) {
                Vector newRecipients;
                Vector existing;
                MatchesDialog md;
                String title;
                String message;

                newRecipients = new Vector(20);
                // UIDs of the current recipients. It is extended as principals are added, so
                // neither an existing recipient nor a repeated pick is added twice.
                existing = ImManager.toVector(UserCache.getUidsFromVector(recipients));
                
                if (iIMPrinc.length==1){
                    // if only single searched user is found, add it to recipients list.
                    ImManager.debugLog("UID="+iIMPrinc[0].getUID());
                    if (!existing.contains(iIMPrinc[0].getUID())) {
                        existing.addElement(iIMPrinc[0].getUID());
                        recipients.addElement(iIMPrinc[0]);
                    }
                }
                else if (iIMPrinc.length > 1) {
                    // Several hits open a chooser. The partial flag selects which bundle strings
                    // give the message and title, and the hit count replaces __MACRO__, so 12 hits
                    // put "12" into the message.
                    if (partialResults){
                        message = StringUtility.substitute(bundle.getString("InviteUsers_lblTxt1"),"__MACRO__", Integer.toString(iIMPrinc.length));
                        title = bundle.getString("InviteUsers_lblTxt2");
                    }
                    else {
                        message = StringUtility.substitute(bundle.getString("Matches_found"),"__MACRO__", Integer.toString(iIMPrinc.length));
                        title = bundle.getString("InviteUsers_lblTxt3");
                    }
                    
                    // Shown modal, so setVisible blocks until the user closes it and
                    // getSelectedPrincipals is read afterwards; a null selection adds nothing.
                    md = new MatchesDialog(parentFrame, ImManager.toVector(iIMPrinc), false, message , title);
                    md.setModal(true);
                    md.setVisible(true);
                    iIMPrincipal[] selected = md.getSelectedPrincipals();
                    if (selected != null){
                        for (int i=0; i<selected.length; i++) {
                            if (!existing.contains(selected[i].getUID())) {
                                existing.addElement(selected[i].getUID());
                                recipients.addElement(selected[i]);
                            }
                        }
                    }
                }
                // Here the model receives StringUtility.sort(recipients), while the add button
                // passes recipients itself.
                recipientModel.setItems(StringUtility.sort(recipients));
            }
		} catch( CollaborationException ce ) {
			// A failed search is only logged; the user sees no message, and finally restores the
			// button and flag.
			ImManager.debugLog("_srch:"+ce);
		} finally {
			searchInProgress = false;
		    addButton.setEnabled(true);
		}
	}  
     
         
    /**
     * Builds the final recipient array. Users are kept as they are, and each group is replaced by
     * the members fetched from the server, whatever expandGroups is set to. Members whose UID is
     * already a direct recipient are skipped. A group whose fetch returns null contributes
     * nothing.
     */
    public final iIMPrincipal[] getExpandedRecipients() {
        int size = recipients.size();
        iIMPrincipal ip;
        iIMPrincipal[] ret;
        iIMUser[] groupUsers;
        Vector nRecipients = new Vector(size);
        Vector existing = new Vector(20);
        existing = ImManager.toVector(UserCache.getUidsFromVector(recipients));
        
        for(int i=0; i<size; i++) {
            ip = (iIMPrincipal)recipients.elementAt(i);

            if(ip instanceof iIMUser) {
                nRecipients.addElement(ip);
            } else {
                // its a group
                groupUsers = ServerGroupManager.fetchGroupUsers(ip.getUID());
                if(groupUsers != null) {
                    for(int j=0; j<groupUsers.length; j++) {
                        if (!existing.contains(((iIMPrincipal)groupUsers[j]).getUID())) {
                            nRecipients.addElement(groupUsers[j]);
                        }
                    }
                }
            }
        }
        ret = new iIMPrincipal[nRecipients.size()];
        nRecipients.copyInto(ret);
        ImManager.debugLog(nRecipients);
        return ret;
    }

    /**
     * Opens a modal contact picker preset with the current recipients and
     * replaces the recipients with the principals chosen there.
     */
    private final void showSearchDialog() {
        // The picker starts with the current recipients checked. It is modal, so
        // getSelectedPrincipals is read only after it closes.
        iIMPrincipal[] initial, selected;

        initial = new iIMPrincipal[recipients.size()];
        recipients.copyInto(initial);
        ContactPickerDialog cpd = new ContactPickerDialog(parentFrame, initial, true, true);
        cpd.setTitle(bundle.getString("InviteUsers_titleSearch"));
        cpd.setModal(true);
        cpd.setVisible(true);
        selected = cpd.getSelectedPrincipals();
        // recipientIds is not rebuilt here. The add button rebuilds it from the current
        // recipients before checking UIDs.
        recipients = ImManager.toVector(selected);
        recipientModel.setItems(StringUtility.sort(recipients));
    }


    /**
     * Returns all the selected items in the candidates list as an array,
     * with groups expanded into their users if requested.
     * @return  array of selected items, or null if nothing is selected
     */
	private final iIMPrincipal[] getSelectedCandidates() {
        // Selected indices are mapped into candidates. With expandGroups set, each group becomes
        // its members fetched from the server, and a failed fetch adds nothing. Duplicates are
        // kept here, because the add button filters them by UID. A selection that expands to no
        // users gives an empty array, not null.
        iIMPrincipal[] temp = null;
		iIMPrincipal[] selection;
		iIMUser[] groupUsers;
		
		// use JList to extract indices for selected items
		int[] indices = contactList.getSelectedIndices();
        
        // return null if nothing was selected
        Vector nRecipients = new Vector();
        if(indices.length > 0) {
            iIMPrincipal ip;
            for(int i=0; i<indices.length; i++) {
                ip = (iIMPrincipal)candidates.elementAt(indices[i]);
                if(!expandGroups) {
                    nRecipients.addElement(ip);
                } else {
                    if(ip instanceof iIMUser) {
                        nRecipients.addElement(ip);
                    } else {
                        // its a group
                        groupUsers = ServerGroupManager.fetchGroupUsers(ip.getUID());
                        if(groupUsers != null) {
                            for(int j=0; j<groupUsers.length; j++) {
                                nRecipients.addElement(groupUsers[j]);
                            }
                        }
                    }
                }
            }
            selection = new iIMPrincipal[nRecipients.size()];
            nRecipients.copyInto(selection);
            return selection;
        }
        return null;
    }


    	
    /**
     * Removes this dialog as action listener from its buttons.
     */
	public final void removeListeners() {
		addUserButton.removeActionListener(this);
		removeUserButton.removeActionListener(this);
		searchButton.removeActionListener(this);
		addButton.removeActionListener(this);
	}

    /**
     * Code executed when the dialog is dismissed by pressing one of the buttons.
     */
    public final void closeDialog() {
        // Hidden first, then listeners are detached and the window released. The recipients field
        // stays readable afterwards, so getExpandedRecipients can still be called.
        setVisible(false);
        removeListeners();
        dispose();
    }

    /**
     * Implementation of the actionPerformed routine for this class. Processes
     * events that result from user input. These can be Remove, Add, Help, OK,
     * Cancel etc.
     *
     * @param e
     *            the event that triggered this
     */
	public final void actionPerformed(ActionEvent e) {
        int[] indices;
		iIMPrincipal[] selection;
        iIMPrincipal ip;
        Vector existing;
        
		// The wait cursor covers the whole handler. Each branch that returns early restores the
		// default cursor itself before returning.
		setCursor (new Cursor (Cursor.WAIT_CURSOR));        
		
		Object source = e.getSource();
		String command = e.getActionCommand();
		if (command == "ok") {
			closeDialog();
		} else if (source == addButton || source == searchField) {
			performSearch();
		} else if (command == "cancel") {
            // restore the original recipients
            recipients = originalRecipients;
            closeDialog();
		} else if (command == "help") {
            HelpLauncher.showHelp("recipients");
		} else if (source == addUserButton) {
            selection = getSelectedCandidates();
            if(selection == null)  {
                setCursor(new Cursor (Cursor.DEFAULT_CURSOR));
                return;
            }

            // The UID of each selected principal is recorded as soon as the principal is added. So
            // a user selected twice, or reached through two expanded groups, enters the recipients
            // once.
            recipientIds = ImManager.toVector(UserCache.getUidsFromVector(recipients));
            for(int i=0; i<selection.length; i++) {
                if(!recipientIds.contains(selection[i].getUID())) {
                    recipients.addElement(selection[i]);
                    recipientIds.addElement(selection[i].getUID());
                }
            }
            recipientModel.setItems(recipients);
            
		} else if (source == searchButton) {
			showSearchDialog();
		} else if (source == removeUserButton) {
            // The selected indices are positions in recipients, matching the order in which the
            // model was last given the list.
            indices = recipientList.getSelectedIndices();
            if ( indices.length == 0 ) {
			    setCursor(new Cursor (Cursor.DEFAULT_CURSOR));
                return;
            }
            // Removal runs on a copy so the indices keep pointing at the original positions.
            // Removing from recipients inside the loop would shift later elements: after removing
            // index 0, index 2 would then hold what was index 3.
            existing = (Vector)recipients.clone();
            for(int i=0; i<indices.length; i++) {
                ip = (iIMPrincipal)recipients.elementAt(indices[i]);
                existing.removeElement(ip);
                recipientIds.removeElement(ip.getUID());
            }
            // recipients now refers to the copy. The selection is cleared because the old indices
            // no longer match the shortened list.
            recipients = existing;
            recipientModel.setItems(recipients);
            recipientList.getSelectionModel().clearSelection();
		} 
        setCursor(new Cursor (Cursor.DEFAULT_CURSOR));
	}	  
        
}
