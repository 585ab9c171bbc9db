/*
 * Static client helpers: a file-extension check, table column setup, a message properties dialog
 * built from bundle strings, clock and date formatting, printing an editor pane across pages, and
 * version lookups. Times are built by hand with Calendar fields, each in its own 12- or 24-hour
 * style. Printing splits the pane height into page-sized slices, shifting each slice up by one
 * page height.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * General client side utility classes
 */
public final class TableColumns {

    /**
     * These two strings match the literals that timeNowWithFont writes around the time.
     */
    static final String FONT_OPEN = " <font size=\"2\"> ";

    static final String FONT_CLOSE = " </font>";

    static SafeResourceBundle bundle = new SafeResourceBundle(
            "com.meltatra.im.client.util.util");

    public final static boolean isSafeFileName(String file) {
        String lower = file.toLowerCase();
        if ((lower.endsWith(".exe")
                || lower.endsWith(".bat")
                || lower.endsWith(".com"))
                && !lower.startsWith("http://"))
            return false;
        return true;
    }

    /**
     * Configure columns
     */
    public final static void configureColumn(JTable table, int columnId,
            boolean resizable, int width, String identifier) {

        // columnId indexes the column model, so it counts columns in display order. Width and
        // preferred width are both set so the layout keeps the given size.
        TableColumn col = table.getColumnModel().getColumn(columnId);
        col.setResizable(resizable);
        col.setHeaderValue(identifier);
        col.setWidth(width);
        col.setPreferredWidth(width);
    }

    public static final void showMessageProperties(Message message) {
        // Builds the subject, the bundle labels, ids, dates, sender display name, each
        // destination, content type and body class, and finally the message text, then shows it
        // all in one EditorUtil text window.
        StringBuffer buf = new StringBuffer(message.getSubject()
                + bundle.getString("Content_Properties__n"));

        buf.append(bundle.getString("buf_append_4") + message.getMsgid());
        buf.append(bundle.getString("buf_append_5")
                + message.getCreationDate());
        buf.append(bundle.getString("buf_append_6")
                + message.getExpireDate());

        buf.append(bundle.getString("buf_append")
                + UserCache.getDisplayName(message.getFrom().getUID()));

        buf.append(bundle.getString("buf_append_1"));
        Destination[] dest = message.getTo();
        // Each destination name goes on its own line, indented by four spaces.
        for (int z = 0; z < dest.length; z++) {
            buf.append("    ");
            buf.append(dest[z].getName() + " \n");
        }
        buf.append("\n\n");

        buf.append(bundle.getString("buf_append_2"));
        buf.append(bundle.getString("buf_append_3"));
        buf.append(message.getContentType());
        buf.append(message.getBody().getClass());

        buf.append("\n");

        buf.append("\n");
        buf.append("\n");
        buf.append(MessageSender.getMessageText(message));

        EditorUtil.showText(buf.toString(),
                bundle.getString("Properties_For") + message.getSubject());

    }

    /**
     * Creates a format time stamp from current time.
     */
    public final static String timeNowWithFont() {
        Calendar cal = Calendar.getInstance();
        StringBuffer buf = new StringBuffer(" <font size=\"2\"> ");

        // Hours above 12 lose 12 and hours are not padded, so 15:07:03 gives "3:07:03" and
        // 12:05:09 stays "12:05:09". Minutes and seconds are padded to two digits.
        if (cal.get(Calendar.HOUR_OF_DAY) > 12)
            buf.append((cal.get(Calendar.HOUR_OF_DAY) - 12));
        else
            buf.append((cal.get(Calendar.HOUR_OF_DAY)));
        buf.append(":");
        if (cal.get(Calendar.MINUTE) < 10)
            buf.append("0");
        buf.append(cal.get(Calendar.MINUTE));
        buf.append(":");
        if (cal.get(Calendar.SECOND) < 10)
            buf.append("0");
        buf.append(cal.get(Calendar.SECOND));
        buf.append(" </font>");

        return buf.toString();
    }

    public final static String currentTime() {
        Calendar cal = Calendar.getInstance();
        StringBuffer buf = new StringBuffer();

        if (cal.get(Calendar.HOUR_OF_DAY) > 12)
            buf.append((cal.get(Calendar.HOUR_OF_DAY) - 12));
        else
            buf.append((cal.get(Calendar.HOUR_OF_DAY)));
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

    /**
     * Gives month/day followed by a 12-hour time without AM or PM. Hour 0 shows as 12, and hour 14
     * with minute 7 gives "2:07".
     */
    public final static String formatShortDateTime(Date pDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        StringBuffer buf = new StringBuffer();

        buf.append((cal.get(Calendar.MONTH) + 1));
        buf.append("/");
        buf.append(cal.get(Calendar.DATE));
        buf.append(" ");

        if (cal.get(Calendar.HOUR_OF_DAY) > 12)
            buf.append((cal.get(Calendar.HOUR_OF_DAY) - 12));
        else if (cal.get(Calendar.HOUR_OF_DAY) == 0)
            buf.append(12);
        else
            buf.append((cal.get(Calendar.HOUR_OF_DAY)));

        buf.append(":");

        if (cal.get(Calendar.MINUTE) < 10)
            buf.append("0");

        buf.append(cal.get(Calendar.MINUTE));

        return buf.toString();
    }

    /**
     * Nothing is padded and the hour is in 24-hour form, so a time of 9:05:03 comes out as
     * "9:5:3".
     */
    public final static String formatFullDateTime(Date pDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(pDate);
        StringBuffer buf = new StringBuffer();

        buf.append(cal.get(Calendar.YEAR));
        buf.append("/");
        buf.append((cal.get(Calendar.MONTH) + 1));
        buf.append("/");
        buf.append(cal.get(Calendar.DATE));
        buf.append(" - ");

        buf.append(cal.get(Calendar.HOUR_OF_DAY));
        buf.append(":");
        buf.append(cal.get(Calendar.MINUTE));
        buf.append(":");
        buf.append(cal.get(Calendar.SECOND));

        return buf.toString();
    }

    public final static void printPane(Frame parent, String title,
            JEditorPane editor) {
        try {
            System.out.println("<<< Start Print Job >>>");
            Properties p = new Properties();
            String printErrorString = bundle
                    .getString("Print_Message");
            PrintJob pj = Toolkit.getDefaultToolkit().getPrintJob(parent,
                    printErrorString + title, p);
            // AWT returns a null job when the user cancels the print dialog, so the method returns
            // without printing.
            if (pj == null)
                return;
            System.out.println("Returned props " + p);
            Dimension dim = editor.getSize();

            Dimension pd = pj.getPageDimension();

            System.out.println(dim.width);
            System.out.println(dim.height);
            System.out.println(pd.width);
            System.out.println(pd.height);

            // This rounds up: a pane 2500 high on pages 1000 high gives 2 plus 1 for the
            // remainder, so 3 pages.
            int pages = dim.height / pd.height;
            if (dim.height % pd.height > 0)
                pages++;

            System.out.println("PRINTING NUM PAGES " + pages);

            int offset = 0;
            // Each page gets a fresh Graphics from the job, and the offset grows more negative by
            // one page height each time (0, -1000, -2000), so each page prints the next slice.
            for (int z = 0; z < pages; z++) {
                printPage(editor, pj.getGraphics(), new Rectangle(0, 0, pd.width,
                        pd.height), offset);
                offset -= pd.height;
            }
            pj.end();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * The Graphics is clipped to the page, shifted by the offset and disposed after printing, so
     * callers must fetch a new one for every page.
     */
    private final static void printPage(JEditorPane pane, Graphics g, Rectangle r,
            int offset) {
        g.clipRect(r.x, r.y, r.width, r.height);
        g.translate(0, offset);
        pane.print(g);
        g.dispose();
        g = null;
    }

    // ////////////////////////////////////////////////////////
    // DATE TIME FORMATTING
    // ////////////////////////////////////////////////////////
    public final static String getCurrentDateTime() {
        return formatFullDateTime(new Date());
    }

    public final static String getVersion() {
        return ConnectionFactory.VERSION;
    }

    public final static String getNMSVersion() {
        return ImManager.connectionFactory.getNMSVersion();
    }
}
