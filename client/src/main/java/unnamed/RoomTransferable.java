package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

/**
 * The rooms dragged out of the room list. It is offered as a file list, the flavor the room list's
 * delete button accepts (RoomDropListener).
 */
class RoomTransferable implements Transferable {
    private Object[] rooms;

    /**
     * The array is kept as given, not copied.
     */
    RoomTransferable(Object[] rooms) {
        this.rooms = rooms;
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Arrays.asList wraps the array without copying it, so later writes to the array show in
        // the list.
        return Arrays.asList(rooms);
    }
}
