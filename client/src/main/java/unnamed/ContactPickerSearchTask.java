/*
 * Holds one search's base, pattern and by-id flag so the search can be queued as a Runnable; run
 * passes them unchanged to ContactPickerDialog.runSearch for the owning dialog.
 */
package unnamed;

/**
 * Runs a contact picker's directory search on the worker.
 */
class ContactPickerSearchTask implements Runnable {
    private final ContactPickerDialog owner;
    private String base;
    private String pattern;
    private boolean searchById;

    ContactPickerSearchTask(ContactPickerDialog owner, String base, String pattern, boolean searchById) {
        this.owner = owner;
        this.base = base;
        this.pattern = pattern;
        this.searchById = searchById;
    }

    public final void run() {
        ContactPickerDialog.runSearch(owner, base, pattern, searchById);
    }
}
