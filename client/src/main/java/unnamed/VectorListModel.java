/*
 * A Swing list model over a Vector that it keeps by reference, so getSize and getElementAt always
 * read the Vector's current contents. refresh and setItems send a contents-changed event with the
 * JList as its source.
 */
package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

public final class VectorListModel extends AbstractListModel {
	private JList list;
	private Vector items;
	private final ChatInputPanel owner;
	public VectorListModel(ChatInputPanel owner, JList list, Vector items) {
		this.owner = owner;
		this.items = items;
		this.list = list;
	}

	public final int getSize() {
		return items.size();
	}

	final String toText(Object object) {
		return object.toString();
		
	}

	public final Object getElementAt(int index) {
		return items.elementAt(index);
	}

	public final void refresh() {
		this.fireContentsChanged(list, 0, 0);
	}
	public final void setItems(Vector items) {
		this.items = items;
		this.fireContentsChanged(list, 0, 0);
	}

}
