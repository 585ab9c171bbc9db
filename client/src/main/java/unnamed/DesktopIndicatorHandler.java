package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.DesktopIndicatorListener;

import java.awt.Frame;
import java.awt.event.ActionEvent;

public class DesktopIndicatorHandler implements DesktopIndicatorListener {
	// popup menu command (item) constants
	private static final int POPUP_RESTORE = 0;
	private static final int POPUP_OPEN    = 2;
	private static final int POPUP_EXIT    = 4;

	private final BuddyListController owner;

	public DesktopIndicatorHandler(BuddyListController owner) {
		this.owner = owner;
	}

	/** Called when tray-icon has been clicked with either left or right mouse button. */
	public final void onDesktopIndicatorMousePressed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// A right click currently does nothing.
		if (cmd.equals("Right")) {
		}
	}

	/** Called when tray-icon has been double clicked with the left mouse button.
	 *  Default action: restore main application window.
	 */
	public final void onDesktopIndicatorMouseDblClicked(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals("Left")) {
			BuddyListController.getCommunicator(owner).show();
			BuddyListController.getCommunicator(owner).setState(Frame.NORMAL);
		}
	}

	/** Called when a tray-icon popup-menu command was clicked. */
	public final void onDesktopIndicatorPopupClicked(int popupCmd) {
		if (popupCmd == DesktopIndicatorHandler.POPUP_RESTORE) {
			BuddyListController.getCommunicator(owner).show();
			if (BuddyListController.getCommunicator(owner).getState() == Frame.ICONIFIED)
				BuddyListController.getCommunicator(owner).setState(Frame.NORMAL);
		}
		else if (popupCmd == DesktopIndicatorHandler.POPUP_OPEN) {
			// raise the window...
			BuddyListController.getCommunicator(owner).show();
			if (BuddyListController.getCommunicator(owner).getState() == Frame.ICONIFIED)
				BuddyListController.getCommunicator(owner).setState(Frame.NORMAL);

			// Besides raising the window, this command also calls iIM.addUser with the current
			// user.
			iIM.addUser(ClientPolicy.getCurrentUser());
		}
		else if (popupCmd == DesktopIndicatorHandler.POPUP_EXIT) {
			// Exits only if the user confirms. The window is set inactive before exitApp is
			// called.
			boolean doCleanExit = iIM.confirmExit(BuddyListController.getCommunicator(owner));										
			if (doCleanExit) {
				CommunicatorFrame.active = false;
				iIM.exitApp(BuddyListController.getCommunicator(owner));
			}
		}
	}
	
}
