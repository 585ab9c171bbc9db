package unnamed;

/**
 * Runs after a frame stopped being always on top: it stays in front of the other windows.
 */
class OnTopResetTask implements Runnable {
    private final BaseFrame frame;

    OnTopResetTask(BaseFrame frame) {
        this.frame = frame;
    }

    public final void run() {
        // Only raises the frame; it does not change the always-on-top setting.
        frame.toFront();
    }
}
