/*
 * Shows a toggle item with an archive icon that drives server-side archiving on a
 * MessengerContainer. The constructor loads the 16-pixel icon from the classpath and reads the
 * user settings. When an application context exists, it starts the item selected if archiving is
 * enabled and option 2 or option 30 is set, and sends that same state to the container. After
 * that, each item state change passes the new selected or deselected state to
 * container.setServerArchive.
 */
package unnamed;

import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerItemListener;

import java.awt.event.ItemEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;

class ArchiveItemListener extends MessengerItemListener {
    private MessengerContainer container;
    private MessengerAppContext appContext;
    private ImageIcon icon;
    private String label;
    private Properties properties;
    private final ArchiveBean owner;

    public ArchiveItemListener(ArchiveBean owner, MessengerContainer container) {
       this.owner = owner;
       icon = null;
       label = null;
       properties = null;

       this.container = container;

       // When no application context exists, the whole settings block is skipped, so the item
       // keeps its default selection and no archive state is sent to the container.
       appContext = MessengerAppContext.getAppContext();
       properties = ClientPolicy.getUserSettings();

       String resource = "/com/meltatra/im/client/images/Archive_16.gif";
       URL resourceURL = this.getClass().getResource(resource);
       icon = new ImageIcon(resourceURL);

       if (appContext != null) {

       try {
            boolean enabled = ConfigStore.isArchiveEnabled(properties);
            boolean alwaysAccepted = ConfigStore.isArchiveOptionSet(properties, 2);

            boolean alwaysAsked = ConfigStore.isArchiveOptionSet
                                                   (properties, 30);

            boolean isSelected = false;
            // For example, enabled true with option 2 false and option 30 true gives selected;
            // enabled false gives unselected whatever the options are.
            if (enabled && (alwaysAsked || alwaysAccepted)) {
                isSelected = true;
            }
        
            this.setSelected(isSelected);
            container.setServerArchive(isSelected);
        } catch (Exception e) {
            System.out.println("ArchiveBeanItemListener.Constructor: " + e);
        }

       }
    }

    public final ImageIcon getIcon() {
	  return icon;
    }

    public final String getLabel() {
	  return null;
    }

    public final void itemStateChanged(ItemEvent e) {
	  ImManager.debugLog("ArchiveBean.itemStateChanged(): "+
	                     "Button archiving is: "+e.getStateChange());

	  // Both transitions reach the container, so its archive flag follows the toggle in either
	  // direction.
	  if (e.getStateChange() == ItemEvent.SELECTED) { //Then user pressed button
		container.setServerArchive(true);
	  } else { //User unpressed button.
		container.setServerArchive(false);
	  }
    }
}
