/*
 * Listens to selection in a QuestionPanel's question list and updates the detail pane and the
 * accept and reject buttons. Each settled selection change clears the pane, and the two buttons
 * are enabled only while something is selected. With a selection, it records the lowest and
 * highest selected indexes and shows the HTML-escaped element 2 of the lowest selected question's
 * Vector as one paragraph. minIndex and maxIndex keep their previous values when the selection
 * becomes empty.
 */
package unnamed;

import com.meltatra.im.util.PlatformUtil;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class ModeratedRoomSelectionListener implements ListSelectionListener {
    int minIndex;
    int maxIndex;
    private final QuestionPanel panel;

    ModeratedRoomSelectionListener(QuestionPanel panel) {
        this.panel = panel;
    }

    public final void valueChanged (ListSelectionEvent e) {
      // Adjusting events are skipped, so the pane updates once per finished selection gesture.
      if ( e.getValueIsAdjusting()) return;

                        // JDK 1.3 and 1.4 get a fresh default document; other versions clear the
                        // text. The clear happens before the empty check, so the pane is blank
                        // when nothing is selected.
                        if(PlatformUtil.isJDK1_3() ||
                                PlatformUtil.isJDK1_4())
                            panel.detailPane.setDocument(panel.detailPane.getEditorKit().createDefaultDocument());
                        else
                            panel.detailPane.setText("");

      //Get the ListSelectionModel from the event
      ListSelectionModel lsm = (ListSelectionModel)e.getSource();

      if( lsm.isSelectionEmpty() ) {
        panel.acceptButton.setEnabled(false);
        panel.rejectButton.setEnabled(false);
        return;
      }

      panel.acceptButton.setEnabled(true);
      panel.rejectButton.setEnabled(true);

      // For example, selecting rows 3 through 5 sets minIndex 3 and maxIndex 5, but only row 3's
      // text is shown.
      minIndex = lsm.getMinSelectionIndex();
      maxIndex = lsm.getMaxSelectionIndex();
      HTMLDocument doc = (HTMLDocument)panel.detailPane.getDocument();
      StringBuffer buf = new StringBuffer();
      buf.append("<" + HTML.Tag.P + ">");
      // minIndex is used directly as the index into the panel's question list, and element 2 of
      // that entry is cast to String before escaping.
      buf.append(escapeHtml((String)((Vector)QuestionPanel.questionsOf(panel).get(minIndex)).get(2)));
      buf.append("</" + HTML.Tag.P + ">");
      // Inserts at offset 0 of the just-cleared document; a failure is logged and leaves the pane
      // empty.
      try {
	     ((HTMLEditorKit)panel.detailPane.getEditorKit()).insertHTML(doc, 0, buf.toString(), 0, 0, null);
      } catch (Exception ble) {
	     System.out.println("RoomModeratedBean - Table list selection listener, could not display message: "+ble);
	     ble.printStackTrace();
      }
  }

    /**
     * Escapes the five HTML-special characters, and null becomes an empty string. For example, a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // Sized to the input length as a starting capacity. Any character outside the five listed,
        // including non-ASCII, is copied unchanged in a single pass.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
