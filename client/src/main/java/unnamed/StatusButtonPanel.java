/*
 * Shows the user's presence as a button with icon and text, plus optional archive and lock
 * indicators. Each state setter first pushes the new state to the iIM client state (state code,
 * status text, often current status and icon), then mirrors it on the button. Releasing the left
 * mouse button or firing the button's action asks the owning Communicator for its status menu, but
 * only while ImManager.alertPosX is true. The panel listens to mouse events both on itself and on
 * the button, and removeListeners detaches both.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class StatusButtonPanel extends BasePanel implements MouseListener,
    ActionListener {

    /**
     * Receives showStatusMenu requests from the click and action handlers.
     */
    Communicator owner;

    private JButton statusButton;
    private JLabel secureLabel, archiveLabel;
    public JSeparator separator;
    private Point pressPoint = null;
    private Point lastPoint = null;

    /**
     * Supplies the button text and the tooltips of both indicator labels.
     */
    static SafeResourceBundle resourceBundle = new SafeResourceBundle(
                                               "com.meltatra.im.client.swing.communicator.communicator");
    public StatusButtonPanel(Communicator owner) {

        this.owner = owner;
        initComponents();
        addMouseListener(this);

    }

    private final void initComponents() {

        separator = new JSeparator();
        setLayout(new GridBagLayout());

        statusButton = new JButton();
        // When ImManager.alertPosHeight is false the button is hidden and disabled, yet it is
        // still created and configured, so the setters below keep working on it.
        if (!ImManager.alertPosHeight) {
            statusButton.setEnabled(false);
            statusButton.setVisible(false);
        }
        statusButton.setBorderPainted(false);
        statusButton.setMargin(new Insets(2, 2, 2, 2));
        statusButton.setOpaque(false);

        // Starts with the online icon before any status is set; the second path is tried when the
        // first cannot be loaded.
        setButtonIcon(
            IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/Online_24.gif",
        "/com/sun/im/desktop/default/presenceicons/Online_24.gif", this));

        statusButton.setText(resourceBundle.getString("btnStatus_text"));

        // Anchor 17 is GridBagConstraints.WEST and 13 is EAST, so the button hugs the west side
        // for right-to-left layouts and the east side otherwise. Its weights of 1.0 give it all
        // the spare space.
        if (!WindowUtil.isLeftToRight()) {
            add(statusButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                17, 0, new Insets(0, 4, 0, 4), 0, 0));
        } else {
            add(statusButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                13,
                0, new Insets(0, 4, 0, 4), 0, 0));
        }

        // The archive label exists only when this user attribute is present and parses as true;
        // otherwise archiveLabel stays null.
        String s = ClientPolicy.getUserAttribute("net.archive.enabled");

        if (s != null && StringUtility.getBoolean(s)) {

            archiveLabel = new JLabel();
            archiveLabel.setIcon(IconLoader.loadIcon(
        "/com/meltatra/im/client/images/Archive_16.gif", this));
            archiveLabel.setToolTipText(resourceBundle.getString(
        "iconArchive_toolTipText"));

            if (!WindowUtil.isLeftToRight()) {
                // gridx -1 is GridBagConstraints.RELATIVE, placing the label right after the
                // previous component in row 1, anchored opposite to the button.
                add(archiveLabel, new GridBagConstraints( -1, 1, 1, 1, 0.0,
             0.0, 13, 0, new Insets(0, 4, 0, 4), 0, 0));
            } else {
                add(archiveLabel, new GridBagConstraints( -1, 1, 1, 1, 0.0,
             0.0, 17, 0, new Insets(0, 4, 0, 4), 0, 0));

            }
        }

        // The lock label is added when ImManager.topicScroll is true or ImManager.commOnTop is
        // set.
        if (ImManager.topicScroll || ImManager.commOnTop!=null) {
            secureLabel = new JLabel();
            secureLabel.setIcon(IconLoader.loadIcon(
        "/com/meltatra/im/client/images/lock.gif", this));
            secureLabel.setToolTipText(resourceBundle.getString(
        "Secure_tool_tip"));

            if (!WindowUtil.isLeftToRight()) {
                add(secureLabel, new GridBagConstraints( -1, 1, 1, 1, 0.0, 0.0,
            13, 0, new Insets(0, 4, 0, 4), 0, 0));
            } else {
                add(secureLabel, new GridBagConstraints( -1, 1, 1, 1, 0.0, 0.0,
            17, 0, new Insets(0, 4, 0, 4), 0, 0));
            }

        }
        // Mouse events drive the hover colour and the release-triggered menu. Action events also
        // cover keyboard activation of the button.
        statusButton.addMouseListener(this);

        statusButton.addActionListener(this);

    }

    /**
     * iIM is updated before the button. Code 4 skips setCurrentStatus, so for example
     * setStatus("Busy", 4, icon) changes the state, status text and icon, but the current status
     * keeps its earlier value.
     */
    public final void setStatus(String status, int code, ImageIcon icon) {
        iIM.setState(code);
        iIM.setStatusText(status);

        // 4 = do not disturb
        if (code != 4) {
            iIM.setCurrentStatus(status);
        }
        iIM.setStatusIcon(icon);

        setButtonIcon(icon);
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    /**
     * Changes only the button text and tooltip; no iIM state is touched.
     */
    public final void setStatusText(String status) {
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    private final void setButtonIconPath(String filnameCom) {
        statusButton.setIcon(IconLoader.loadIcon(filnameCom, this));
    }

    private final void setButtonIcon(ImageIcon icon) {
        statusButton.setIcon(icon);
    }

    /**
     * Unlike the other state setters, this changes only the button icon and text, with no iIM
     * calls.
     */
    public final void setOffline(String status) {
        statusButton.setIcon(IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/" +
        "Offline_24.gif",
        "/com/sun/im/desktop/default/presenceicons/" +
        "Offline_24.gif", this));
        setStatusText(status);
    }

    public final void setAway(String status) {
        iIM.setState(3);
        iIM.setStatusText(status);
        iIM.setCurrentStatus(status);
        ImageIcon icon = IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/" +
        "Away_24.gif",
        "/com/sun/im/desktop/default/presenceicons/" +
        "Away_24.gif", this);
        setButtonIcon(icon);
        iIM.setStatusIcon(icon);
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    /**
     * State 4 reuses the away icon and, like setStatus with code 4, leaves the current status
     * unchanged.
     */
    public final void setDoNotDisturb(String status) {
        iIM.setState(4);
        iIM.setStatusText(status);
        ImageIcon icon = IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/" +
        "Away_24.gif",
        "/com/sun/im/desktop/default/presenceicons/" +
        "Away_24.gif", this);
        setButtonIcon(icon);
        iIM.setStatusIcon(icon);
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    /**
     * State 2 shows the offline icon while still updating the current status.
     */
    public final void setInvisible(String status) {
        iIM.setState(2);
        iIM.setStatusText(status);
        iIM.setCurrentStatus(status);
        ImageIcon icon = IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/" +
        "Offline_24.gif",
        "/com/sun/im/desktop/default/presenceicons/" +
        "Offline_24.gif", this);
        setButtonIcon(icon);
        iIM.setStatusIcon(icon);
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    /**
     * State 1 with the online icon; the text goes to status text, current status and the button.
     */
    public final void setOnline(String status) {
        iIM.setState(1);
        iIM.setStatusText(status);
        iIM.setCurrentStatus(status);
        ImManager.debugLog("SETCURRENTSTATUSON called with msg: " + status);

        ImageIcon icon = IconLoader.loadIconWithFallback(
        "/com/sun/im/desktop/presenceicons/" +
        "Online_24.gif",
        "/com/sun/im/desktop/default/presenceicons/" +
        "Online_24.gif", this);
        setButtonIcon(icon);
        iIM.setStatusIcon(icon);
        statusButton.setText(status);
        statusButton.setToolTipText(statusButton.getText());
    }

    public final void mouseClicked(MouseEvent event) {}

    public final void mousePressed(MouseEvent e) {}

    public final void mouseReleased(MouseEvent e) {
        Object o = e.getSource();

        // Only a left-button release on the status button opens the menu, at the release point,
        // and only when alertPosX is set; the foreground is reset from the blue hover colour.
        if ( (ImManager.alertPosX && (o == statusButton)) &&
            SwingUtilities.isLeftMouseButton(e)) {
            statusButton.setForeground(Color.black);

            owner.showStatusMenu(e.getPoint());
        }

    }

    public final void mouseEntered(MouseEvent e) {

        Object o = e.getSource();
        if (o == statusButton) {
            // Blue marks the hover, and mouseExited or the menu release set it back to black.
            statusButton.setForeground(Color.blue);
        }
    }

    public final void mouseExited(MouseEvent e) {

        Object o = e.getSource();
        if (o == statusButton) {
            statusButton.setForeground(Color.black);
            repaint();
        }

    }

    public final void removeListeners() {
        removeMouseListener(this);
        statusButton.removeMouseListener(this);
    }

    public final void actionPerformed(ActionEvent e) {

        // The wait cursor covers the showStatusMenu call. An action event carries no mouse
        // position, so the fixed point (8, 8) is passed instead.
        if (ImManager.alertPosX) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            Object o = e.getSource();
            if (o == statusButton) {
                owner.showStatusMenu(new Point(8, 8));
            }
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

}
