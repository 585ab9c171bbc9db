package unnamed;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventListener;

// Delivers a single AWT event to its listener on a separate thread.
class ListenerEventThread extends Thread {
	ActionListener actionListener;
	ItemListener itemListener;
	ActionEvent actionEvent;
	ItemEvent itemEvent;
  private final EventDispatcher owner;

  /**
   * A listener that is neither an action nor an item listener leaves every field null, so run only
   * signals start and finish.
   */
  public ListenerEventThread(EventDispatcher owner, EventListener listener, AWTEvent evt) {
		this.owner=owner;
		actionListener = null;
		itemListener = null;
		actionEvent = null;
		itemEvent = null;
    if (listener instanceof ActionListener){
      actionListener=(ActionListener)listener;
      // The cast throws if the event type does not match the listener type.
      actionEvent=(ActionEvent)evt;
    } else
    if (listener instanceof ItemListener){
      itemListener=(ItemListener)listener;
      itemEvent=(ItemEvent)evt;
    }
	}

  public final void run() {
    owner.disable();
    if (actionListener!=null)
      actionListener.actionPerformed(actionEvent);
    else
    if (itemListener!=null)
      itemListener.itemStateChanged(itemEvent);
    // enable is skipped if the listener throws, since there is no finally, so the owner
    // never sees that dispatch end.
    owner.enable();
  }
}
