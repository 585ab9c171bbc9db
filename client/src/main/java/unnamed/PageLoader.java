package unnamed;

import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;

/**
 * Reads web pages and images: into an editor pane, into memory, or into a local file.
 */
public final class PageLoader {
    private PageLoader() {
    }

    /** The URL's content; null when it can't be read. useCache lets a cached copy answer. */
    public static final byte[] readBytes(URL url, boolean useCache) {
        InputStream in = null;
        try {
            // A bad scheme or host throws IOException here, which the catch turns into null.
            URLConnection conn = url.openConnection();
            conn.setUseCaches(useCache);
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read blocks until it has at least one byte, so with a non-empty buffer the loop ends
            // only on -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            System.out.println("PageLoader.readBytes(): " + url + ": " + e);
            return null;
        } finally {
            // in stays null if getInputStream failed, so close is tried only on a stream that was
            // opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Saves the content at url to the file path, on the worker when one is given. An existing
     * file is kept unless overwrite is set.
     */
    public static final void download(final String url, final String path, final boolean overwrite, Worker worker) {
        Runnable task = new Runnable() {
            public void run() {
                // The exists check runs inside the task, so it sees the disk at run time, not at
                // the time of queueing.
                if (!overwrite && new File(path).exists()) {
                    return;
                }
                try {
                    // A malformed url throws MalformedURLException, which is caught as an
                    // IOException below. A failed read leaves the file untouched.
                    byte[] data = readBytes(new URL(url), false);
                    if (data != null) {
                        FileUtility.save(path, data);
                    }
                } catch (IOException e) {
                    System.out.println("PageLoader.download(): " + url + ": " + e);
                }
            }
        };
        if (worker != null) {
            worker.addRunnable(task);
        } else {
            task.run();
        }
    }

    /** The local file name for the URL: a separator and the URL's last path segment made safe. */
    public static final String getLocalFileName(URL url) {
        String path = url.getPath();
        return File.separator + ImManager.sanitizeFileName(path.substring(path.lastIndexOf('/') + 1));
    }

    public static final boolean isImage(URL url) {
        return isImageUrl(url.getPath());
    }

    /** True when the URL names a GIF, JPEG or PNG image. */
    public static final boolean isImageUrl(String url) {
        // isImage passes only the path, so a query string cannot hide the extension.
        String s = url.toLowerCase();
        return s.endsWith(".gif") || s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png");
    }

    /** Shows the page at url in the pane; a failure is shown there as text. */
    public static final void loadPage(JEditorPane pane, String url) {
        try {
            pane.setPage(url);
        } catch (IOException e) {
            pane.setContentType("text/plain");
            pane.setText(url + ": " + e.getMessage());
        }
    }

    public static final void loadUrl(JEditorPane pane, URL url) {
        loadPage(pane, url.toString());
    }
}
