package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * List model over the answers of a poll; the owner changes the vector and calls refresh.
 */
class PollOptionsModel extends AbstractListModel {
    private JList list;
    private Vector items;

    PollOptionsModel(JList list, Vector items) {
        this.list = list;
        this.items = items;
    }

    public final int getSize() {
        return items.size();
    }

    public final Object getElementAt(int index) {
        return items.elementAt(index);
    }

    /**
     * Reports every row from 0 to getSize() as changed, with the list as source. Call it after
     * editing the vector.
     */
    public final void refresh() {
        fireContentsChanged(list, 0, getSize());
    }
}
