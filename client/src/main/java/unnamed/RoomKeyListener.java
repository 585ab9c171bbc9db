/*
 * Key listener for a room list panel that opens the selected room when Enter is pressed, but only
 * while that panel is visible.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RoomKeyListener extends KeyAdapter
{


  private final RoomListPanel dialog;

  RoomKeyListener(RoomListPanel dialog)
  {
    this.dialog = dialog;
  }

  public final void keyPressed(KeyEvent event)
  {
    if(!dialog.isVisible())
    {
      return;
    } else
    {
      int key = event.getKeyCode();
      // Key code 10 is VK_ENTER; every other key is ignored.
      if(key == 10)
      {
        dialog.openSelectedRoom();
        return;
      } else
      {
        return;
      }
    }
  }
}
