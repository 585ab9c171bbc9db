/*
 * Runnable whose run method calls MessageStore.fetchAllTopics, so that fetch can be queued as a
 * task.
 */
package unnamed;

final class BackgroundTask implements Runnable {

  @Override
  public final void run() {
    MessageStore.fetchAllTopics();
  }

}
