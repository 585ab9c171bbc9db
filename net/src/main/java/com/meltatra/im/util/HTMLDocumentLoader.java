package com.meltatra.im.util;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The images of received HTML messages. The client keeps their bytes in _dic under the file URL
 * that the message body uses; creating a loader writes every image that is not on disk yet to
 * its file, so that the HTML views can load it.
 */
public class HTMLDocumentLoader
{
	/** file URL -&gt; image bytes */
	public static Hashtable _dic = new Hashtable();

	public HTMLDocumentLoader()
	{
		for (Enumeration e = _dic.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			// Only file URLs name a place on disk; other keys are skipped.
			if (!(key instanceof URL) || !"file".equals(((URL) key).getProtocol()))
			{
				continue;
			}
			Object data = _dic.get(key);
			File f = new File(((URL) key).getPath());
			// Files already on disk are never overwritten.
			if (data instanceof byte[] && !f.exists())
			{
				File dir = f.getParentFile();
				if (dir != null)
				{
					dir.mkdirs();
				}
				FileUtility.save(f, (byte[]) data);
			}
		}
	}
}
