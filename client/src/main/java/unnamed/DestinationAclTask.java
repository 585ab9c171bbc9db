/*
 * Deferred save of one destination's access control list: the list and destination are captured at
 * construction and handed together to AccessControlUtil when the task runs.
 */
package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;

/**
* Save destination acl.
*/
final class DestinationAclTask implements Runnable {
  private Destination destination;
  private DestinationAccessControlList acl;

  public DestinationAclTask(DestinationAccessControlList acl,
                            Destination destination) {
    this.destination = destination;
    this.acl = acl;
  }

  public final void run() {
    AccessControlUtil.saveDestinationACL(this.acl, this.destination);
  }
}
