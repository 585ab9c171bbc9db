/*
 * Refreshes every window in WindowRegistry, calling refreshWindow with false and true while
 * holding the registry's lock for the whole walk; each entry is cast to Frame.
 */
package unnamed;

import java.awt.Frame;
import java.util.Iterator;

class FrameRefresher implements Runnable {

        public final void run() {
        synchronized (WindowRegistry.getLock()) {
            Iterator iterator = WindowRegistry.getWindows().iterator();
            while (iterator.hasNext()) {
                WindowRegistry.refreshWindow((Frame) iterator.next(), false, true);
            }
        }
    }
}
