/*
 * Builds a dialog showing a TopicTreePanel above Close and Help buttons, and tracks through the
 * static isOpen flag whether one is open. The constructor adds the window and button listeners and
 * the WindowRegistry entry, then sets isOpen last. The window's close box and the Close button
 * both go through close, whose dispose call removes each of these, calls the panel's cleanup and
 * clears isOpen. refreshTopics simply forwards to the panel.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class TopicSubscriptionDialog extends BaseDialog
implements WindowListener, ActionListener
{

    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.topic.topic");
    private TopicTreePanel topicPanel = new TopicTreePanel();
    /**
     * Static, so it reflects the most recently built or disposed instance rather than a count; set
     * at the end of the constructor and cleared in dispose.
     */
    public static boolean isOpen = false;

    JPanel centerPanel = new JPanel();
    JPanel buttonPanel = new JPanel();
    JButton closeButton = new JButton();
    JButton helpButton = new JButton();

    public TopicSubscriptionDialog() {
    
        getContentPane().setLayout(new BorderLayout(0, 0));
        setSize(524, 379);
        setVisible(false);
        
        String title = resources.getString("TopicSubscription_title");
        setTitle(title);

        this.getAccessibleContext().setAccessibleDescription(title);
        
        centerPanel.setLayout(new GridBagLayout());
        getContentPane().add("Center", centerPanel);
        
        // Weights of 1.0 with BOTH fill let the panel take all the center space.
        centerPanel.add(
            topicPanel,
            new GridBagConstraints(
                GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        
        buttonPanel.setLayout(new GridBagLayout());
        getContentPane().add("South", buttonPanel);
        
        closeButton.setText(resources.getString("TopicSubscription_close"));
        closeButton.setMnemonic(resources.getString("TopicSubscription_close_M").charAt(0));
        // Close has weightx 1.0 and Help 0.0, so all spare width goes to the Close cell; with EAST
        // anchoring, both buttons end up at the right edge, Close then Help.
        buttonPanel.add(
            closeButton,
            new GridBagConstraints(
                GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(2, 2, 5, 2), 0, 0));
       CheckBoxFactory.configureButton(closeButton);
       helpButton.setText(resources.getString("TopicSubscription_help"));
       helpButton.setMnemonic(resources.getString("TopicSubscription_help_M").charAt(0));
        buttonPanel.add(
            helpButton,
            new GridBagConstraints(
                GridBagConstraints.RELATIVE,
                GridBagConstraints.RELATIVE,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(2, 2, 5, 2), 0, 0));
        CheckBoxFactory.configureButton(helpButton);
        setIconImage(IconLoader.getFrameIcon(this).getImage());
        addWindowListener(this);

        helpButton.addActionListener(this);
        closeButton.addActionListener(this);
        WindowRegistry.register(this);
        
        // Set only after everything is built, so an exception in the constructor leaves it false.
        isOpen = true;
    }

    public final void refreshTopics() {
        topicPanel.refreshTopics();
    }

    public final void windowClosed(WindowEvent e) {
    }

    public final void windowIconified(WindowEvent e) {
    }

    public final void windowOpened(WindowEvent e) {
    }

    public final void windowDeiconified(WindowEvent e) {
    }

    public final void windowActivated(WindowEvent e) {
    }

    public final void windowDeactivated(WindowEvent e) {
    }

    /**
     * The close box goes through close, so it gets the same teardown as the Close button.
     */
    public final void windowClosing(WindowEvent e) {
        close();
    }

    public final void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Overriding dispose means any call to it, not only close, releases the listeners, the
     * registry entry and the panel's resources; super.dispose comes last.
     */
    public final void dispose() {
	isOpen = false;
	topicPanel.cleanup();
        removeWindowListener(this);
        helpButton.removeActionListener(this);
        closeButton.removeActionListener(this);
        WindowRegistry.unregister(this);
        super.dispose();
    }

    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if(source == closeButton) {
            close();
        } else if(source == helpButton) {
            HelpLauncher.showHelp("topicsubscriptions");
        }
    }
}
