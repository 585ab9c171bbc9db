package unnamed;

import com.meltatra.im.client.iIM;

/**
 * Logs the time since the given start, on the event thread.
 */
public class LoadTimeTask implements Runnable {
    private long start;

    public LoadTimeTask(long start) {
        this.start = start;
    }

    /**
     * The stored start is passed unchanged, so any wait before this task runs is included.
     */
    public final void run() {
        iIM.printLoadTime(start);
    }
}
