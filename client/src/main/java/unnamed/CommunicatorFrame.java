/*
 * Abstract base frame reacting to user status changes; subclasses must implement handleUserEvent.
 */
package unnamed;

import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.util.SafeResourceBundle;

import javax.swing.SwingUtilities;

public abstract class CommunicatorFrame
extends BaseFrame
implements UserStatusListener {

	static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
	public static boolean active = false;

	public CommunicatorFrame() {
		this.setTitle(resources.getString("DefaultCommunicator_title"));
		this.getContentPane().setLayout(null);
		this.setSize(405, 305);
		this.setVisible(false);
	}

	public abstract void handleUserEvent(UserEvent usrevnt);

	/**
	 * Drops the change while disconnected; otherwise defers it to the Swing event thread inside a
	 * UserStatusRunnable.
	 */
	public final void userStatusChange(UserEvent usrevnt) {
		if (ImManager.connectionFactory.isConnected() == false) {
			return;
		}
		SwingUtilities.invokeLater(new UserStatusRunnable(this, usrevnt));
	}

}
