/*
 * Shows a chat transcript as HTML in a read-only JEditorPane inside a scroll pane. Each message
 * enters through postMessage: it is either appended at once or, while queueing is set, kept in
 * three parallel vectors until flushPending replays it. appendMessage builds a paragraph with a
 * styled header (sender name and optional time) followed by the processed message body, appends
 * it, repaints and scrolls to the end. The panel's listener classes reach its private state
 * through the static accessors at the end, including toggling queueing and flushing. A context
 * menu for viewing source, printing and saving is built the first time it is shown.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTML;

public class ChatPanel extends JPanel implements ChatView {

  /**
   * Shares ChatManager's chat bundle for menu labels and join or leave templates.
   */
  static SafeResourceBundle menuResources = ChatManager.chatBundle;
  static SafeResourceBundle brandResources = null;

  static {
    // Any exception from constructing the bundle is ignored and the field stays null.
    // appendMessage reads its header styles from this bundle.
    try
    {
      brandResources = new SafeResourceBundle(
        "com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");
    }
    catch (Exception e)
    {
    }

  }

  /**
   * When true, appendMessage puts the current time in each message header.
   */
  private boolean showTimestamps = true;

  private JScrollPane scrollPane;
  private JEditorPane editorPane;
  private JPanel extraPanel;

  /**
   * Both handlers get this panel and use the static accessors below to reach its private members.
   */
  private ToolbarActionListener menuActionHandler = new ToolbarActionListener(this);
  private MouseHandler mouseHandler = new MouseHandler(this);

  /**
   * addChatListener keeps this list free of duplicates.
   */
  private LinkedList chatListeners = new LinkedList();

  /**
   * Stays null until the first showPopup call builds it.
   */
  private ContextMenu contextMenu;

  private JMenuItem viewSourceItem;
  private JMenuItem printItem;
  private JMenuItem saveItem;

  private JFrame frame;

  HtmlEditorKit editorKit = new HtmlEditorKit();

  /**
   * Exposed only through getLock and not used elsewhere in this class.
   */
  private Object lock = new Object();

  // while set, incoming messages are queued instead of displayed
  private boolean queueing = false;
  /**
   * These three vectors are parallel: each queued message adds one entry to each, and index i
   * across all three describes one message.
   */
  private Vector pendingOwnFlags = new Vector();
  private Vector pendingMessages = new Vector();
  private Vector pendingSenders = new Vector();
  /**
   * Guards queueing and the pending vectors inside postMessage.
   */
  private Object queueLock = new Object();

  private HyperlinkOpener hyperlinkHandler;

  private Hashtable attributes = null;


  public ChatPanel(JFrame frame) {
    this.frame = frame;

    initLayout();
  }


  private final void initLayout() {
    scrollPane = new JScrollPane();

    editorPane = new JEditorPane();

    extraPanel = new JPanel();

    setLayout(new BorderLayout(0, 0));

    setSize(400, 250);

    scrollPane.setAutoscrolls(true);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setOpaque(true);
    // The vertical scroll bar's mouse listener also receives the panel.
    scrollPane.getVerticalScrollBar().addMouseListener(new ScrollMouseListener(this));

    add("Center", scrollPane);

    editorPane.setContentType("text/html");
    editorPane.setEditable(false);

    scrollPane.setViewportView(editorPane);

    editorPane.setEditorKit(editorKit);
    editorPane.addMouseListener(mouseHandler);
    editorPane.addFocusListener(new EditorFocusListener(this));

    hyperlinkHandler = new HyperlinkOpener();
    editorPane.addHyperlinkListener(hyperlinkHandler);

    WindowUtil.installDefaults(scrollPane);
    WindowUtil.installDefaults(editorPane);
  }


  /**
   * Only creates the items and wires them to menuActionHandler; showPopup adds them to the menu.
   */
  private final void createMenu() {
    contextMenu = new ContextMenu();

    viewSourceItem = new JMenuItem(menuResources.getString("View_Source"));
    printItem = new JMenuItem(menuResources.getString("Print"));
    saveItem = new JMenuItem(menuResources.getString("Save"));

    viewSourceItem.addActionListener(menuActionHandler);
    printItem.addActionListener(menuActionHandler);
    saveItem.addActionListener(menuActionHandler);
  }


  public final void focusMessages() {
    editorPane.requestFocus();
  }


  /**
   * The first call builds the menu and adds its three items, and later calls reuse it.
   */
  private final void showPopup(int x, int y) {
    if (contextMenu == null) {
      createMenu();

      contextMenu.add(viewSourceItem);
      contextMenu.add(printItem);
      contextMenu.add(saveItem);
    }

    contextMenu.showAt(editorPane, new Point(x, y));
  }


  public final void reset() {

  }


  public final String getText() {
    return EditorUtil.getHtml(editorPane);
  }


  public final void setShowTimestamps(boolean showTimestamps) {
    this.showTimestamps = showTimestamps;
  }


  public final boolean isShowTimestamps() {
    return showTimestamps;
  }


  public final JEditorPane getEditorPane() {
    return editorPane;
  }


  /**
   * Gives a 12-hour clock without AM/PM: hours above 12 lose 12, so 13:05:07 becomes "1:05:07".
   * Hour 0 stays "0" and hour 12 stays "12". Minutes and seconds are padded to two digits.
   */
  public final String currentTimeText() {
    Calendar cal = Calendar.getInstance();
    StringBuffer buf = new StringBuffer();
    if (cal.get(Calendar.HOUR_OF_DAY) > 12)
      buf.append(cal.get(Calendar.HOUR_OF_DAY) - 12);
    else
      buf.append(cal.get(Calendar.HOUR_OF_DAY));
    buf.append(":");
    if (cal.get(Calendar.MINUTE) < 10)
      buf.append("0");
    buf.append(cal.get(Calendar.MINUTE));
    buf.append(":");
    if (cal.get(Calendar.SECOND) < 10)
      buf.append("0");
    buf.append(cal.get(Calendar.SECOND));

    return buf.toString();
  }


  private final String formatMessage(String message, String sender) {
    StringBuffer buf = new StringBuffer();

    return buf.toString();
  }


  /**
   * Posted as not the user's own and with a null sender, so it gets the anonymous header style and
   * no name.
   */
  public final void displayMessage(String message) {
    postMessage(false, message, null);
  }


  public final void userJoined(String name) {
    // Replaces the "__MACRO__" placeholder in the localized template with the user's name.
    displayMessage(StringUtility.substitute(menuResources.getString("User_has_joined"), "__MACRO__", name));
  }


  public final void userLeft(String name) {
    displayMessage(StringUtility.substitute(menuResources.getString("User_has_left"), "__MACRO__", name));
  }


  /**
   * Replays the queued messages in arrival order, then empties all three vectors together so they
   * stay aligned. It does not take queueLock itself.
   */
  private final void flushPending() {
    for (int i = 0; i < pendingMessages.size(); i++) {
      appendMessage(((Boolean) pendingOwnFlags.get(i)).booleanValue(), (String) pendingMessages.get(i), (String) pendingSenders.get(i));
    }
    pendingOwnFlags.removeAllElements();
    pendingMessages.removeAllElements();
    pendingSenders.removeAllElements();
  }


  /**
   * Synchronized on both the panel and queueLock. The own flag is stored as a Boolean because the
   * vectors hold objects.
   */
  public final synchronized void postMessage(boolean isOwn, String message, String sender) {
    synchronized (queueLock) {
      if (queueing) {
        pendingOwnFlags.add(new Boolean(isOwn));
        pendingMessages.add(message);
        pendingSenders.add(sender);
      }
      else {
        appendMessage(isOwn, message, sender);
      }
    }
  }


  /**
   * The header style depends on the sender: null selects the anonymous style, and otherwise the
   * isOwn flag picks current-user or other-user. Only the sender name is escaped. The message body
   * has emoticons replaced with images, then links converted, then font sizes fixed, and is
   * inserted as HTML.
   */
  private final void appendMessage(boolean isOwn, String message, String sender) {
    StringBuffer buf = new StringBuffer();

    buf.append("<" + HTML.Tag.P + ">");

    buf.append("<" + HTML.Tag.FONT + " " + HTML.Attribute.STYLE + "='");
    if (sender == null)
      buf.append(brandResources.getString("message.header.style.anonymous-user"));
    else {
      if (isOwn)
        buf.append(brandResources.getString("message.header.style.current-user"));
      else
        buf.append(brandResources.getString("message.header.style.other-user"));
    }

    buf.append("'>");

    if (sender != null) {
      buf.append(escapeHtml(sender));
      buf.append(" ");
    }

    if (showTimestamps) {
      buf.append(currentTimeText());
      buf.append(" ");
    }

    buf.append("</" + HTML.Tag.FONT + ">");

    message = HtmlUtility.fixFontSizes(HtmlUtility.convertLinks(EmoticonsManager.replaceWithImages(message)));
    String[] parts = HtmlUtility.splitFirstParagraph(message, HTML.Tag.P);
    // When splitFirstParagraph returns null the whole message goes inside the paragraph. Otherwise
    // only the first part does, and any remaining part is appended after the closing tag.
    if (parts == null)
      buf.append(message);
    else
      buf.append(HtmlUtility.substitute(parts[0], " ", "&nbsp;"));

    buf.append("</" + HTML.Tag.P + ">");
    if (parts != null && parts[1] != null && parts[1].length() > 0)
      buf.append(parts[1]);
    ImManager.debugLog("doDisplayMessage: " + buf.toString());
    // A failed append is printed and ignored, and the repaint and scroll still happen.
    try {
      EditorUtil.appendHtml(buf.toString(), editorPane);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Forces an immediate repaint with the panel's graphics before scrolling.
    editorPane.update(getGraphics());

    scrollToEnd();
  }


  /**
   * Example: "<b>Al & Bo" becomes "&lt;b&gt;Al &amp; Bo", so a sender name cannot inject markup
   * into the header.
   */
  private static String escapeHtml(String text) {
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


  public final void clearDocument() {
    StringBuffer buf = new StringBuffer();
    // Installs a fresh default document from the editor kit, which drops all existing content.
    editorPane.setDocument(editorPane.getEditorKit().createDefaultDocument());
  }


  /**
   * Moves the caret to just before the last character. Documents shorter than 65 characters keep
   * it at 0. Example: length 200 selects 199 to 199.
   */
  public final void scrollToEnd() {
    int length = editorPane.getDocument().getLength();

    if (length < 65) {
      editorPane.select(0, 0);
    }
    else {
      editorPane.select(length - 1, length - 1);
    }
  }


  public final void flush() {
    // Prints the transcript pane, titled with the frame's title.
    TableColumns.printPane(frame, frame.getTitle(), editorPane);
  }


  public final void refresh() {
    // Opens the current HTML in a text window titled "Source".
    EditorUtil.showText(EditorUtil.getHtml(editorPane), "Source");
  }


  /**
   * Asks for a file with a ".html" extension. A null result or an exception from the chooser shows
   * the opening-error dialog, and any failure while writing shows the writing-error dialog.
   */
  public final void saveToFile() {
    File file = null;

    try {
      file = FileChooser.chooseSaveFile(frame, null, ".html", null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (file == null) {
      JOptionPane.showMessageDialog(frame, menuResources.getString("error_opening_file"));
      return;
    }

    try {
      PrintWriter writer = new PrintWriter(new FileWriter(file));

      writer.print(EditorUtil.getHtml(editorPane));

      writer.close();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(frame, menuResources.getString("error_writing_to_file"));
    }
  }


  public final void loadContent(int offset, String html) {
    try {
      BufferedReader br = new BufferedReader(new StringReader(html));

      // The editor kit parses the HTML and inserts it into the current document at the given
      // offset. Errors are printed and otherwise ignored.
      editorPane.getEditorKit().read(br, editorPane.getDocument(), offset);

      br.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println(e);
    }
  }


  public final void copySelection() {
    editorPane.copy();
  }


  public final void addChatListener(ChatListener listener) {
    if (!chatListeners.contains(listener)) {
      chatListeners.add(listener);
    }
  }


  public final void removeChatListener(ChatListener listener) {
    if (chatListeners != null) {
      chatListeners.remove(listener);
    }
  }


  /**
   * One ChatEvent instance is shared by all listeners, which are called in the order they were
   * added.
   */
  public final void notifyListeners(Object source, int type) {
    ChatEvent creationEvent = new ChatEvent(source, type);
    Iterator iterator = chatListeners.iterator();
    while (iterator.hasNext()) {
      ((ChatListener) iterator.next()).chatEventOccurred(creationEvent);
    }
  }


  // Accessors used by the panel's listener classes.
  static final Object getLock(ChatPanel panel) {
    return panel.lock;
  }

  /**
   * Sets the flag without taking queueLock and returns the value it was given.
   */
  static final boolean setQueueing(ChatPanel panel, boolean queueing) {
    panel.queueing = queueing;
    return queueing;
  }

  static final Object getQueueLock(ChatPanel panel) {
    return panel.queueLock;
  }

  /**
   * Does not take queueLock, so queued messages may be replayed while postMessage runs.
   */
  static final void flushPendingOf(ChatPanel panel) {
    panel.flushPending();
  }

  static final JEditorPane getEditorPaneOf(ChatPanel panel) {
    return panel.editorPane;
  }

  static final JMenuItem getViewSourceItem(ChatPanel panel) {
    return panel.viewSourceItem;
  }

  static final JMenuItem getPrintItem(ChatPanel panel) {
    return panel.printItem;
  }

  static final JFrame getFrame(ChatPanel panel) {
    return panel.frame;
  }

  static final JMenuItem getSaveItem(ChatPanel panel) {
    return panel.saveItem;
  }

  static final void showPopupOf(ChatPanel panel, int x, int y) {
    panel.showPopup(x, y);
  }
}
