/*
 * Wraps a Communicator so that its refresh method can be handed off and run as a Runnable.
 */
package unnamed;

class RefreshTask
        implements Runnable {
    
    private final Communicator target;
    
    /**
     * Constructor
     * @param	value
     */
    RefreshTask(final Communicator value) {
        target = value;
    }
    
    public final void run() {
        target.refresh();
    }
}
