package com.meltatra.im.util;

/**
 * A "host[:port]" setting split into host name and port; "[v6-address]:port" is understood too.
 */
public class HostPort
{
	private String _host;
	private int _port;

	/**
	 * @param hostPort "host" or "host:port"
	 * @param defaultPort the port when hostPort carries none
	 */
	public HostPort(String hostPort, int defaultPort)
	{
		_port = defaultPort;
		String s = hostPort == null ? "" : hostPort.trim();
		// "[::1]:5222" gives host "::1" and port 5222. Text without a ']' is handled by the colon
		// rules below.
		if (s.startsWith("["))
		{
			int close = s.indexOf(']');
			if (close > 0)
			{
				_host = s.substring(1, close);
				String rest = s.substring(close + 1);
				if (rest.startsWith(":") && rest.length() > 1)
				{
					_port = Integer.parseInt(rest.substring(1).trim());
				}
				return;
			}
		}
		int colon = s.lastIndexOf(':');
		// more than one ':' is a bare IPv6 address without a port
		if (colon >= 0 && s.indexOf(':') == colon)
		{
			_host = s.substring(0, colon);
			String p = s.substring(colon + 1).trim();
			// "host:" keeps the default port; a port that is not a number throws
			// NumberFormatException.
			if (p.length() > 0)
			{
				_port = Integer.parseInt(p);
			}
		}
		else
		{
			_host = s;
		}
	}

	public String getHostName()
	{
		return _host;
	}

	public int getPort()
	{
		return _port;
	}
}
