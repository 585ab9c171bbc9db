package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Static helpers for the styled text panes: character style at the caret, HTML content, and text
 * shown in a window or copied to the clipboard.
 */
public final class EditorUtil {
    private EditorUtil() {
    }

    // Character style. Reads use the attributes typed text gets at the caret; writes change the
    // selection, or those attributes when nothing is selected.

    public static final boolean isBold(JTextPane pane) {
        return StyleConstants.isBold(pane.getInputAttributes());
    }

    public static final boolean isItalic(JTextPane pane) {
        return StyleConstants.isItalic(pane.getInputAttributes());
    }

    public static final boolean isUnderline(JTextPane pane) {
        return StyleConstants.isUnderline(pane.getInputAttributes());
    }

    public static final int getFontSize(JTextPane pane) {
        return StyleConstants.getFontSize(pane.getInputAttributes());
    }

    public static final Color getFontColor(JTextPane pane) {
        return StyleConstants.getForeground(pane.getInputAttributes());
    }

    public static final String getFontFamily(JTextPane pane) {
        return StyleConstants.getFontFamily(pane.getInputAttributes());
    }

    public static final void setBold(JTextPane pane, boolean bold) {
        setAttribute(pane, StyleConstants.Bold, Boolean.valueOf(bold));
    }

    public static final void setItalic(JTextPane pane, boolean italic) {
        setAttribute(pane, StyleConstants.Italic, Boolean.valueOf(italic));
    }

    public static final void setUnderline(JTextPane pane, boolean underline) {
        setAttribute(pane, StyleConstants.Underline, Boolean.valueOf(underline));
    }

    public static final void setFontSize(JTextPane pane, int size) {
        setAttribute(pane, StyleConstants.FontSize, new Integer(size));
    }

    public static final void setFontColor(JTextPane pane, Color color) {
        setAttribute(pane, StyleConstants.Foreground, color);
    }

    public static final void setFontFamily(JTextPane pane, String family) {
        setAttribute(pane, StyleConstants.FontFamily, family);
    }

    private static void setAttribute(JTextPane pane, Object key, Object value) {
        // A null colour or family leaves the text unchanged.
        if (value == null) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(key, value);
        // false merges this one attribute into the existing ones instead of replacing the rest.
        pane.setCharacterAttributes(attr, false);
    }

    // Content.

    /** The pane's whole content; HTML source for an HTML pane. */
    public static final String getHtml(JEditorPane pane) {
        return pane.getText();
    }

    /** The pane's text without any markup. */
    public static final String getPlainText(JTextPane pane) {
        Document doc = pane.getDocument();
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /**
     * Shows HTML in a pane. With replace the content is replaced, otherwise appended; with toTop
     * the view starts at the top, otherwise at the end. A base URL, when given, resolves relative
     * links and images.
     */
    public static final void showHtml(String baseUrl, String html, JEditorPane pane, boolean replace,
            boolean toTop) {
        // Setting the content type installs a new editor kit and document, dropping the current
        // text. So it is set only on a change, which also makes the HTMLDocument check below hold.
        if (!"text/html".equals(pane.getContentType())) {
            pane.setContentType("text/html");
        }
        // The base is set before the content goes in, so relative links and images resolve against
        // it. A malformed base is only logged, and the HTML is still shown.
        if (baseUrl != null && pane.getDocument() instanceof HTMLDocument) {
            try {
                ((HTMLDocument) pane.getDocument()).setBase(new java.net.URL(baseUrl));
            } catch (java.net.MalformedURLException e) {
                ImManager.debugLog("EditorUtil.showHtml(): bad base " + baseUrl);
            }
        }
        if (replace) {
            pane.setText(html);
        } else {
            appendHtml(html, pane);
        }
        // toTop puts the caret at 0; otherwise it goes after the last character, which scrolls to
        // the end.
        pane.setCaretPosition(toTop ? 0 : pane.getDocument().getLength());
    }

    /**
     * Sets (replace) or appends the text in the pane as it is, then puts the caret at position,
     * bounded by the text length.
     */
    public static final void showText(int position, String text, JEditorPane pane, boolean replace) {
        if (replace) {
            pane.setText(text);
        } else {
            try {
                // null attributes insert the text unstyled.
                pane.getDocument().insertString(pane.getDocument().getLength(), text, null);
            } catch (BadLocationException e) {
                ImManager.debugLog(e);
            }
        }
        // setCaretPosition rejects positions outside 0..length. Math.min guards only the upper
        // end, so position must not be negative.
        pane.setCaretPosition(Math.min(position, pane.getDocument().getLength()));
    }

    /** Appends HTML at the end of an HTML pane's body. */
    public static final void appendHtml(String html, JEditorPane pane) {
        // Like insertHtml, this requires an HTML pane and editor kit; otherwise the casts there
        // throw ClassCastException.
        insertHtml(pane.getDocument().getLength(), html, pane, false);
    }

    /**
     * Inserts HTML at the offset of an HTML pane; with replaceSelection the selected text is
     * removed first and the HTML goes in its place.
     */
    public static final void insertHtml(int offset, String html, JEditorPane pane, boolean replaceSelection) {
        HTMLDocument doc = (HTMLDocument) pane.getDocument();
        HTMLEditorKit kit = (HTMLEditorKit) pane.getEditorKit();
        try {
            // When a selection is replaced, the offset argument is ignored in favour of the
            // selection start.
            if (replaceSelection && pane.getSelectionStart() != pane.getSelectionEnd()) {
                offset = pane.getSelectionStart();
                doc.remove(offset, pane.getSelectionEnd() - offset);
            }
            // With no tags popped or pushed, the HTML joins the element structure at the offset as
            // it stands.
            kit.insertHTML(doc, offset, html, 0, 0, null);
        } catch (BadLocationException e) {
            ImManager.debugLog(e);
        } catch (IOException e) {
            ImManager.debugLog(e);
        }
    }

    /** Lays the editor out and paints it again after its content changed. */
    public static final void refreshEditor(JEditorPane pane) {
        pane.revalidate();
        pane.repaint();
    }

    /**
     * Makes the Enter key send the message of the MessageEditor that holds the pane; Ctrl+Enter
     * still breaks the line.
     */
    public static final void installEnterSend(final JTextPane pane) {
        pane.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "send-message");
        pane.getActionMap().put("send-message", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The MessageEditor is looked up at key time, so the binding may be installed
                // before the pane is placed. Outside a MessageEditor, Enter does nothing.
                MessageEditor editor = (MessageEditor) SwingUtilities.getAncestorOfClass(MessageEditor.class, pane);
                if (editor != null) {
                    editor.send();
                }
            }
        });
    }

    // Windows, clipboard and files.

    /** Shows the text, read-only, in a window of its own with the title. */
    public static final void showText(String text, String title) {
        JFrame frame = new JFrame(title);
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setCaretPosition(0);
        frame.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        frame.setIconImage(IconLoader.getFrameIcon(frame).getImage());
        frame.setSize(new Dimension(500, 400));
        // null centres the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Puts the text on the system clipboard, or defaultText when the text is null. */
    public static final void copyToClipboard(String text, String defaultText) {
        StringSelection selection = new StringSelection(text != null ? text : defaultText);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /** Fills the buffer from the start of the file; a failure is reported over the parent. */
    public static final void readFile(Component parent, File file, byte[] buffer) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int n = 0;
            // read may return fewer bytes than asked, hence the loop. A shorter file leaves the
            // rest of the buffer untouched, and a longer one fills only buffer.length bytes.
            while (n < buffer.length) {
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } catch (IOException e) {
            System.out.println("EditorUtil.readFile(): " + e);
            // With no parent, the failure goes only to the console.
            if (parent != null) {
                JOptionPane.showMessageDialog(parent, e.getMessage());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
