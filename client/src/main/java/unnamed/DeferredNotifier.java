/*
 * Runnable that asks the owning BuddyListController's communicator to refresh everything, or does
 * nothing when there is none.
 */
package unnamed;

final class DeferredNotifier implements Runnable {

  private final BuddyListController owner;

  private DeferredNotifier(BuddyListController owner) {
    this.owner = owner;
  }

  public final void run() {
    if (BuddyListController.getCommunicator(owner) != null)
      BuddyListController.getCommunicator(owner).refreshAll();
  }

  DeferredNotifier(BuddyListController owner, EmptyMarker marker) {
    this(owner);
  }
}
