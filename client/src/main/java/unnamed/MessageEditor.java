/*
 * Chat compose pane built on an HTML text pane. It tracks the current bold, italic, underline,
 * size and color, notifies registered NotificationListeners of compose events, and clears the pane
 * after a send. Each caret move reads the style at the caret back into the fields and fires a
 * caret event. Each non-Ctrl key press drives a one-shot idle timer: the first key fires a typing
 * event, and 8 seconds without keys fires the finish event. send() extracts the HTML body, fires
 * it to listeners, then resets the document and reapplies the saved style. The static ...Of
 * methods let helper listener classes reach private members.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;

public class MessageEditor extends BasePanel
  implements ActionListener, CaretListener, ChatView, KeyListener
{

    static SafeResourceBundle strings;
    static SafeResourceBundle dialogStrings;
    private boolean bold;
    private boolean underline;
    private boolean italic;
    private int fontSize;
    private Color fontColor;
    /**
     * Milliseconds of silence after the last key before finishEditing runs, as javax.swing.Timer
     * counts its delay in milliseconds.
     */
    private int idleDelay;
    private Timer idleTimer;
    ComposeMouseListener mouseHandler;
    private ContextMenu popupMenu;
    private JMenuItem viewSourceItem;
    private JMenuItem printItem;
    private JMenuItem attachItem;
    private MessageMenuListener menuHandler;
    /**
     * Listeners in registration order; addEventListener keeps out duplicates.
     */
    private LinkedList listeners;
    JFrame frame;
    ChatInputPanel chatModel;
    RoomView controller;
    private Hashtable attributes = null;
    /**
     * Not read or written by any method here.
     */
    int mode = 0;
    private boolean rightToLeft;
    JScrollPane scrollPane;
    JTextPane editor;

    public MessageEditor(JFrame frame, ChatInputPanel model, RoomView controller)
    {
        bold = false;
        underline = false;
        italic = false;
        fontSize = ConfigStore.getChatFontSize(ClientPolicy.getUserSettings());
        fontColor = ConfigStore.getChatFontColor(ClientPolicy.getUserSettings());
        idleDelay = 8000;
        mouseHandler = new ComposeMouseListener(this);
        menuHandler = new MessageMenuListener(this);
        listeners = new LinkedList();
        rightToLeft = false;
        scrollPane = new JScrollPane();
        editor = new HtmlEditorPane();
        this.frame = frame;
        chatModel = model;
        this.controller = controller;
        String lang = Locale.getDefault().getLanguage();
        // For Arabic and Hebrew default locales, setContent marks each fresh document for
        // bidirectional text.
        if(lang.equals("ar") || lang.equals("he"))
            rightToLeft = true;
        initLayout();
    }

    private final void initLayout()
    {
        idleTimer = new Timer(idleDelay, this);
        // One-shot: it fires once per idle period and is started again by onKeyActivity.
        idleTimer.setRepeats(false);
        setLayout(new BorderLayout(0, 0));
        setSize(400, 250);
        scrollPane.setAutoscrolls(true);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(true);
        add("Center", scrollPane);
        scrollPane.setViewportView(editor);
        editor.setContentType("text/html");
        editor.setEditorKit(new HtmlEditorKit());
        // Sets the starting style, taken from the user settings in the constructor, on the empty
        // editor.
        applyStyle();
        editor.addCaretListener(this);
        if(ConfigStore.isChatEnterSend(ClientPolicy.getUserSettings()))
            EditorUtil.installEnterSend(editor);
        // Ctrl+Enter always inserts a line break, even when Enter is bound to send.
        editor.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "insert-break");
        if(PlatformUtil.isJDK1_3())
            editor.getActionMap().put("insert-break", new EnterKeyAction(this));
        editor.addFocusListener(new FocusStatusListener(this));
        editor.addKeyListener(this);
        editor.addMouseListener(mouseHandler);
        addMouseListener(new ComposeMouseListener(this));
        addPropertyChangeListener(new PropertyHandler(this));
        WindowUtil.installDefaults(editor);
    }

    private final void createMenus()
    {
        popupMenu = new ContextMenu();
        attachItem = new JMenuItem(strings.getString("ChatPanel_attach___new_JMenuItem"));
        viewSourceItem = new JMenuItem(strings.getString("View_Source"));
        printItem = new JMenuItem(strings.getString("Print"));
        viewSourceItem.addActionListener(menuHandler);
        printItem.addActionListener(menuHandler);
        attachItem.addActionListener(menuHandler);
    }

    /**
     * Menus are built on the first popup and then reused on later calls.
     */
    private final void showPopup(int x, int y)
    {
        if(popupMenu == null)
        {
            createMenus();
            popupMenu.add(attachItem);
            popupMenu.add(viewSourceItem);
            popupMenu.add(printItem);
        }
        popupMenu.showAt(editor, new Point(x, y));
    }

    public final boolean requestDefaultFocus()
    {
        // On 1.4 the focus request is deferred to the event queue, so the result returned here
        // reflects focus before that task runs.
        if(PlatformUtil.isJDK1_4())
            SwingUtilities.invokeLater(new DefaultFocusTask(this));
        else
            editor.requestFocus();
        return editor.hasFocus();
    }

    private final void clearText()
    {
        setContent("");
    }

    private final void setContent(String text)
    {
        // On 1.3 and 1.4 a new document is created from the editor kit rather than calling
        // setText. The text then goes in through replaceSelection, which also puts focus on the
        // editor.
        if(PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4())
        {
            AbstractDocument doc = (AbstractDocument)editor.getEditorKit().createDefaultDocument();
            if(rightToLeft)
                doc.putProperty("i18n", Boolean.TRUE);
            editor.setDocument(doc);
            insertText(text);
        } else
        {
            editor.setText(text);
        }
    }

    public final void insertText(String text)
    {
        editor.replaceSelection(text);
        editor.requestFocus();
    }

    public final JTextPane getEditor()
    {
        return editor;
    }

    public final int getFontSize()
    {
        return fontSize;
    }

    public final Color getFontColor()
    {
        return fontColor;
    }

    /**
     * Copies the style at the caret into the fields, so the getters and a later applyStyle follow
     * what the user last moved onto.
     */
    private final void readStyle()
    {
        bold = EditorUtil.isBold(editor);
        italic = EditorUtil.isItalic(editor);
        underline = EditorUtil.isUnderline(editor);
        fontSize = EditorUtil.getFontSize(editor);
        fontColor = EditorUtil.getFontColor(editor);
    }

    private final void applyStyle()
    {
        EditorUtil.setBold(editor, bold);
        EditorUtil.setItalic(editor, italic);
        EditorUtil.setUnderline(editor, underline);
        EditorUtil.setFontSize(editor, fontSize);
        EditorUtil.setFontColor(editor, fontColor);
    }

    /**
     * Reapplies through the public setters, which update both the editor and the fields; it has no
     * callers in this class.
     */
    private final void restoreStyle()
    {
        setUnderline(underline);
        setBold(bold);
        setItalic(italic);
        setFontColor(fontColor);
        setFontSize(fontSize);
    }

    private final void removeEditorListeners()
    {
        editor.removeKeyListener(this);
        editor.removeCaretListener(this);
    }

    public final void close()
    {
        ImManager.debugLog("   DEBUG CHAT: Closing Chat Editor");
        // Fires the finish event to listeners before they are cleared on the next lines, so they
        // still receive it.
        finishEditing();
        removeEditorListeners();
        listeners.clear();
    }

    public final boolean isItalic()
    {
        return italic;
    }

    public final boolean isBold()
    {
        return bold;
    }

    public final boolean isUnderline()
    {
        return underline;
    }

    /**
     * Each setter styles the editor and stores the value, so the style survives the reset in
     * send() through applyStyle.
     */
    public final void setItalic(boolean italic)
    {
        EditorUtil.setItalic(editor, italic);
        this.italic = italic;
    }

    public final void setBold(boolean bold)
    {
        EditorUtil.setBold(editor, bold);
        this.bold = bold;
    }

    public final void setUnderline(boolean underline)
    {
        EditorUtil.setUnderline(editor, underline);
        this.underline = underline;
    }

    public final void setFontSize(int fontSize)
    {
        EditorUtil.setFontSize(editor, fontSize);
        this.fontSize = fontSize;
    }

    public final void setFontColor(Color fontColor)
    {
        this.fontColor = fontColor;
        EditorUtil.setFontColor(editor, fontColor);
    }

    /**
     * Example: the first key after a pause fires type 2 and starts the timer. A key 3 s later
     * restarts the 8 s delay. Nothing for 8 s then runs finishEditing through actionPerformed.
     */
    public final void onKeyActivity()
    {
        if(idleTimer != null)
            if(idleTimer.isRunning())
            {
                idleTimer.restart();
            } else
            {
                fireEvent(editor, 2, null);
                idleTimer.start();
            }
    }

    /**
     * Fires type 1 and stops the timer, so a pending idle timeout does not fire the finish event a
     * second time.
     */
    public final void finishEditing()
    {
        fireEvent(editor, 1, null);
        idleTimer.stop();
    }

    public final String getHtml()
    {
        return EditorUtil.getHtml(editor);
    }

    /**
     * Passes the frame, its title and the editor pane to TableColumns.printPane.
     */
    public final void flush()
    {
        TableColumns.printPane(frame, frame.getTitle(), editor);
    }

    /**
     * Opens a window showing the pane's raw HTML.
     */
    public final void refresh()
    {
        EditorUtil.showText(EditorUtil.getHtml(editor), strings.getString("Source of compose panel"));
    }

    public final void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == idleTimer)
            finishEditing();
    }

    public final void send()
    {
        // Only the HTML body is sent, after its font sizes are converted by
        // convertRTFFontSizesToHTML.
        String text = HtmlUtility.getBody(EditorUtil.getHtml(editor));
        text = HtmlUtility.convertRTFFontSizesToHTML(text);
        // Listeners get type 0 with the text before the pane is cleared.
        fireEvent(editor, 0, text);
        finishEditing();
        SoundManager.playSound(SoundManager.SEND);
        // The caret listener is off while the document is replaced. Otherwise readStyle would load
        // the empty document's style into the fields before applyStyle could restore the user's
        // style.
        editor.removeCaretListener(this);
        clearText();
        applyStyle();
        editor.requestFocus();
        editor.addCaretListener(this);
    }

    private final void showAccessDenied()
    {
        String msg = dialogStrings.getString("You_do_not_have_access_privilege_to_that");
        JOptionPane.showMessageDialog(frame, msg);
    }

    public final void keyPressed(KeyEvent e)
    {
        Object source = e.getSource();
        int code = e.getKeyCode();
        // With Ctrl held, keys do not count as typing activity, so the idle timer is not touched.
        if(e.isControlDown())
        {
            // Ctrl+U clears the editor
            if(code == 85)
            {
                editor.removeCaretListener(this);
                clearText();
                applyStyle();
                editor.addCaretListener(this);
            }
        } else
        {
            onKeyActivity();
            // Key code 8 is backspace. At caret position 1, the caret is moved forward and back
            // with the caret listener off, so the stored style is not re-read.
            if(code == 8 && editor.getCaretPosition() == 1)
            {
                editor.removeCaretListener(this);
                try
                {
                    editor.setCaretPosition(2);
                    editor.setCaretPosition(1);
                }
                catch(Exception ex)
                {
                    clearText();
                    applyStyle();
                }
                editor.addCaretListener(this);
            }
        }
    }

    public final void keyReleased(KeyEvent keyevent)
    {
    }

    public final void keyTyped(KeyEvent keyevent)
    {
    }

    public final void addEventListener(NotificationListener l)
    {
        if(!listeners.contains(l))
            listeners.add(l);
    }

    public final void removeEventListener(NotificationListener l)
    {
        // Guards against a null list; close() only clears the list and does not set it to null.
        if(listeners != null)
            listeners.remove(l);
    }

    public final void fireEvent(Object source, int type, String message)
    {
        // Listeners are called in order on the calling thread; a listener that throws stops
        // delivery to the rest.
        ComposeEvent e = new ComposeEvent(source, type, message);
        for(Iterator it = listeners.iterator(); it.hasNext(); ((NotificationListener)it.next()).onChange(e));
    }

    final void onMouse(MouseEvent e)
    {
    }

    final void onPropertyChange(PropertyChangeEvent e)
    {
    }

    public final void caretUpdate(CaretEvent e)
    {
        // Style is read first, so listeners handling the type 7 event see the style at the new
        // caret position.
        readStyle();
        fireEvent(e.getSource(), 7, null);
    }

    /**
     * The static ...Of methods give helper classes access to private methods and menu items; the
     * menu-item getters return null until the first popup builds the menu.
     */
    static final void applyStyleOf(MessageEditor objInstance)
    {
        objInstance.applyStyle();
    }

    static final void showPopupOf(MessageEditor objInstance, int x, int y)
    {
        objInstance.showPopup(x, y);
    }

    static final JMenuItem getViewSourceItemOf(MessageEditor objInstance)
    {
        return objInstance.viewSourceItem;
    }

    static final JMenuItem getPrintItemOf(MessageEditor objInstance)
    {
        return objInstance.printItem;
    }

    static final JMenuItem getAttachItemOf(MessageEditor objInstance)
    {
        return objInstance.attachItem;
    }

    static 
    {
        // Takes the chat bundle from ChatManager when this class is loaded.
        strings = ChatManager.chatBundle;
        dialogStrings = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    }
}
