package unnamed;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class LoginConnectRunnable implements Runnable
{
   /**
     * Performs the server connection and login for the LoginDialog.
     * parent is passed so a message box popup from inside this
     * thread will lock the form.
     */
    private Component parent = null;
    private final LoginDialog dialog;

    public LoginConnectRunnable(LoginDialog dialog, JFrame parent)
    {
        this.dialog = dialog;
        this.parent = parent;
    }
    public final void run()
    {
        ImManager.debugLog("LoginDialog.ConnectRunnable.run(): Thread "
            + Thread.currentThread().getName() + " starting");

        // Copies the checkbox state before connecting so the login uses the user's choice.
        ImManager.showStatus = dialog.autoLogonBox.isSelected();

        // disable input while connecting; re-enabled if login fails
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                LoginDialog.setFieldsEnabledFor( dialog, false);
            }
        });
        // Blocks this worker thread during the connection; null means success, anything else is
        // the error text to show.
        final String loginErrorText = dialog.connect();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
        if(loginErrorText == null)
        {
            dialog.setVisible(false);
        }
        else
        {

            // The popup is parented on the frame so the user must dismiss it before editing the
            // form again.
            JOptionPane.showMessageDialog(parent, loginErrorText);
            LoginDialog.setFieldsEnabledFor(dialog, true);
        }
            }
        });

        ImManager.debugLog("LoginDialog.ConnectRunnable.run(): Thread "
            + Thread.currentThread().getName() + " terminating");
    }

}
