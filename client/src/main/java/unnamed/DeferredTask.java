package unnamed;

final class DeferredTask implements Runnable {

    private DeferredTask() {}

    public final void run() {
        RoomManager.refreshFromServer();
    }

    /**
     * The marker argument is not kept. run only calls RoomManager.refreshFromServer.
     */
    DeferredTask(EmptyMarker outer) {
        this();
    }
}
