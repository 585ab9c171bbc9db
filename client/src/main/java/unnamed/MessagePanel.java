/*
 * Renders chat messages into a JEditorPane hosted in this scroll pane, choosing by content type
 * whether the body is shown as HTML, plain text, a loaded URL, a local image or a generated status
 * list. displayMessage is the static entry point. It records each message in the shared static
 * currentMessage, which hyperlinkUpdate later reads, so link events are ignored until some message
 * has been displayed. attachEditorPane must run before hyperlink handling or scrolling, because
 * those use the editorPane field. The frame reference is static, so setFrame on any instance
 * affects every panel.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HTMLDocumentLoader;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MessagePanel extends JScrollPane implements HyperlinkListener
{
	static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	      
    public boolean scrolling = false;
    public static int verticalPolicy = 30;
    public static int horizontalPolicy = 130;
    
    private boolean autoScroll = true;
   
    private JEditorPane editorPane;

    private static final String unknownSenderMessage = resourceBundle.getString("UNKNOWN_MESSAGE_RECEIVED_FROM");
    
    /**
     * Static, so it holds the last message passed to displayMessage by any caller, not a per-panel
     * value.
     */
    public static Message currentMessage = null;
    
    /**
     * Static and shared by all instances; getFrame returns it before looking at the component
     * tree.
     */
    private static JFrame frame = null;
    
    public MessagePanel()
    {
        super();
        String tip = resourceBundle.getString("MessagePanel_toolTipText");
        // An empty localized string becomes null, so no tool tip is registered rather than an
        // empty one.
        setToolTipText((tip.length() == 0) ? null : tip);
    }

    public MessagePanel(int vsbPolicy, int hsbPolicy)
    {
        // Unlike the no-argument constructor, this one sets no tool tip.
        super(vsbPolicy, hsbPolicy);
    }

    public final void setFrame(JFrame f)
    {
        frame = f;
    }

    public final void attachEditorPane(JEditorPane ep)
    {
    	// Removing before adding keeps the listener registered once when the same pane is attached
    	// again; otherwise each link event would reach handleHyperlink twice.
    	ep.removeHyperlinkListener(this);
        editorPane = ep;
        getViewport().add(editorPane);
        editorPane.addHyperlinkListener(this);
    }
    
    public final void detachListener()
    {
    	// Requires a pane set by attachEditorPane or setEditorPane; with a null field this throws
    	// NullPointerException.
    	editorPane.removeHyperlinkListener(this);
    }

    public final void setEditorPane(JEditorPane ep)
    {
        // Only replaces the field: the pane is neither added to the viewport nor given the
        // listener, so addToViewport must follow for it to appear.
        editorPane = ep;
    }

    public final JEditorPane getEditorPane()
    {
        return editorPane;
    }

    public final void addToViewport()
    {
        getViewport().add(editorPane);
    }

    final public void hyperlinkUpdate(HyperlinkEvent hle)
    {
        // Uses the static currentMessage, so the most recent displayMessage call from anywhere
        // decides whether links respond.
        handleHyperlink(hle, currentMessage);
    }

    public final void handleHyperlink(HyperlinkEvent hle, Message msg)
    {
        URL url = hle.getURL();
        // Links whose URL could not be resolved, or events arriving before any message was
        // displayed, are dropped without changing the cursor.
        if (url == null || msg == null)
            return;
        JEditorPane pane = editorPane;

        if (hle.getEventType() == HyperlinkEvent.EventType.ENTERED)
        {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else if (hle.getEventType() == HyperlinkEvent.EventType.EXITED)
        {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            ImManager.openLinkInTarget(url.toString(), "_blank"); //$NON-NLS-1$
        }
    }

    private final JFrame getFrame()
    {
        // Checks at most the parent and grandparent when no frame was set.
        if (frame != null)
            return frame;

        Component parent = getParent();
        if (parent instanceof JFrame)
            return (JFrame)parent;
        if (parent != null)
        {
            parent = parent.getParent();
            if (parent instanceof Frame)
                return (JFrame)parent;
        }
        return null;
    }

    public final void scrollToTop()
    {
        getViewport().setViewPosition(new Point(0, 0));
    }

    public final void setAutoScroll(boolean v)
    {
        autoScroll = v;
    }

    public final void scrollToStart()
    {
        // Set before the scroll task is queued.
        scrolling = true;
        JViewport vp = getViewport();
        Rectangle rect = this.getBounds();
        // The view is first moved left by the panel's current width, for example to (-400, 0) for
        // a 400-pixel-wide panel. The final scrolling is done later by ScrollTask on ImManager's
        // worker.
        vp.setViewPosition(new Point(0 - rect.width, 0));
        ImManager.worker.addRunnable(new ScrollTask(this, vp, editorPane, rect));
    }

    private static final void insertLocalImage(JEditorPane pane, boolean flush, URL url)
    {
        String imgStr = url.toString();

        String filePath = PathConfig.messageDirCopy + PageLoader.getLocalFileName(url);

        String tag = HtmlUtility.createImageTag(imgStr, "image");

        String resultMsg = StringUtility.replaceString(imgStr, "file:///" + filePath, tag); //$NON-NLS-1$

        if (flush)
        {
            // Delete the file to ensure latest image is loading.
            FileStoreUtil.deleteFile(filePath);
            PageLoader.download(imgStr, filePath, false, ImManager.worker);
        }
        // Shown through showText at offset 0, not through the HTML path.
        EditorUtil.showText(0, resultMsg, pane, true);
    }

    private static final void loadUrlContent(JEditorPane pane, URL url, boolean flush)
    {
        // Images are shown from the local copy instead of being loaded as a page.
        if (PageLoader.isImage(url))
        {
            insertLocalImage(pane, flush, url);
            return;
        }
        String str = url.toString();
        // Puts the local user's UID in place of the "<%name%>" placeholder, so a URL ending
        // "?u=<%name%>" becomes "?u=abc" for UID "abc".
        String result = StringUtility.replaceString("<%name%>", ((iIMPrincipal)(ImManager.config.me)).getUID(), str);
        try
        {
            PageLoader.loadUrl(pane, new URL(result));
        }
        catch (Exception e)
        {
            // A malformed URL or a load failure is only printed, so callers never see the error.
            System.out.println(e);
        }
    }

    private static final Color renderHtmlBody(Message message, JEditorPane messagePane, boolean newMessage, boolean show)
    {
        // The body is expected to be a Hashtable keyed BACKCOLOR, BODY and PATH.
        Hashtable ht = (Hashtable)message.getBody();

        String body = null;
        new HTMLDocumentLoader();
        Color bgColor = null;
        try
        {
            // A missing key causes a NullPointerException, and a non-Integer value causes a
            // ClassCastException. Both are swallowed and leave bgColor null, so white is used.
            // 0xFF0000 gives red, since Color(int) reads red from bits 16 to 23.
            Integer i = (Integer)ht.get("BACKCOLOR");
            bgColor = new Color(i.intValue());
        }
        catch (Exception e)
        {}//end try

        if (bgColor == null)
        {
            bgColor = Color.white;
        }//end if

        body = HtmlUtility.fixFontSizes((String)ht.get("BODY"));
        String basePath = (String)ht.get("PATH");

        // References to the sender's base path are rewritten to the local message copy directory.
        // The separator is appended first, so "msgs" becomes "msgs/" on Unix and file names stay
        // joined correctly.
        if (basePath != null)
        {
            String replName = PathConfig.messageDirCopy;
            if (replName.endsWith(File.separator) == false)
            {
                replName = new StringBuffer().append(replName).append(File.separator).toString();
            }//end if
            body = StringUtility.replaceString(basePath, replName, body);
        }//end if

        EditorUtil.showHtml(null, body, messagePane, true, show);
        return bgColor;
    }

    public static final void displayMessage(JEditorPane pane, Message msg, boolean flush, boolean show)
    {
        // Set before dispatch, so it is updated even for poll messages and for empty bodies that
        // return early.
        currentMessage = msg;

        if (msg.getContentType().equals("net/html"))
        {
            String body = (String)msg.getBody();
            // An empty body returns without clearing, leaving the previous content in the pane.
            if (body.length() <= 0)
                return;
            EditorUtil.showHtml(null, body, pane, true, show);
        }
        else if (msg.getContentType().equals("net/htmlex"))
        {
        	Color bgColor = renderHtmlBody(msg, pane, false, show);
            // The grandparent, which is the scroll pane when the editor sits in a viewport, gets
            // the same color so the area around the document matches.
            if (pane.getParent() != null)
                pane.getParent().getParent().setBackground(bgColor);
            pane.setBackground(bgColor);
        }
        else if (msg.getContentType().equals("net/url"))
        {
            URL url = (URL)msg.getBody();
            loadUrlContent(pane, url, flush);
        }
        else if (msg.getContentType().equals("net/urlex"))
        {
            Hashtable ht = (Hashtable)msg.getBody();
            // For this type the URL sits under the BODY key of a Hashtable rather than being the
            // body itself.
            URL url = (URL)ht.get("BODY");
            loadUrlContent(pane, url, flush);
        }
        else if (msg.getContentType().equals("net/reply") || msg.getContentType().equals("net/text"))
        {
            String reply = (String)msg.getBody();
            if (reply.length() <= 0)
                return;
            displayText(pane, (String)msg.getBody());
            return;
        }
        else if (msg.getContentType().equals("net/pollreply"))
        {
        	String reply = (String)msg.getBody();
            if (reply.length() <= 0)
                return;
            displayText(pane, (String)msg.getBody());
            return;
        }
        else if (msg.getContentType().equals("net/chat"))
        {
            String body = (String)msg.getBody();
            if (body.length() <= 0)
                return;
            EditorUtil.showHtml(null, body, pane, true, show);
        }
        else if (msg.getContentType().equals("net/poll"))
        {
            // poll messages are not shown in the panel
        }
        else if (msg.getContentType().equals("status"))
        {
            // assume the body is a hashtable
            Hashtable body = (Hashtable)msg.getBody();
            
            // The two Vectors are parallel: index i pairs a user with a status, so statuses needs
            // at least as many entries as users.
            Vector users = (Vector)body.get(MessageStatusDialog.usersKey);
            Vector statuses = (Vector)body.get(MessageStatusDialog.statusKey);
            
            StringBuffer html = new StringBuffer("<html><body>");
            for (int i = 0; i < users.size(); i++)
            {
                html.append(((iIMUser)users.elementAt(i)).getDisplayName());
                html.append("  =  ");
                html.append((String)statuses.elementAt(i));
                html.append("<br>");
            }
            html.append("</body></html>");
            // The status list always passes false for show, whatever the caller passed.
            EditorUtil.showHtml(null, html.toString(), pane, true, false);
            return;                
        }
        else
        {
            // Unrecognized types show the localized prefix followed by the sender and the content
            // type.
            displayText(pane, unknownSenderMessage + msg.getFrom() + " " + msg.getContentType());
        }
    }

    public static final void displayText(JEditorPane pane, String msg)
    {
        // Delegates with offset 0, as insertLocalImage also does.
        EditorUtil.showText(0, msg, pane, true);
    }
}
