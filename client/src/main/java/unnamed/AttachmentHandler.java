/*
 * Carries out the user's choice for a received attachment. Choice 0 opens it with
 * ImManager.launchFile; if that throws, an error dialog is shown and the data is saved through the
 * container instead. Choice 1 saves it, and any other choice does nothing and returns true.
 */
package unnamed;

import javax.swing.JOptionPane;

class AttachmentHandler
  implements AttachmentAction
{
  String fileName;
  byte[] data;
  private final RoomViewContainer container;

  public AttachmentHandler(RoomViewContainer container, String fileName, byte[] data)
  {
    this.container = container;
    this.fileName = fileName;
    this.data = data;
  }

  public final boolean chooseAction(int choice) {
    if (choice == 0)
    {
      try {
        ImManager.launchFile(fileName, data);
        return true;
      } catch (Exception e) {
        JOptionPane.showMessageDialog(RoomViewContainer.getFrame(container), RoomViewContainer.strings.getString("Could_not_open_attachment"));

        ImManager.debugLog(e.getMessage());
        // Returns the save result, so a failed open followed by a failed save reports false.
        return container.saveEmbeddedFile(fileName, data);
      }
    }

    if (choice == 1) {
      return container.saveEmbeddedFile(fileName, data);
    }

    return true;
  }
}
