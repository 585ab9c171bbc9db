/*
 * Runnable that calls refreshTopics on the object StartupTask.getOwner returns for the given task.
 */
package unnamed;

class SessionRefresher
  implements Runnable
{

  private final StartupTask owner;

  SessionRefresher(StartupTask startuptask)
  {
    owner = startuptask;
  }

  public final void run()
  {
    StartupTask.getOwner(owner).refreshTopics();
  }
}
