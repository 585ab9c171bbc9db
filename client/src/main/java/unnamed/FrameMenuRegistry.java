package unnamed;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JMenuItem;

/**
 * A simple registry of menu items for frames
 *
 */

class FrameMenuRegistry implements ActionListener {
   /**
    * One map holds both directions, frame to item and item to frame. removeMenuItem deletes both
    * entries.
    */
   private HashMap itemByFrame;

    public FrameMenuRegistry() {
       itemByFrame = new HashMap(11);
    }

    /**
     * Find a menu item for a frame
     */
    public final JMenuItem getMenuItem(Frame f) {
        // Items are created on first request and reused afterwards.
        JMenuItem item = (JMenuItem) itemByFrame.get(f);
        if(item == null) {
            item = createMenuItem(f);
        } else {
            // in case the frame title has changed, update the menu
            item.setText(f.getTitle()); 
        }
        return item; 
    }

    /**
     * Create a menu item for a frame
     * @param f the Frame for which to construct a menu item
     * @return the constructed menu item.
     */
    public final JMenuItem createMenuItem(Frame f) {
        JMenuItem item = new JMenuItem(f.getTitle());
        itemByFrame.put(f, item);
        itemByFrame.put(item, f);
        item.setEnabled(true);
        item.addActionListener(this);
        return item;
    }

    /**
     * Remove the menu item for a frame. No error if no item is found.
     * @param f the frame for which to remove the menu item
     */
    public final void removeMenuItem(Frame f) {
        JMenuItem item  = (JMenuItem)itemByFrame.remove(f);
        if(item != null) {
            itemByFrame.remove(item);
        }
    }

    /**
     * ActionListener for the menu items<br>
     * This method picks the Frame for which this menu item has been created, and brings it to the front
     * @param evt the ActionEvent fired
     */
    public final void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        // Sources not registered here map to null and are ignored.
        Window f = (Frame)itemByFrame.get(source);
        if(f != null)
            f.toFront();
    }
}
