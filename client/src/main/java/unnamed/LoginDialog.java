/*
 * Builds the client's login window in one of two layouts, chosen once by the constructor flag.
 * Both show a splash image on top. Below it comes either a username, password and server form with
 * OK, Cancel and Help buttons, or a "logging into server" message with only Cancel. The dialog is
 * its own action and window listener: OK starts a background connect thread, while Cancel and
 * closing the window dispose the dialog and exit the client. Getters read the entered credentials,
 * server and SSL choice, and the static helpers let package code read the mode flag and toggle the
 * form fields.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Login screen for the client
 *
 */

public final class LoginDialog extends AbstractLoginDialog implements ActionListener, WindowListener {

    /**
     * Created in initSplash and marked active once it is placed in splashHolder.
     */
    private SplashPanel splashPanel = null;

    /**
     * True selects the connecting view instead of the login form; read by initSplash and by
     * isLoggingIn.
     */
    private boolean loggingIn = false;

    JPanel splashHolder = new JPanel();

    JPanel fieldsPanel = new JPanel();

    JPanel checkPanel = new JPanel();

    JPanel buttonPanel = new JPanel();

    JPanel progressPanel = new JPanel();

    SearchTextField usernameField = new SearchTextField();

    JButton okButton = new JButton();

    JButton cancelButton = new JButton();

    JLabel usernameLabel = new JLabel();

    JLabel passwordLabel = new JLabel();

    JPasswordField passwordField = new JPasswordField();

    JLabel serverLabel = new JLabel();

    JLabel loggingInLabel = new JLabel();

    JCheckBox autoLogonBox = new JCheckBox();

    JButton helpButton = new JButton();

    JCheckBox useSslBox = new JCheckBox();

    JComboBox serverCombo = new JComboBox();

    /**
     * Shared by all instances for titles, labels, mnemonics and tooltips.
     */
    static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    //----------------------------------------------------------------------
    /**
     * Constructor.
     */

    public LoginDialog(boolean loggingIn) {
        // Must be assigned before initSplash, which branches on it.
        this.loggingIn = loggingIn;
        initSplash();
    }

    /**
     * Initialize the splash screen, and the components of either the login or connection screen.
     */
    private final void initSplash() {
        setTitle(resourceBundle.getString("LoginDialog_title"));
        getAccessibleContext().setAccessibleDescription(resourceBundle.getString("LoginDialog_title"));

        ImageIcon iconImage = IconLoader.getFrameIcon(this);
        setIconImage(iconImage.getImage());

        setLocation(45, 45);
        getContentPane().setLayout(new GridBagLayout());
        splashHolder.setLayout(new GridBagLayout());
        splashHolder.setRequestFocusEnabled(false);
        // gridy -1 (RELATIVE) and gridwidth 0 (REMAINDER) put the splash on its own full-width
        // row; the 220-pixel internal padding keeps it large, and weighty 1.0 gives it the spare
        // height.
        getContentPane().add(splashHolder,
                new GridBagConstraints(0, -1, 0, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                        220, 220));

        // Tries the branded splash first and falls back to the default one; close releases the
        // branded path.
        ImageIcon sImage = IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/logon_splash.gif", "/com/sun/im/desktop/default/brand/logon_splash.gif", this);
        splashPanel = SplashPanel.createSplashPanel(splashHolder, sImage);
        splashPanel.active = true;

        splashHolder.add(splashPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        if (loggingIn) {
            // When SSL is mandatory the box is selected even though the connecting view never adds
            // it to a panel, so isUseSsl still reports true.
            if ((ImManager.useSsl && !ImManager.sslOptional)) {
                useSslBox.setSelected(true);
            }
            initConnectingView();
        } else
            initLoginView();

        // Registered after either view is built, so windowClosing reaches close(true) in both
        // modes.
        addWindowListener(this);
    }

    private final void initConnectingView() {
        setSize(300, 200);
        progressPanel.setLayout(new GridBagLayout());
        progressPanel.setRequestFocusEnabled(false);
        loggingInLabel.setText(resourceBundle.getString("LoginDialog_logging_into_server"));
        progressPanel.add(loggingInLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(5, 2, 5, 2), 0, 0));
        CheckBoxFactory.configureButton(cancelButton, resourceBundle, "LoginDialog_cancel",
                "LoginDialog_cancel_M", null, null);
        cancelButton.setDefaultCapable(true);
        // Cancel is the only button in this view, so Enter cancels the connection attempt.
        getRootPane().setDefaultButton(cancelButton);
        progressPanel.add(cancelButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0));
        getContentPane().add(progressPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        cancelButton.addActionListener(this);
        cancelButton.requestFocus();
    }

    public final void initLoginView() {
        setSize(300, 300);

        fieldsPanel.setLayout(new GridBagLayout());
        // The form takes its own full-width row below the splash, with no vertical weight, so the
        // splash keeps the spare height.
        getContentPane().add(fieldsPanel, new GridBagConstraints(0, -1, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 2, 0), 0, 0));

        usernameLabel.setText(resourceBundle.getString("LoginDialog_username"));
        usernameLabel.setLabelFor(usernameField);
        String s = resourceBundle.getString("LoginDialog_username_M");
        // The mnemonic is the first character of the bundle's _M entry; a missing or empty entry
        // leaves the label without one.
        if (s != null && s.length() > 0)
            usernameLabel.setDisplayedMnemonic(s.charAt(0));
        fieldsPanel.add(usernameLabel, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0));
        fieldsPanel.add(usernameField, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        passwordLabel.setText(resourceBundle.getString("LoginDialog_password"));
        passwordLabel.setLabelFor(passwordField);
        s = resourceBundle.getString("LoginDialog_password_M");
        if (s != null && s.length() > 0)
            passwordLabel.setDisplayedMnemonic(s.charAt(0));
        fieldsPanel.add(passwordLabel, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0));
        passwordField.setEchoChar('*');
        fieldsPanel.add(passwordField, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        serverLabel.setText(resourceBundle.getString("LoginDialog_server"));
        serverLabel.setLabelFor(serverCombo);
        s = resourceBundle.getString("LoginDialog_server_M");
        if (s != null && s.length() > 0)
            serverLabel.setDisplayedMnemonic(s.charAt(0));
        fieldsPanel.add(serverLabel, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 5, 2, 5), 0, 0));
        // Editable so a server not in the list can be typed; getServer reads the editor, not the
        // selection.
        serverCombo.setEditable(true);
        serverCombo.setLightWeightPopupEnabled(false);
        fieldsPanel.add(serverCombo, new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        checkPanel.setLayout(new GridLayout());
        fieldsPanel.add(checkPanel, new GridBagConstraints(1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        autoLogonBox.setText(resourceBundle.getString("LoginDialog_autologon"));
        autoLogonBox.setMnemonic(resourceBundle.getString("LoginDialog_autologon_M").charAt(0));
        checkPanel.add(autoLogonBox);

        useSslBox.setText(resourceBundle.getString("LoginDialog_use_ssl"));
        checkPanel.add(useSslBox);

        // One row of three equal cells with a 2-pixel horizontal gap, for OK, Cancel and Help.
        buttonPanel.setLayout(new GridLayout(1, 3, 2, 0));
        fieldsPanel.add(buttonPanel, new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        CheckBoxFactory.configureButton(okButton, resourceBundle, "LoginDialog_OK",
                "LoginDialog_OK_M", null, null);
        getRootPane().setDefaultButton(okButton);
        buttonPanel.add(okButton);

        CheckBoxFactory.configureButton(cancelButton, resourceBundle, "LoginDialog_cancel",
                "LoginDialog_cancel_M", null, null);
        buttonPanel.add(cancelButton);

        s = resourceBundle.getString("LoginDialog_help_M");
        if (s != null && s.length() > 0)
            helpButton.setMnemonic(s.charAt(0));
        s = resourceBundle.getString("LoginDialog_help_toolTip");
        if (s != null && s.length() > 0)
            helpButton.setToolTipText(s);
        helpButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/help.gif", this));
        buttonPanel.add(helpButton);

        cancelButton.addActionListener(this);
        okButton.addActionListener(this);
        helpButton.addActionListener(this);

        // The SSL box visibility is settled by the rules below, applied in order so a later rule
        // overrides an earlier one. Mandatory SSL shows it checked and locked, optional SSL shows
        // it, and disabled auto-logon without SSL hides, clears and disables it. Example:
        // sslOptional true, useSsl false, autoLogonDisabled true ends hidden.
        useSslBox.setVisible(false);

        if ((ImManager.useSsl && !ImManager.sslOptional)) {
            useSslBox.setVisible(true);
            useSslBox.setSelected(true);
            useSslBox.setEnabled(false);
        }

        if (ImManager.sslOptional)
        {
            useSslBox.setVisible(true);
        }

        if (ImManager.autoLogonDisabled && !ImManager.useSsl) {
            useSslBox.setSelected(false);
            useSslBox.setEnabled(false);
            useSslBox.setVisible(false);
        }

        JNILink.alwaysOnTop(this, true);
    }

    public final void showLogin() {
        // Auto-logon availability is refreshed on every show, before the superclass displays the
        // dialog; a beep follows.
        if (ImManager.autoLogonDisabled)
            autoLogonBox.setEnabled(false);
        else
            autoLogonBox.setEnabled(true);
        super.showLogin();
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    //----------------------------------------------------------------------
    /**
     * Getter for server list
     * @return Server list
     */
    public final String[] getServerList() {
        // Copies every combo entry in order; copyInto needs each entry to be a String and throws
        // ArrayStoreException otherwise.
        int c = serverCombo.getItemCount();
        Vector v = new Vector();
        for (int i = 0; i < c; i++)
            v.addElement(serverCombo.getItemAt(i));
        String a[] = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public final String getServer() {
        // Reads the editor's item, so typed text counts even if it was never added to the list.
        return toAddressString(serverCombo.getEditor().getItem());
    }

    /**
     * Getter for login user name
     * @return User name
     */
    public final String getUserId() {
        return usernameField.getText();
    }

    /**
     * Getter for password
     * @return Password string
     */
    public final String getPassword() {
        // Builds a String from the field's character array.
        return new String(passwordField.getPassword());
    }

    public final void runOnEventThread() {
        // Queues a FocusRequestTask for this dialog on the Swing event thread instead of running
        // it on the caller's thread.
        SwingUtilities.invokeLater(new FocusRequestTask(this));
    }

    public final void setSslAvailable(boolean sslOn) {
        useSslBox.setEnabled(sslOn);
    }

    public final void setAdvancedVisible(boolean value) {
        // Changes only the enabled and selected state of the SSL box; its visibility stays as
        // initLoginView left it.
        useSslBox.setEnabled(value);
        useSslBox.setSelected(value);
    }

    public final boolean isUseSsl() {
        return useSslBox.isSelected();
    }

    /**
     * Setter for server list
     * @param v Server list
     */

    public final void setServerList(String[] v) {
        // Appends to the existing entries, so calling twice lists servers twice. A non-empty array
        // selects its first entry, and an empty one leaves the selection as it was; a null array
        // throws NullPointerException.
        for (int i = 0; i < v.length; i++)
            serverCombo.addItem(v[i]);
        if (v.length > 0)
            serverCombo.setSelectedIndex(0);
    }

    /**
     * Setter for login user name
     * @param s User name
     */
    public final void setUserId(String s) {
        usernameField.setText(s);
    }

    /**
     * Getter for auto logon flag
     */
    public final boolean isRememberLogin() {
        return autoLogonBox.isSelected();
    }

    public final void setRememberFlag(boolean b) {
        // Toggles whether the box can be changed, not whether it is checked.
        autoLogonBox.setEnabled(b);

    }

    //----------------------------------------------------------------------
    // implementation of java.awt.event.WindowListener
    // Invoked when a window has been closed.
    public final void windowClosed(WindowEvent e) {
    }

    // Invoked when a window is changed from a normal to a minimized state.
    public final void windowIconified(WindowEvent e) {
    }

    // Invoked the first time a window is made visible.
    public final void windowOpened(WindowEvent e) {
    }

    // Invoked when a window is changed from a minimized to a normal state.
    public final void windowDeiconified(WindowEvent e) {
    }

    // Invoked when the Window is set to be the active Window.
    public final void windowActivated(WindowEvent e) {
    }

    // Invoked when a Window is no longer the active Window.
    public final void windowDeactivated(WindowEvent e) {
    }

    // Invoked when a window is in the process of being closed.
    public final void windowClosing(WindowEvent e) {
        // Closing the window from its frame exits the client, the same as Cancel.
        close(true);
    }

    private final String toAddressString(Object address) {
        // Null yields an empty string and a String is returned as is. Anything else must be an
        // InetAddress, reported as its textual IP, or the cast throws ClassCastException.
        if (address == null)
            return "";
        if (address instanceof String)
            return (String) address;
        return ((InetAddress) address).getHostAddress();
    }

    /**
     * Detaches this dialog from every source it registered on, so a disposed dialog receives no
     * further clicks or window events.
     */
    private final void removeListeners() {
        cancelButton.removeActionListener(this);
        okButton.removeActionListener(this);
        helpButton.removeActionListener(this);
        removeWindowListener(this);
    }

    // Started from the action listener of OK button
    public final void startConnect() {
        try {
            // The connect work runs on a new thread so the event thread that handled OK is not
            // blocked; the dialog fills both constructor arguments of the runnable.
            Thread connectThread = new Thread(new LoginConnectRunnable(this, this), "iIM-Connect-0");
            connectThread.start();
        } catch (Exception ex) {
            // Only failures to create or start the thread land here; exceptions inside the
            // runnable occur on the new thread and never reach this handler.
            System.out.print("LoginDialog.ok(): Exception thrown at connect phase: " + ex);
        }
    }

    private final void setFieldsEnabled(boolean status) {
        usernameField.setEnabled(status);
        passwordField.setEnabled(status);
        if (autoLogonBox != null)
            autoLogonBox.setEnabled(status);
        if (useSslBox != null)
            useSslBox.setEnabled(status);
        okButton.setEnabled(status);
        cancelButton.setEnabled(status);
        helpButton.setEnabled(status);
        serverCombo.setEnabled(status);
    }

    //----------------------------------------------------------------------
    public final void close(boolean exitFlag) {
        // The order matters. The dialog is hidden, then its listeners are unhooked so no further
        // events reach it, the cached splash image is freed and the window is disposed; exit comes
        // last and only when requested.
        setVisible(false);
        removeListeners();
        IconLoader.releaseIcon("/com/sun/im/desktop/brand/logon_splash.gif");
        dispose();
        if (exitFlag)
            iIM.exit();
    }

    public final void actionPerformed(ActionEvent event) {
        // Dispatches by the identity of the source; any other source is ignored.
        Object source = event.getSource();
        if (source == cancelButton) {
            close(true);
        } else if (source == okButton) {
            startConnect();
        } else if (source == helpButton) {
            HelpLauncher.showHelp("logon");
        }
    }

    /**
     * Static accessors give other package code the private mode flag and field toggling.
     */
    final static boolean isLoggingIn(LoginDialog x) {
        return x.loggingIn;
    }

    final static void setFieldsEnabledFor(LoginDialog x, boolean status) {
        x.setFieldsEnabled(status);
    }

}
