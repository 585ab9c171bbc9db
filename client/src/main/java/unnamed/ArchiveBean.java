/*
 * Plugs an archive feature into the messenger desktop by extending MessengerBeanFactory: the
 * container asks it where it may appear, for a listener per container and for a preferences panel.
 * Only RoomView containers get a listener, a new ArchiveItemListener built from this factory and
 * that container; any other container gets null. removeEventListener does nothing, and the factory
 * keeps no record of the listeners it returns.
 */
package unnamed;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerPreferencesPanel;

public class ArchiveBean extends MessengerBeanFactory {
	public static final String ARCHIVE_ICON_PATH = "/com/meltatra/im/client/images/Archive_16.gif";

	public ArchiveBean() {
		ImManager.debugLog("ArchiveBean.ArchiveBean(): "
				+ "Creating new instance of ArchiveBean");
	}

	/* (non-Javadoc)
	 * @see com.sun.im.desktop.MessengerBeanFactory#getEventListener(com.sun.im.desktop.MessengerContainer)
	 */
	public final MessengerEventListener getEventListener(MessengerContainer parent) {
		ImManager.debugLog(parent.getClass().getName()
				+ " called ArchiveBean.getEventListener");
		if (parent instanceof RoomView) { // Room View
			return new ArchiveItemListener(this, parent);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sun.im.desktop.MessengerBeanFactory#getLocations()
	 */
	public final int getLocations() {
		// The three location flags are OR-ed into one bit mask, so the bean is offered in chat,
		// compose alert and receive alert locations.
		return MessengerBeanFactory.MBEAN_LOCATION_CHAT
				| MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_ALERT
				| MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_ALERT;
	}

	/**
	 * Returns the panel used to edit the archive preferences.
	 *
	 * @return a new archive settings panel
	 */
	public final MessengerPreferencesPanel getPreferencesPanel() {
		return new ArchiveSettingsPanel();
	}

	/* (non-Javadoc)
	 * @see com.sun.im.desktop.MessengerBeanFactory#removeEventListener(com.sun.im.desktop.MessengerEventListener)
	 */
	public final void removeEventListener(MessengerEventListener listener) {
	}

}
