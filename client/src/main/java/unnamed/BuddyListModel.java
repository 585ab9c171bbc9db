/*
 * A Swing list model that keeps entries in two index-aligned vectors, ids and labels, plus a
 * per-id type table. getElementAt returns the stored label, while getLabel and getDisplayNameAt
 * look the id up in UserCache. getIconAt maps an entry's type to one of a few icon resources. Only
 * removeEntry and refresh fire list events, so additions and type changes reach views only after
 * refresh.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

public class BuddyListModel extends AbstractListModel {

    /**
     * Passed as the event source for the fired list events.
     */
    private JList list;

    /**
     * Ids in display order, each present once because addEntry skips duplicates; index i here
     * matches index i in labels.
     */
    private Vector ids = new Vector(5);

    private Vector labels = new Vector(5);

    /**
     * Boxed type per id; setType can also store types for ids that are not in the list.
     */
    private Hashtable types = new Hashtable(4);

    /**
     * Type codes select icons in getIconAt; 5 to 9 are not defined, and any code without a case
     * gets the blank icon.
     */
    public static final int TYPE_AWAY = 0;

    public static final int TYPE_BLANK = 1;

    public static final int TYPE_CHAT = 2;

    public static final int TYPE_NONE = 3;

    public static final int TYPE_CHAT_ALT = 4;

    public static final int TYPE_KEYBOARD = 10;

    public static final int TYPE_CHAT_ONLINE = 11;

    public static final int TYPE_KEYBOARD_ALT = 12;

    public static final int TYPE_CHAT_OTHER = 13;

    public BuddyListModel(JList list) {
        this.list = list;
    }

    /**
     * The name comes from the user cache for the id at idx, not from the stored label.
     */
    public final String getDisplayNameAt(int idx) {
        return UserCache.getPrincipalFromUid(((String) ids.elementAt(idx)))
                .getDisplayName();
    }

    /**
     * A duplicate id is ignored entirely, so its label and type keep their first values; no event
     * is fired.
     */
    public final void addEntry(String id, String label, int type) {
        if (!ids.contains(id)) {
            ids.addElement(id);
            labels.addElement(label);
            types.put(id, new Integer(type));
        }
    }

    public final boolean containsId(String id) {
        return ids.contains(id);
    }

    /**
     * Overwrites without firing an event, so the icon changes only after refresh.
     */
    public final void setType(String id, int type) {
        types.put(id, new Integer(type));
    }

    /**
     * Unknown ids are ignored. Labels and ids are removed at the same index to keep them aligned,
     * and the removal event carries that index.
     */
    public final void removeEntry(String id, boolean doUpdate) {
        int idx = ids.indexOf(id);
        if (idx < 0) {
            return;
        }
        labels.removeElementAt(idx);
        ids.removeElementAt(idx);
        types.remove(id);
        fireIntervalRemoved(list, idx, idx);
    }

    public final int getSize() {
        return ids.size();
    }

    public final Object getElementAt(int idx) {
        return labels.elementAt(idx);
    }

    public final String getId(int idx) {
        return (String) ids.elementAt(idx);
    }

    /**
     * Returns a new array filled from the vector, so later list changes do not alter it.
     */
    public final String[] getIds() {
        String a[] = new String[ids.size()];
        ids.copyInto(a);
        return a;
    }

    public final int getTypeAt(int idx) {
        return getType((String) ids.elementAt(idx));
    }

    public final int getType(String id) {
        // The id must have a stored type; otherwise unboxing the missing Integer throws
        // NullPointerException.
        return ((Integer) types.get(id)).intValue();
    }

    public final String getLabel(int idx) {
        return getDisplayNameAt(idx);
    }

    /**
     * Several codes share an image; for example TYPE_CHAT_ALT (4) and TYPE_CHAT_ONLINE (11) both
     * load Chat_12x14.gif.
     */
    public final Icon getIconAt(int idx) {
        switch (getTypeAt(idx)) {
        case BuddyListModel.TYPE_AWAY:
            return IconLoader
                    .loadIcon(
                            "/com/sun/im/desktop/presenceicons/Away_13.gif",
                            this);

        case BuddyListModel.TYPE_BLANK:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/blankicon.gif",
                            this);

        case BuddyListModel.TYPE_CHAT:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Chat_12x14.gif",
                            this);

        case BuddyListModel.TYPE_NONE:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/blankicon.gif",
                            this);

        case BuddyListModel.TYPE_CHAT_ALT:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Chat_12x14.gif",
                            this);

        case BuddyListModel.TYPE_KEYBOARD:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Keyboard_14.gif",
                            this);

        case BuddyListModel.TYPE_CHAT_ONLINE:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Chat_12x14.gif",
                            this);

        case BuddyListModel.TYPE_KEYBOARD_ALT:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Keyboard_14.gif",
                            this);

        case BuddyListModel.TYPE_CHAT_OTHER:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/Chat_12x14.gif",
                            this);

        default:
            return IconLoader
                    .loadIcon(
                            "/com/meltatra/im/client/images/blankicon.gif",
                            this);
        }
    }

    /**
     * Reports every row as changed, which is how additions and setType changes become visible.
     */
    public final void refresh() {
        fireContentsChanged(list, 0, getSize());
    }
}
