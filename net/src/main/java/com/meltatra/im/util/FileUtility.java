package com.meltatra.im.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * Reading and writing whole files. Failures are reported on stderr, never thrown.
 */
public final class FileUtility
{
	private FileUtility()
	{
	}

	/** write data to file, replacing its content */
	public static void save(File file, byte[] data)
	{
		write(file, data, false);
	}

	public static void save(String path, byte[] data)
	{
		write(new File(path), data, false);
	}

	/**
	 * write text (UTF-8) to file on one of the worker's threads, or at once when there is no
	 * worker
	 */
	public static void save(final File file, final String text, Worker worker)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					write(file, text.getBytes("UTF-8"), false);
				}
				catch (IOException e)
				{
					System.err.println("FileUtility: cannot save " + file + ": " + e);
				}
			}
		};
		// Without a worker the file is written before this returns. With one it is written later,
		// so callers must not expect it on disk yet.
		if (worker == null)
		{
			r.run();
		}
		else
		{
			worker.addRunnable(r);
		}
	}

	/**
	 * set the permissions of a file from an octal mode such as "0700"; on a file system
	 * without POSIX permissions only the owner bits are applied
	 */
	public static void setFilePermissions(File file, String mode)
	{
		int m = Integer.parseInt(mode, 8);
		try
		{
			Set perms = new HashSet();
			PosixFilePermission[] all = {
				PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
				PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
				PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
				PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.OWNER_READ };
			// Bit i of the mode selects all[i]: "0750" is binary 111101000, which gives the owner
			// read, write and execute and the group read and execute.
			for (int i = 0; i < all.length; i++)
			{
				if ((m & (1 << i)) != 0)
				{
					perms.add(all[i]);
				}
			}
			Files.setPosixFilePermissions(file.toPath(), perms);
		}
		catch (UnsupportedOperationException e)
		{
			// Clear the bits for everyone first, then set the owner's; the reverse order would
			// wipe the owner bits just set.
			file.setReadable(false, false);
			file.setWritable(false, false);
			file.setExecutable(false, false);
			file.setReadable((m & 0400) != 0, true);
			file.setWritable((m & 0200) != 0, true);
			file.setExecutable((m & 0100) != 0, true);
		}
		catch (IOException e)
		{
			System.err.println("FileUtility: cannot set permissions of " + file + ": " + e);
		}
	}

	/** the content of a file, or null when it cannot be read */
	public static byte[] readByte(String path)
	{
		if (path == null)
		{
			return null;
		}
		InputStream in = null;
		try
		{
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the file. An empty file gives an empty array, distinct
			// from the null returned for an unreadable one.
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			close(in);
		}
	}

	/** write data to a file, appended to its content or replacing it */
	public static void writeByte(String path, byte[] data, boolean append)
	{
		if (path == null)
		{
			System.err.println("FileUtility: no file to write");
			return;
		}
		write(new File(path), data, append);
	}

	private static void write(File file, byte[] data, boolean append)
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file, append);
			// With null data the file is still created, or emptied when not appending.
			if (data != null)
			{
				out.write(data);
			}
		}
		catch (IOException e)
		{
			System.err.println("FileUtility: cannot write " + file + ": " + e);
		}
		finally
		{
			close(out);
		}
	}

	private static void close(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
