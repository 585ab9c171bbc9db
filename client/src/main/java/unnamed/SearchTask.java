/*
 * Captures a directory search's base, pattern and id flag when built and, when run, calls the
 * owning dialog's doSearch with them on whichever thread runs it.
 */
package unnamed;

/**
 * Runs an add-contact dialog's directory search on the worker.
 */
class SearchTask implements Runnable {
    private final AddContactDialog owner;
    private String base;
    private String pattern;
    private boolean searchById;

    SearchTask(AddContactDialog owner, String base, String pattern, boolean searchById) {
        this.owner = owner;
        this.base = base;
        this.pattern = pattern;
        this.searchById = searchById;
    }

    public final void run() {
        owner.doSearch(base, pattern, searchById);
    }
}
