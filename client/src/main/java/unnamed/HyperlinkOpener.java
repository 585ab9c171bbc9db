/*
 * Reacts to hyperlink events from a JEditorPane. The pointer becomes a hand over a link and
 * returns to the default when it leaves. Clicking a link passes its URL string to
 * ImManager.openLink.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HyperlinkOpener implements HyperlinkListener {
    
    private final void openUrl(Component src, URL url) {
        ImManager.openLink(url.toString());
    }

    public final void hyperlinkUpdate(HyperlinkEvent e) {
        
        URL url = e.getURL();
        // Links without a resolvable URL are ignored entirely, including for the cursor changes
        // below.
        if(url == null) {
            return;
        }
        
        JEditorPane lbl = (JEditorPane)e.getSource();
        if(e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if(e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            lbl.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            System.out.println("activate");
            openUrl(lbl, url);
        }
    }
}
