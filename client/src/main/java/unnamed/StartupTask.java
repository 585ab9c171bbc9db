/*
 * Asks ServerGroupManager to list servers, fetches topics for each returned server name, then
 * queues a SessionRefresher on the Swing event thread.
 */
package unnamed;

import javax.swing.SwingUtilities;

class StartupTask implements Runnable {
  private final TopicTreePanel owner;

  StartupTask(TopicTreePanel owner) {
    this.owner = owner;
  }

  public final void run() {
    ServerGroupManager.listServers();
    String[] names = ServerGroupManager.getServerNames();

    // An empty name array skips fetching but still schedules the refresher.
    for (int i = 0; i < names.length; i++) {
      MessageStore.fetchTopics(names[i]);
    }

    SwingUtilities.invokeLater(new SessionRefresher(this));
  }

  static final TopicTreePanel getOwner(StartupTask s) {
    return s.owner;
  }
}
