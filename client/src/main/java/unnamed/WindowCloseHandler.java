/*
 * Routes the window-closing event to closeSettings on the Settings given at construction;
 * WindowAdapter leaves other events as no-ops.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter
{
    
    WindowCloseHandler(Settings c) 
    { 
        mainWindow = c;
    } 
    
    public final void windowClosing(WindowEvent ev)
    {
        mainWindow.closeSettings();
    }

    private final Settings mainWindow;
}
