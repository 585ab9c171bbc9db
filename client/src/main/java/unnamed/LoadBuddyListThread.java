/*
 * Loads the buddy groups through BuddyGroups.load, and writes a debug log line before and after
 * the load.
 */
package unnamed;

final class LoadBuddyListThread  implements Runnable {

	public final void run() {

			ImManager.debugLog("BuddyListManager.LoadBuddyListThread.run(): Thread starting");

			BuddyGroups.load();
			ImManager.debugLog("BuddyListManager.LoadBuddyListThread.run(): Thread terminating");
		
	}
}
