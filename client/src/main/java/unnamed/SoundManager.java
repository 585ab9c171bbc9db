/*
 * Plays event sounds. Each index selects a sound whose file is looked up in the main sound set
 * first and then in the default set. loadSounds must run before playSound: it reads the global
 * sound switch and resolves the URLs, and when the Windows JNI link is in use it copies each sound
 * to a local file. playSound needs the global switch, the ImManager flag for the event's kind and
 * the matching user setting to all be on. For example, SEND needs soundEnabled,
 * messageSoundAllowed and isSoundOnSendMessage.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;

import java.net.URL;

public class SoundManager {

  /**
   * Each constant is an index into SOUND_PATHS and DEFAULT_SOUND_PATHS, so both arrays must keep
   * this order.
   */
  public static final int ALERT = 0;
  public static final int SOUND_OFF = 1;
  public static final int SOUND_ON = 2;
  public static final int SEND = 3;
  public static final int RECEIVE = 4;
  public static final int AWAY = 5;
  public static final int ALERT_TPC = 6;

  private static final String SOUND_PATHS[] = {
    "/com/sun/im/desktop/sounds/alert",
    "/com/sun/im/desktop/sounds/soundoff",
    "/com/sun/im/desktop/sounds/soundon",
    "/com/sun/im/desktop/sounds/send",
    "/com/sun/im/desktop/sounds/receive",
    "/com/sun/im/desktop/sounds/away",
    "/com/sun/im/desktop/sounds/alerttpc" };

    private static final String DEFAULT_SOUND_PATHS[] = {
      "/com/sun/im/desktop/default/sounds/alert",
      "/com/sun/im/desktop/default/sounds/soundoff",
      "/com/sun/im/desktop/default/sounds/soundon",
      "/com/sun/im/desktop/default/sounds/send",
      "/com/sun/im/desktop/default/sounds/receive",
      "/com/sun/im/desktop/default/sounds/away",
      "/com/sun/im/desktop/default/sounds/alerttpc" };
	  
    private static URL[] soundUrls;
    private static String[] soundFiles;
    /**
     * Starts false, so every call to playSound returns before loadSounds has set it from the user
     * settings.
     */
    public static boolean soundEnabled;

    static {
      soundUrls = new URL[SOUND_PATHS.length];
      soundFiles = new String[SOUND_PATHS.length];
      soundEnabled = false;
    }

    public static final void playSound(int i) {
	 if (!soundEnabled) {
	   return;
	 }
	 // Range check against the path table, so an unknown index is logged instead of overrunning
	 // the arrays.
	 if (i < 0 || i >= SOUND_PATHS.length) {
	   ImManager.debugLog("INVALID SOUND");
	   return;
	 }
	 switch(i) {
	   case ALERT:
		if (!ImManager.alertSoundAllowed || !ConfigStore.isSoundOnAlert(ClientPolicy.getUserSettings()))
		  return;
	   break;

	   case SOUND_OFF:
	   case SOUND_ON:
	   case AWAY:
		if (!ImManager.statusSoundAllowed || !ConfigStore.isSoundOnStatusChange(ClientPolicy.getUserSettings()))
		  return;
	   break;

	   case SEND:
		if (!ImManager.messageSoundAllowed || !ConfigStore.isSoundOnSendMessage(ClientPolicy.getUserSettings()))
		  return;
	   break;

	   case RECEIVE:
		if (!ImManager.messageSoundAllowed || !ConfigStore.isSoundOnReceiveMessage((ClientPolicy.getUserSettings())))
		  return;
	   break;

	   case ALERT_TPC:
		if (!ImManager.newsSoundAllowed || !ConfigStore.isSoundOnNewNewsMessage((ClientPolicy
			.getUserSettings())))
		  return;
	   break;
	 }
	 // With the JNI link the locally saved file is played; otherwise the resolved resource URL is
	 // played.
	 if (JNILink.USE_WIN_JNI)
	   NativeSound.playFile(soundFiles[i]);
	 else
	NativeSound.playUrl(soundUrls[i]);
    }

    public static final void loadSounds() {

      // Read once at load, so a later change to the setting takes effect only on the next call to
      // loadSounds.
      soundEnabled = ConfigStore.isSoundOn(ClientPolicy.getUserSettings());
      for (int i = 0; i < SOUND_PATHS.length; i++) {
        URL url = iIM.mainWindow.getClass().getResource(SOUND_PATHS[i] + ".wav");
        if (url == null) {
      	 // fall back to the default sound set
      	 url = iIM.mainWindow.getClass().getResource(DEFAULT_SOUND_PATHS[i] + ".wav");
	   }
	   soundUrls[i] = url;
	   // When neither resource is found, soundUrls[i] is null and no local file is written for
	   // that index.
	   if (url != null && JNILink.USE_WIN_JNI) {
	     byte[] content = PageLoader.readBytes(url, false);
	     String path = url.getPath();
	     // Keeps the last path segment, for example ".../sounds/send.wav" gives "send.wav", which
	     // is the name used for the local copy.
	     String fn = path.substring(path.lastIndexOf("/") + 1);
		ImManager.debugLog("[Sound] saving sound file locally: " + fn);
	     soundFiles[i] = PathConfig.saveFile(content, fn);
	   }
	 }
    }
  }
