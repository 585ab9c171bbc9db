/*
 * Wraps an array of dragged items for Swing data transfer under a single flavor,
 * PRINCIPALS_FLAVOR, and refuses any other flavor.
 */
package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * The principals dragged out of a buddy list panel.
 */
class BuddyTransferable implements Transferable {
    /**
     * The flavor's representation class is Object[], so a drop target receives the array that
     * getTransferData returns.
     */
    static final DataFlavor PRINCIPALS_FLAVOR = new DataFlavor(Object[].class, "Principals");

    private Object[] items;

    /** owner is the panel the drag starts from. */
    BuddyTransferable(BuddyListPanel owner, Object[] items) {
        this.items = items;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { PRINCIPALS_FLAVOR };
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return PRINCIPALS_FLAVOR.equals(flavor);
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // The flavor is checked first, so a request for any other flavor throws instead of handing
        // out the array.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return items;
    }
}
