package unnamed;

/**
 * One step of a frame's raise request on the native path (FrameBlinker): ends the request once the
 * frame is active, else brings the frame forward again.
 */
class FrameUpdateTask implements Runnable {
    private final BaseFrame frame;

    /** The marker argument is not used. */
    FrameUpdateTask(BaseFrame frame, EmptyMarker marker) {
        this.frame = frame;
    }

    /**
     * Each run does one step only: it ends the raise request if the frame is already active, and
     * otherwise raises the frame again.
     */
    public final void run() {
        if (frame.active) {
            frame.setRaiseRequested(false);
        } else {
            frame.raiseWindow(false);
        }
    }
}
