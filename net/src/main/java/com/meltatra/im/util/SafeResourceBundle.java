package com.meltatra.im.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle that never throws: a missing bundle or key gives null. A second bundle, when
 * given, answers the keys the first one lacks.
 */
public class SafeResourceBundle
{
	private ResourceBundle _bundle;
	private ResourceBundle _fallback;

	public SafeResourceBundle(String baseName)
	{
		_bundle = load(baseName);
	}

	public SafeResourceBundle(String baseName, String fallbackBaseName)
	{
		_bundle = load(baseName);
		_fallback = load(fallbackBaseName);
	}

	private static ResourceBundle load(String baseName)
	{
		if (baseName == null)
		{
			return null;
		}
		try
		{
			return ResourceBundle.getBundle(baseName);
		}
		catch (MissingResourceException e)
		{
		}
		// When the plain lookup fails, the thread's context class loader may still see the bundle.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
		{
			try
			{
				return ResourceBundle.getBundle(baseName, java.util.Locale.getDefault(), cl);
			}
			catch (MissingResourceException e)
			{
			}
		}
		return null;
	}

	/** the text for key, or null when neither bundle has it */
	public String getString(String key)
	{
		String s = getString(_bundle, key);
		// The fallback is asked only for keys the first bundle lacks.
		if (s == null)
		{
			s = getString(_fallback, key);
		}
		return s;
	}

	private static String getString(ResourceBundle b, String key)
	{
		if (b == null || key == null)
		{
			return null;
		}
		try
		{
			// getString throws ClassCastException when the key holds a non-String object; that
			// also counts as missing.
			return b.getString(key);
		}
		catch (MissingResourceException e)
		{
			return null;
		}
		catch (ClassCastException e)
		{
			return null;
		}
	}
}
