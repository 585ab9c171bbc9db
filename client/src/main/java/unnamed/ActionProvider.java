/*
 * Contract for an action with a display label and tooltip, which builds an ActionListener for a
 * DialogView.
 */
package unnamed;

import java.awt.event.ActionListener;

public interface ActionProvider
{
    public String getLabel();
    public String getTooltip();
    public ActionListener createActionListener(DialogView dialogView);    
    public void setActionListener(ActionListener actionListener);
}
