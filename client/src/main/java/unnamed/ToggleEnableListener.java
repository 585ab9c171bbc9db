/*
 * Enables or disables the sound option controls to match the sound checkbox. Each per-event box is
 * touched only when its feature flag is on, because those boxes may not exist otherwise.
 */
package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toggles the components for sound options based on the enable/disable of a
 * checkbox.
 */
class ToggleEnableListener implements ChangeListener {

  private final NotificationSoundPanel panel;

  ToggleEnableListener(NotificationSoundPanel panel) {
    this.panel = panel;
  }

  public final void stateChanged(ChangeEvent e) {

    boolean on = NotificationSoundPanel.getSoundEnabledBox(panel).isSelected();
    NotificationSoundPanel.getSoundOptionsPanel(panel).setEnabled(on);
    // The send and receive boxes are both guarded by the chat flag; the alert, status and news
    // boxes each have their own flag.
    if (ImManager.ALLOW_CHAT) {
    	NotificationSoundPanel.getOnSendMessageBox(panel).setEnabled(on);
    	NotificationSoundPanel.getOnReceiveMessageBox(panel).setEnabled(on);
    }
    if (ImManager.alertsEnabled)
    	NotificationSoundPanel.getOnAlertBox(panel).setEnabled(on);
    if (ImManager.statusNotifyEnabled)
    	NotificationSoundPanel.getOnStatusChangeBox(panel).setEnabled(on);
    if (ImManager.ALLOW_NEWS_ACCESS)
    	NotificationSoundPanel.getOnNewNewsMessageBox(panel).setEnabled(on);
  }
}
