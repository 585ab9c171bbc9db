package com.meltatra.im.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the user's web browser.
 */
public final class BrowserLauncher
{
	/** browsers tried in turn when the desktop cannot browse */
	private static final String[] UNIX_BROWSERS =
		{ "xdg-open", "sensible-browser", "firefox", "mozilla", "chromium", "google-chrome" };

	private BrowserLauncher()
	{
	}

	/**
	 * @param url the page to show
	 * @param target the browser window name; a new window or tab is used in any case
	 * @throws IOException when no browser can be started
	 */
	public static void openURL(String url, String target) throws IOException
	{
		// Any failure of the desktop route, such as a malformed URL or a headless environment,
		// falls back to starting a program.
		try
		{
			if (Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Exception e)
		{
			// fall back to starting a browser program
		}
		String[][] commands;
		if (PlatformUtil.isWin())
		{
			commands = new String[][] { { "rundll32", "url.dll,FileProtocolHandler", url } };
		}
		else if (PlatformUtil.isMac())
		{
			commands = new String[][] { { "open", url } };
		}
		else
		{
			commands = new String[UNIX_BROWSERS.length][];
			for (int i = 0; i < UNIX_BROWSERS.length; i++)
			{
				commands[i] = new String[] { UNIX_BROWSERS[i], url };
			}
		}
		IOException last = null;
		// exec returning means only that the program started, so the first one found ends the
		// search. Later ones are tried only when starting fails.
		for (int i = 0; i < commands.length; i++)
		{
			try
			{
				Runtime.getRuntime().exec(commands[i]);
				return;
			}
			catch (IOException e)
			{
				last = e;
			}
		}
		throw new IOException("No browser could be started for " + url
			+ (last == null ? "" : ": " + last.getMessage()));
	}
}
