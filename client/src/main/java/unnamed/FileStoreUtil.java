package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * File helpers of the local message store: objects kept in files, folder names and dates.
 */
public final class FileStoreUtil {
    private FileStoreUtil() {
    }

    /** The object serialized in the file; null when it can't be read. */
    public static final Object readObject(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            System.err.println("FileStoreUtil.readObject(): " + file + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /** Serializes the object into the file; a failure is reported and leaves no file. */
    public static final void writeObject(File file, Object o) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(o);
        } catch (IOException e) {
            System.err.println("FileStoreUtil.writeObject(): " + file + ": " + e);
            // The stream is closed before delete, since an open file may not be deletable on some
            // platforms. Setting out to null keeps finally from closing it again.
            close(out);
            out = null;
            file.delete();
        } finally {
            close(out);
        }
    }

    /** Applies the date to the folder; null: the current time. */
    public static final void setDirectoryDate(File dir, Date date) {
        dir.setLastModified(date != null ? date.getTime() : System.currentTimeMillis());
    }

    /** A folder name for a user id, safe on every file system. */
    public static final String toDirName(String uid) {
        // The result comes from ImManager.sanitizeFileName.
        return ImManager.sanitizeFileName(uid);
    }

    public static final void deleteFile(String path) {
        new File(path).delete();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
