/*
 * A navigation panel that acts as its own mouse and action listener. A mouse press brings the
 * controller window to the front. The main-view button opens the "mainview" help page. The second
 * button asks iIM to confirm exit and, if confirmed, clears CommunicatorFrame.active and exits
 * through iIM. removeListeners detaches the panel from itself and from both buttons.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class NavigationPanel extends JPanel implements MouseListener, ActionListener {
    Communicator controller;
    JButton mainViewButton;
    JButton secondButton;
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
	public final void removeListeners() {
        removeMouseListener(this);
        secondButton.removeActionListener(this);
        mainViewButton.removeActionListener(this);
    }

    
    public final void mouseClicked(MouseEvent e) {
    }

    
    public final void mousePressed(MouseEvent e) {
        controller.toFront();
    }

    
    public final void mouseReleased(MouseEvent e) {
    }

    
    public final void mouseEntered(MouseEvent e) {
    }

    
    public final void mouseExited(MouseEvent e) {
        repaint();
    }

    
    public final void actionPerformed(ActionEvent ae) {
        // The wait cursor covers the help launch or the exit path and is reset afterwards; when
        // exit is declined nothing else happens.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        Object source = ae.getSource();

        if (source == mainViewButton) {
            HelpLauncher.showHelp("mainview");
        }
        else if (source == secondButton && iIM.confirmExit(controller)) {
            CommunicatorFrame.active = false;
            iIM.exitApp(controller);
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
}
