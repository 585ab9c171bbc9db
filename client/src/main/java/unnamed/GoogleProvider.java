/*
 * Supplies a fixed "Google" label and no tooltip, keeps the dialog's app context in vdm, and
 * builds a SampleBeanListener only when the dialog is a RoomEventListener.
 */
package unnamed;

import java.awt.event.ActionListener;

public
class GoogleProvider implements ActionProvider {
     ValueStore vdm;
     public final String getLabel()
     {
         return "Google";
     }

    public final String getTooltip()
    {
        return null;
    }

    public final ActionListener createActionListener(DialogView dlg)
    {
        vdm = dlg.getAppContext();
        if (dlg instanceof RoomEventListener) {
            return new SampleBeanListener(this,(RoomEventListener)dlg);
        }
        return null;
    }

    public final void setActionListener(ActionListener al)
    {        
    }
 }
