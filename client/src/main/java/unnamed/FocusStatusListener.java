/*
 * Forwards focus changes to a message editor, firing event code 4 on gain and 5 on loss, each with
 * the editor component and a null argument.
 */
package unnamed;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusStatusListener implements FocusListener{
  private final MessageEditor owner;

  FocusStatusListener(MessageEditor owner){
    this.owner = owner;
  }

  public final void focusGained(FocusEvent e){
    this.owner.fireEvent(owner.editor,4,null);

  }

  public final void focusLost(FocusEvent e){
    this.owner.fireEvent(owner.editor,5,null);

  }
}
