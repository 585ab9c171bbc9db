/*
 * Drop target for a room list that accepts only drags whose action includes move. dragEnter and
 * dropActionChanged reject other actions; drop accepts as a move, then for each offered flavor
 * equal to the Java file-list flavor calls unsubscribeSelectedRoom on the owning RoomListPanel,
 * and always reports the drop as complete.
 */
package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JList;

class RoomDropListener implements DropTargetListener {

    private JList list;
    private final RoomListPanel fileReceiver;   // for callback

    public RoomDropListener(RoomListPanel fileReceiver, JList jList) {
        this.fileReceiver = fileReceiver;
        this.list = jList;
    }

    public final void dragEnter(DropTargetDragEvent event) {

        // is drag acceptable?
        if (!isAcceptableDrag(event)) {
            // Rejected when the move bit is absent, for example a copy-only drag.
            event.rejectDrag();
            return;
        }
    }

    public final void dragExit(DropTargetEvent event) { 
    }
    
    public final void dragOver(DropTargetDragEvent event) {
    }
    
    public final void dropActionChanged(DropTargetDragEvent event) {
        // is drag acceptable?
        if (!isAcceptableDrag(event)) {
            event.rejectDrag();
            return;
        }
    }

    public final void drop(DropTargetDropEvent event) {
        // is drop acceptable?
        if (!isAcceptableDrop(event)) {
            event.rejectDrop();
            return;
        }
        
        // signal active data transfer
        event.acceptDrop(DnDConstants.ACTION_MOVE);
        Transferable t = event.getTransferable();
        DataFlavor[] flavors = t.getTransferDataFlavors();
        
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];
            ImManager.debugLog("MIME type="+flavor.getMimeType()+"\n");
            try {
                // Only the flavor list decides the action and the transfer data itself is never
                // read; an exception for one flavor is logged and the loop continues.
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    fileReceiver.unsubscribeSelectedRoom();
                }
            } catch (Exception e) {
                ImManager.debugLog("Error: "+e+"\n");
            }
        }
        
        // our drop was completed successfully
        event.dropComplete(true);
    }

    // helpers
    public final boolean isAcceptableDrag(DropTargetDragEvent event) {
        int da = event.getDropAction();
        // Bit test: ACTION_COPY_OR_MOVE (3) contains the move bit 2 and passes, while ACTION_COPY
        // (1) fails.
        return ((da & DnDConstants.ACTION_MOVE) != 0);
    }
    
    public final boolean isAcceptableDrop(DropTargetDropEvent dtde) {
        return ((dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0);
    }


}
