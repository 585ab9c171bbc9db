package com.meltatra.im.util;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * What the program runs on: system properties and tests of the operating system and the JRE.
 */
public final class PlatformUtil
{
	private PlatformUtil()
	{
	}

	private static String prop(String key)
	{
		try
		{
			// Gives "" rather than null for a missing or forbidden property, so callers can call
			// startsWith on any result.
			return System.getProperty(key, "");
		}
		catch (SecurityException e)
		{
			return "";
		}
	}

	public static String getHomeDir()
	{
		return prop("user.home");
	}

	public static String getUserDir()
	{
		return prop("user.dir");
	}

	public static String getUserName()
	{
		return prop("user.name");
	}

	public static String getJavaVersion()
	{
		return prop("java.version");
	}

	public static String getOSName()
	{
		return prop("os.name");
	}

	/** the OS name without spaces, e.g. "MacOSX", for use in property keys */
	public static String getNoSpaceOSName()
	{
		return StringUtility.substitute(getOSName(), " ", "");
	}

	public static String getOSVersion()
	{
		return prop("os.version");
	}

	public static String getOSArch()
	{
		return prop("os.arch");
	}

	/** the address of this machine, or "unknown" */
	public static String getLocalHost()
	{
		try
		{
			// This is the numeric address, not the host name. Any failure, including an
			// unresolvable local name, gives "unknown".
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			return "unknown";
		}
	}

	/** every system property as "key = value" lines, sorted by key */
	public static String viewSystemInfo()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			Properties p = System.getProperties();
			// stringPropertyNames covers only keys and values that are Strings; the TreeSet sorts
			// them.
			for (Iterator i = new TreeSet(p.stringPropertyNames()).iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				sb.append(key).append(" = ").append(p.getProperty(key))
					.append(StringUtility.lineSeparator);
			}
		}
		catch (SecurityException e)
		{
			sb.append(e.toString());
		}
		return sb.toString();
	}

	public static boolean isWin()
	{
		return getOSName().startsWith("Windows");
	}

	public static boolean is95()
	{
		return getOSName().equals("Windows 95");
	}

	public static boolean is98()
	{
		return getOSName().equals("Windows 98");
	}

	public static boolean isMac()
	{
		return getOSName().startsWith("Mac");
	}

	public static boolean isLinux()
	{
		return getOSName().startsWith("Linux");
	}

	public static boolean isSun()
	{
		return getOSName().equals("SunOS") || getOSName().equals("Solaris");
	}

	public static boolean isOS2()
	{
		return getOSName().startsWith("OS/2");
	}

	/** Linux, Solaris, the BSDs, AIX, HP-UX, ...: not Windows, Mac OS or OS/2 */
	public static boolean isUnix()
	{
		// An empty OS name, whether missing or not readable, is not Unix.
		return getOSName().length() > 0 && !isWin() && !isMac() && !isOS2();
	}

	/** a JRE of version 1.2 or later */
	public static boolean isJava2()
	{
		String v = getJavaVersion();
		// An unreadable version is "" and counts as Java 2, as does any later numbering.
		return !(v.startsWith("1.0") || v.startsWith("1.1"));
	}

	public static boolean isJDK1_3()
	{
		return getJavaVersion().startsWith("1.3");
	}

	public static boolean isJDK1_4()
	{
		return getJavaVersion().startsWith("1.4");
	}

	/** load the Windows socket library that Windows 95 and 98 need; a failure is ignored */
	public static void loadWinSock()
	{
		try
		{
			// Throwable is caught because a missing library raises UnsatisfiedLinkError, which is
			// an Error.
			System.loadLibrary("wsock32");
		}
		catch (Throwable t)
		{
			System.err.println("PlatformUtil: wsock32 not loaded: " + t);
		}
	}
}
