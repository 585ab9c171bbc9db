/*
 * Captures the search base, pattern and raw flag when built and, when run, passes them unchanged
 * to AddRoomDialog's static doSearch for the owning dialog.
 */
package unnamed;

/**
 * Runs an add-room dialog's room search on the worker.
 */
class SearchRunnable implements Runnable {
    private final AddRoomDialog owner;
    private String base;
    private String pattern;
    private boolean raw;

    SearchRunnable(AddRoomDialog owner, String base, String pattern, boolean raw) {
        this.owner = owner;
        this.base = base;
        this.pattern = pattern;
        this.raw = raw;
    }

    public final void run() {
        AddRoomDialog.doSearch(owner, base, pattern, raw);
    }
}
