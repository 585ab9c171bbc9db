/*
 * Runnable that captures the properties, path and the append and flush flags, and passes them to
 * ConfigStore.savePropertiesNow when run, so a save can be scheduled for later.
 */
package unnamed;

import java.util.Properties;

class SavePropertiesTask
  implements Runnable
{

  private Properties properties;
  private String path;
  boolean append = true;
  boolean flush = false;

  public SavePropertiesTask(Properties properties, String path, boolean append, boolean flush)
  {
    this.properties = properties;
    this.path = path;
    this.append = append;
    this.flush = flush;
  }

  public final void run()
  {
    ConfigStore.savePropertiesNow(properties, path, append, flush);
  }
}
