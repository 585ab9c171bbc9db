package unnamed;

/**
 * Runs after a frame was brought to the front: the raise request is done.
 */
class RaiseResetTask implements Runnable {
    private final BaseFrame frame;

    RaiseResetTask(BaseFrame frame) {
        this.frame = frame;
    }

    /**
     * Only the raise request is cleared; the on-top state is left as is.
     */
    public final void run() {
        frame.setRaiseRequested(false);
    }
}
