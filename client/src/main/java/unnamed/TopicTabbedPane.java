package unnamed;

import java.awt.Color;

import javax.swing.JTabbedPane;

/**
 * Tabs that can each be marked as holding an alert; a marked tab's title is shown in ALERT_COLOR.
 */
public class TopicTabbedPane extends JTabbedPane {
    static final Color ALERT_COLOR = Color.red;

    public TopicTabbedPane() {
    }

    /**
     * An index outside the tabs (e.g. -1 for no selection) is ignored.
     */
    public final void setAlertAt(int index, boolean alert) {
        if (index < 0 || index >= getTabCount()) {
            return;
        }
        // A null foreground makes the tab fall back to the pane's own foreground color.
        setForegroundAt(index, alert ? ALERT_COLOR : null);
    }

    public final boolean hasAlertAt(int index) {
        if (index < 0 || index >= getTabCount()) {
            return false;
        }
        // Any tab whose foreground equals red counts as alerted.
        return ALERT_COLOR.equals(getForegroundAt(index));
    }
}
