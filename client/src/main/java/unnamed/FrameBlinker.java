/*
 * While frame.raising is true, sleeps 1.5 seconds and then calls frame.scheduleUpdate if the flag
 * is still set; clearing the flag ends the thread within one sleep.
 */
package unnamed;

/**
 * Frame blinker thread.
 */
class FrameBlinker implements Runnable {
    private final BaseFrame frame;

    FrameBlinker(BaseFrame f) {frame = f;}

    public final void run() {
        ImManager.debugLog("DEBUG: Frame blinker thread starting");
        while(frame.raising) {
            try {
            Thread.sleep(1500);
            } catch (Exception e) {
                System.out.println(e);
            }
            if(frame.raising) // still ?
                frame.scheduleUpdate();
        }
        ImManager.debugLog("DEBUG: Frame blinker thread terminating");
    }
}
