/*
 * Provides a preferences page for message archiving. One checkbox turns archiving on, and a titled
 * group below it holds an everything option above three indented per-kind options. The constructor
 * gets the application context, builds the layout and registers the panel as the item listener of
 * the two controlling boxes. loadPreferences reads flags from a Properties object through
 * ConfigStore into the boxes, and savePreferences writes them back. itemStateChanged keeps the
 * enabled state of the dependent boxes in step, and both the load and save methods fail when the
 * application context is null.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

public class ArchiveSettingsPanel extends MessengerPreferencesPanel implements ItemListener {
    
    private javax.swing.JCheckBox alertsCheckBox;
    private javax.swing.JCheckBox conferencesCheckBox;
    private javax.swing.JCheckBox enableArchiveCheckBox;
    private javax.swing.JCheckBox everythingCheckBox;
    private javax.swing.JCheckBox pollsCheckBox;
    private javax.swing.JPanel settingsPanel;
    
    /**
     * Set once in the constructor. Load and save refuse to run when it is null, though neither
     * reads anything else from it.
     */
    private MessengerAppContext appContext = null;
    
    /**
     * Shared by all instances; supplies every label, the border title and the page title by key.
     */
    private static SafeResourceBundle resourceBundle =
            new SafeResourceBundle("com.meltatra.im.client.swing.archive.archive");

    /**
     * Creates a new archive settings panel.
     */
    public ArchiveSettingsPanel() {
        appContext = MessengerAppContext.getAppContext();
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private final void initComponents() {
        enableArchiveCheckBox = new javax.swing.JCheckBox();
        settingsPanel = new javax.swing.JPanel();

        everythingCheckBox = new javax.swing.JCheckBox();
        conferencesCheckBox = new javax.swing.JCheckBox();
        alertsCheckBox = new javax.swing.JCheckBox();
        pollsCheckBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.GridBagLayout());

        enableArchiveCheckBox.setText(resourceBundle.getString("chkEnableArchive_text")); // NOI18N
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Outer column uses a left inset of 10 and weightx 1.0 so the checkbox stretches to the
        // panel width. Its gridy is left at the default, so it takes the first row and the
        // settings group goes below it at gridy 1.
        gridBagConstraints.insets = new Insets(2, 10, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        add(enableArchiveCheckBox, gridBagConstraints);

        settingsPanel.setLayout(new java.awt.GridBagLayout());

        settingsPanel.setBorder(new javax.swing.border.TitledBorder(resourceBundle.getString("pnlSettings_Border_Title"))); // NOI18N

        everythingCheckBox.setText(resourceBundle.getString("chkEverything_text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The everything box sits in the group's first row with only a 5-pixel left inset.
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        settingsPanel.add(everythingCheckBox, gridBagConstraints);

        conferencesCheckBox.setText(resourceBundle.getString("chkConferences_text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        // A left inset of 20 instead of 5 indents the three per-kind boxes under the everything
        // box, in rows 1 to 3.
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        settingsPanel.add(conferencesCheckBox, gridBagConstraints);

        alertsCheckBox.setText(resourceBundle.getString("chkAlerts_text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        settingsPanel.add(alertsCheckBox, gridBagConstraints);

        pollsCheckBox.setText(resourceBundle.getString("chkPolls_text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(2, 20, 2, 5);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;        
        settingsPanel.add(pollsCheckBox, gridBagConstraints);

        // No anchor is set, so the group keeps the default center anchor. Horizontal fill with
        // weightx 1.0 stretches it, and the 10-pixel top and bottom insets separate it from the
        // enable checkbox.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        gridBagConstraints.weightx = 1.0;          
        add(settingsPanel, gridBagConstraints);
        
        // Only these two boxes drive enablement; the per-kind boxes get no listener because no
        // other box depends on them.
        enableArchiveCheckBox.addItemListener( this);
        everythingCheckBox.addItemListener( this);
    }

    public final String getTitle(){
        return resourceBundle.getString("settingsPanel_title");
    }
    
    public final void loadPreferences() {
        // Delegates with the user settings from ClientPolicy; savePreferences mirrors this.
        loadPreferences(ClientPolicy.getUserSettings());
    }
    public final void loadPreferences(Properties userProps){        
        try{
            // Checked before any Properties access, so a null context aborts before any checkbox
            // is changed.
            if(appContext == null){
                throw new Exception("com.meltatra.im.client.swing.archiveArchiveBeanSettingsPanel.loadPreferences(): Application context is null");            
            }
            
            // Option flags: 30 = everything, 2 = conferences, 4 = alerts, 8 = polls
            enableArchiveCheckBox.setSelected(ConfigStore.isArchiveEnabled( userProps));
            // Listeners are already attached, so a setSelected that changes a box's state also
            // fires itemStateChanged. On a first load with archiving on and option 30 set, the
            // enable box's event enables every box, then this one disables the three per-kind
            // boxes.
            everythingCheckBox.setSelected(ConfigStore.isArchiveOptionSet( userProps, 30));
            conferencesCheckBox.setSelected(ConfigStore.isArchiveOptionSet( userProps, 2));
            alertsCheckBox.setSelected(ConfigStore.isArchiveOptionSet( userProps, 4));
            pollsCheckBox.setSelected(ConfigStore.isArchiveOptionSet( userProps, 8));
            
            // The everything box's enabled state now equals the archive box's selection, so the
            // test below is true exactly when archiving is off.
            everythingCheckBox.setEnabled( enableArchiveCheckBox.isSelected());
            
            if( !enableArchiveCheckBox.isSelected() || !everythingCheckBox.isEnabled()) {
                alertsCheckBox.setEnabled( false);
                conferencesCheckBox.setEnabled( false);
                pollsCheckBox.setEnabled( false);
            }
            
        }catch(Throwable t){
            // Rethrows the original throwable unchanged, including the Exception above, although
            // the method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }
    
    public final void savePreferences() {
        savePreferences(ClientPolicy.getUserSettings());
    }
    public final void savePreferences(Properties userProps){        
        try{
            if(appContext == null){
                throw new Exception("com.meltatra.im.client.swing.archiveArchiveBeanSettingsPanel.savePreferences(): Application context is null");            
            }
            
            // Written whatever options are chosen, so the option flags are still saved while
            // archiving is off.
            ConfigStore.setArchiveEnabled( userProps, enableArchiveCheckBox.isSelected());
            
            // When everything is selected, only the combined option is saved
            if( everythingCheckBox.isSelected()) {
                // The flag is always true in this branch, and option 30 is the only option
                // written; the per-kind flags are not touched.
                ConfigStore.setArchiveOption( userProps, 30, everythingCheckBox.isSelected());
                    
            } else{                    
                // Option 30 is not written in this branch; each per-kind flag takes its box's
                // current state.
                ConfigStore.setArchiveOption( userProps, 2, conferencesCheckBox.isSelected());                
                ConfigStore.setArchiveOption( userProps, 4, alertsCheckBox.isSelected());                
                ConfigStore.setArchiveOption( userProps, 8, pollsCheckBox.isSelected());                
            }
                
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }
    
    public final void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        
        if( source == enableArchiveCheckBox) {
            // Checking archiving enables every box, including the per-kind ones even while the
            // everything box is still selected.
            boolean archiveEnabled = (event.getStateChange() == ItemEvent.SELECTED); 
            everythingCheckBox.setEnabled( archiveEnabled);
            alertsCheckBox.setEnabled( archiveEnabled);
            conferencesCheckBox.setEnabled( archiveEnabled);        
            pollsCheckBox.setEnabled( archiveEnabled);
            
        } else
        if( source == everythingCheckBox) {
            // Inverted: selecting everything disables the per-kind boxes and deselecting enables
            // them again, while their selected states stay as they were.
            boolean enabled = (event.getStateChange() != ItemEvent.SELECTED); 
            alertsCheckBox.setEnabled( enabled);
            conferencesCheckBox.setEnabled( enabled);        
            pollsCheckBox.setEnabled( enabled);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the cast is erased and the original
        // throwable is thrown as-is. The RuntimeException return type only lets callers write
        // throw; the method never returns.
        throw (T) thrown;
    }
}
