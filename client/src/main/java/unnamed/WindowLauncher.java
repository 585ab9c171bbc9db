/*
 * Opens poll windows at a fixed position of 100,100. showChoiceDialog opens a compose dialog only
 * when ChatFrame.canContinue allows it, and showMessageAlert passes an incoming answer to every
 * open status window. The constructor puts its frame in a static field that all instances share.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Point;
import java.util.Vector;

public class WindowLauncher {
	private static ChatFrame frame;
	static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

	public WindowLauncher(ChatFrame f) {
		WindowLauncher.frame = f;
	}

	public final void onLogin() {
	}

	public final void onLogout() {
	}

	public final void showChoiceDialog(Vector v, Vector x) {
		if (ChatFrame.canContinue() == false)
			return;
		new PollComposeDialog(new Point(100, 100), v, x);
	}

	public static final void showMessageWindow(Message message) {
		new PollDialog(new Point(100, 100), message);
	}

	/** A poll's answer goes to the status windows, which count it if the poll is theirs. */
	public static final void showMessageAlert(Message message) {
		// Holds the registry lock for the whole scan of the window list.
		synchronized (WindowRegistry.getLock()) {
			Vector windows = WindowRegistry.getWindows();
			for (int i = 0; i < windows.size(); i++) {
				if (windows.elementAt(i) instanceof MessageStatusDialog) {
					((MessageStatusDialog) windows.elementAt(i)).pollAnswered(message);
				}
			}
		}
	}
}
