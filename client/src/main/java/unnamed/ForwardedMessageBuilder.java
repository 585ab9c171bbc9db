/*
 * Unpacks a topic or queue message into the pieces a forwarding composer needs: body text,
 * subject, an optional URL, attached files and images, background colour, refresh rate and, for
 * queue messages, window position and size. Each constructor first sets defaults (body from the
 * "Empty" resource, white background, 600 by 165 at 0,0), then sets kind to 0 for a topic or 1 for
 * a queue before loading. Loading branches on the message content type; the htmlex and urlex types
 * carry a Hashtable keyed by names such as BODY, PATH, POSX and FILES. Getters and setters then
 * expose the result.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

public class ForwardedMessageBuilder
{

    static SafeResourceBundle resources = new SafeResourceBundle(
            "com.meltatra.im.client.util.util");

    protected int kind;

    protected String body;

    protected String subject;

    protected Hashtable images;

    protected Hashtable files;

    protected Color backColor;

    protected long refreshRate;

    protected URL url;

    protected int posX;

    protected int posY;

    protected int width;

    protected int height;

    public ForwardedMessageBuilder(TopicMsg msg)
    {
        kind = -1;
        body = resources.getString("Empty");
        subject = "";
        images = new Hashtable(1);
        files = new Hashtable(1);
        backColor = Color.white;
        refreshRate = 75000L;
        url = null;
        posX = 0;
        posY = 0;
        width = 600;
        height = 165;
        kind = 0;
        // The message's refresh rate replaces the 75000 default before loading; loadFromMessage
        // itself never touches refreshRate.
        refreshRate = msg.getRefreshRate();
        loadFromMessage(msg);
    }

    public ForwardedMessageBuilder(QueueMsg msg)
    {
        kind = -1;
        body = resources.getString("Empty");
        subject = "";
        images = new Hashtable(1);
        files = new Hashtable(1);
        backColor = Color.white;
        refreshRate = 75000L;
        url = null;
        posX = 0;
        posY = 0;
        width = 600;
        height = 165;
        kind = 1;
        // loadFromQueueMessage already copies the refresh rate, so this assignment stores the same
        // value again.
        loadFromQueueMessage(msg);
        refreshRate = msg.getRefreshRate();
    }

    public final void loadFromMessage(Message msg)
    {
        String topicContentType = msg.getContentType();
        // A content type outside these five leaves body as the "Empty" resource and url null. A
        // null content type throws.
        if (topicContentType.equals("net/html") || topicContentType.equals("net/text"))
        {
            body = (String) msg.getBody();
            subject = msg.getSubject();
        } else
        if (topicContentType.equals("net/htmlex"))
        {
            // For topics the htmlex table goes through loadHtmlEx, which sets body and background
            // colour, and loadResources; the next line then sets body to the raw BODY entry,
            // replacing the path-rewritten text, so only the colour from loadHtmlEx remains.
            Hashtable table = (Hashtable) msg.getBody();
            loadHtmlEx(table);
            loadResources(table);
            body = (String) table.get("BODY");
        } else
        if (topicContentType.equals("net/url"))
            url = (URL) msg.getBody();
        else
        if (topicContentType.equals("net/urlex"))
            loadUrl((Hashtable) msg.getBody());
    }

    public final void loadFromQueueMessage(QueueMsg msg)
    {
        refreshRate = msg.getRefreshRate();
        String topicContentType = ((Message) (msg)).getContentType();
        if (topicContentType.equals("net/html") || topicContentType.equals("net/text"))
        {
            body = (String) ((Message) (msg)).getBody();
            subject = ((Message) (msg)).getSubject();
        } else
        if (topicContentType.equals("net/htmlex"))
        {
            Hashtable table = (Hashtable) ((Message) (msg)).getBody();
            // Queue htmlex messages read position and size from the table instead of calling
            // loadHtmlEx, so their background stays white.
            loadPosition(table);
            loadResources(table);
            body = (String) table.get("BODY");
        } else
        if (topicContentType.equals("net/url"))
            url = (URL) ((Message) (msg)).getBody();
        else
        if (topicContentType.equals("net/urlex"))
        {
            Hashtable table = (Hashtable) ((Message) (msg)).getBody();
            loadPosition(table);
            loadUrl(table);
        }
    }

    /**
     * POSX, POSY, WIDTH and HEIGHT must each be present as a decimal string; a missing key or a
     * non-number throws NumberFormatException, and fields parsed before it keep their new values.
     * For example, POSX "40" and POSY "20" give posX 40 and posY 20.
     */
    public final void loadPosition(Hashtable table)
    {
        posX = Integer.parseInt((String) table.get("POSX"));
        posY = Integer.parseInt((String) table.get("POSY"));
        width = Integer.parseInt((String) table.get("WIDTH"));
        height = Integer.parseInt((String) table.get("HEIGHT"));
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int getPosY()
    {
        return posY;
    }

    public final void parseType(Hashtable table)
    {
        String type = (String) table.get("TYPE");
    }

    public final boolean hasUrl()
    {
        return url != null;
    }

    public final int getKind()
    {
        return kind;
    }

    public final void setKind(int kind)
    {
        this.kind = kind;
    }

    public final String getBody()
    {
        return body;
    }

    public final void setBody(String body)
    {
        this.body = body;
    }

    public final String getSubject()
    {
        return subject;
    }

    public final void setSubject(String subject)
    {
        this.subject = subject;
    }

    public final void loadUrl(Hashtable table)
    {
        // For urlex the URL object is stored under the BODY key, not a separate key.
        url = (URL) table.get("BODY");
    }

    public final void loadHtmlEx(Hashtable table)
    {
        String header = (String) table.get("BODY");
        body = StringUtility.replaceString((String) table.get("PATH"), PathConfig.messageDirCopy
                + File.separator, header);
        // BACKCOLOR is optional: a missing entry makes intValue throw and a non-Integer fails the
        // cast, both caught and printed, leaving the previous background while the body rewrite
        // above stays in place.
        try
        {
            Integer color = (Integer) table.get("BACKCOLOR");
            backColor = new Color(color.intValue());
        }
        catch (Exception ex)
        {
            System.out.println(ex);
        }
    }

    public final void loadResources(Hashtable table)
    {
        // Absent FILES keep the empty default table, which the composer lists. Absent IMAGES
        // replace the empty default table with null.
        if (table.get("FILES") != null)
            files = (Hashtable) table.get("FILES");
        images = (Hashtable) table.get("IMAGES");
    }

    public final Hashtable getFiles()
    {
        return files;
    }

    public final Hashtable getImages()
    {
        return images;
    }

    public final URL getUrl()
    {
        return url;
    }

    public final void setUrl(URL url)
    {
        this.url = url;
    }

    public final long getRefreshRate()
    {
        return refreshRate;
    }

    public final void setRefreshRate(long refreshRate)
    {
        this.refreshRate = refreshRate;
    }

    public final Color getBackColor()
    {
        return backColor;
    }
}
