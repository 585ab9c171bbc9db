package com.meltatra.im.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers: addresses, booleans, substitution, macros and sorting.
 */
public final class StringUtility
{
	public static String lineSeparator = System.getProperty("line.separator", "\n");

	/** characters of a uid that quoteSpecialCharacters escapes as \xx ('@' separates the domain) */
	private static final String SPECIAL = "\\ \"&'/:<>";

	private static final Pattern EMAIL =
		Pattern.compile("[^@\\s<>()\",;]+@[^@\\s<>()\",;.]+(\\.[^@\\s<>()\",;.]+)+");
	private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ().\\-/]*[0-9][0-9 ().\\-/]*");

	private StringUtility()
	{
	}

	/** the part before the '@', or the whole address when there is none */
	public static String getLocalPartFromAddress(String address)
	{
		if (address == null)
		{
			return null;
		}
		// The last '@' separates, as in iIMQueue: "a@b@c" has local part "a@b".
		int n = address.lastIndexOf('@');
		return n < 0 ? address : address.substring(0, n);
	}

	/** the part after the '@', or defaultDomain when there is none */
	public static String getDomainFromAddress(String address, String defaultDomain)
	{
		if (address == null)
		{
			return defaultDomain;
		}
		int n = address.lastIndexOf('@');
		return n < 0 ? defaultDomain : address.substring(n + 1);
	}

	/** a bare name gets "@domain" appended; an address that has a domain is returned as is */
	public static String appendDomainToAddress(String address, String domain)
	{
		// An empty domain also leaves the address unchanged.
		if (address == null || address.indexOf('@') >= 0 || domain == null || domain.length() == 0)
		{
			return address;
		}
		return address + "@" + domain;
	}

	/** escape the special characters of a uid as \xx (hex); undone by unquoteSpecialCharacters */
	public static String quoteSpecialCharacters(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// '@' is not special, so it still separates the domain after quoting.
			if (SPECIAL.indexOf(c) >= 0)
			{
				// Every special character lies between 0x10 and 0xff, so the code is always two
				// hex digits: ' ' becomes "\20".
				sb.append('\\').append(Integer.toHexString(c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unquoteSpecialCharacters(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			// Only \xx naming a special character is decoded; any other backslash is copied.
			// Because '\' is itself quoted as \5c, a literal "\20" round-trips as "\5c20".
			if (c == '\\' && i + 3 <= s.length())
			{
				try
				{
					char q = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
					if (SPECIAL.indexOf(q) >= 0)
					{
						sb.append(q);
						i += 3;
						continue;
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * "true" or "false", in any case
	 * @throws IllegalArgumentException for any other value
	 */
	public static boolean getBoolean(String value)
	{
		if (value != null)
		{
			// Surrounding blanks are ignored; null throws like any other value.
			String v = value.trim();
			if (v.equalsIgnoreCase("true"))
			{
				return true;
			}
			if (v.equalsIgnoreCase("false"))
			{
				return false;
			}
		}
		throw new IllegalArgumentException("Not a boolean: " + value);
	}

	public static String getBooleanString(boolean value)
	{
		return value ? "true" : "false";
	}

	/** replace every oldString in source with newString */
	public static String replaceString(String oldString, String newString, String source)
	{
		return substitute(source, oldString, newString);
	}

	/** replace every token in source with value (a null value counts as "") */
	public static String substitute(String source, String token, String value)
	{
		// An empty token would match at every index, so the source is returned unchanged.
		if (source == null || token == null || token.length() == 0)
		{
			return source;
		}
		if (value == null)
		{
			value = "";
		}
		int n = source.indexOf(token);
		if (n < 0)
		{
			return source;
		}
		StringBuffer sb = new StringBuffer(source.length());
		int from = 0;
		while (n >= 0)
		{
			sb.append(source.substring(from, n)).append(value);
			// The search resumes after the replaced token. Matches don't overlap ("aaa" with "aa"
			// replaces once) and inserted values are never searched.
			from = n + token.length();
			n = source.indexOf(token, from);
		}
		sb.append(source.substring(from));
		return sb.toString();
	}

	/**
	 * fill the macros prefix+name+suffix whose name is a key of attributes; the others are left
	 */
	public static String substituteMacros(String text, Map attributes, String prefix, String suffix)
	{
		if (text == null || attributes == null)
		{
			return text;
		}
		return substitute(text, attributes, prefix, suffix, null);
	}

	/** replace every macro prefix+name+suffix left in text with replacement */
	public static String substituteMacros(String text, String prefix, String suffix,
		String replacement)
	{
		if (text == null)
		{
			return null;
		}
		return substitute(text, null, prefix, suffix, replacement);
	}

	/** each macro filled from attributes (unknown names left), or with replacement when attributes is null */
	private static String substitute(String text, Map attributes, String prefix, String suffix, String replacement)
	{
		StringBuffer sb = new StringBuffer(text.length());
		int from = 0;
		int start;
		while ((start = text.indexOf(prefix, from)) >= 0)
		{
			// The suffix is searched after the prefix, so prefix and suffix may be equal, as in
			// "%name%".
			int end = text.indexOf(suffix, start + prefix.length());
			if (end < 0)
			{
				// An unterminated macro is copied as is, together with the rest of the text.
				break;
			}
			String name = text.substring(start + prefix.length(), end);
			sb.append(text.substring(from, start));
			if (attributes == null)
			{
				sb.append(replacement);
			}
			else if (attributes.containsKey(name))
			{
				// A known name with a null value or an empty list becomes "".
				String value = getFirstAttr(attributes.get(name));
				sb.append(value == null ? "" : value);
			}
			else
			{
				sb.append(text.substring(start, end + suffix.length()));
			}
			from = end + suffix.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/** the first value of an attribute: a String, an array or a Collection of values */
	public static String getFirstAttr(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Object[])
		{
			Object[] a = (Object[]) value;
			return a.length == 0 || a[0] == null ? null : a[0].toString();
		}
		if (value instanceof Collection)
		{
			Iterator i = ((Collection) value).iterator();
			if (!i.hasNext())
			{
				return null;
			}
			// For an unordered collection such as a HashSet, this is whichever element the
			// iterator gives first.
			Object first = i.next();
			return first == null ? null : first.toString();
		}
		return value.toString();
	}

	public static boolean isValidEmailAddress(String address)
	{
		return address != null && EMAIL.matcher(address.trim()).matches();
	}

	/** digits, optionally with a leading '+' and the usual separators */
	public static boolean isValidPhoneNumber(String number)
	{
		// At least one digit is required, so "+" or "()" alone fail.
		return number != null && PHONE.matcher(number.trim()).matches();
	}

	/** sort the vector in place, see ORDER; returns the same vector */
	public static Vector sort(Vector v)
	{
		if (v != null)
		{
			Collections.sort(v, ORDER);
		}
		return v;
	}

	/** sort the array in place, see ORDER; returns the same array */
	public static Object[] sort(Object[] a)
	{
		if (a != null)
		{
			Arrays.sort(a, ORDER);
		}
		return a;
	}

	/**
	 * elements of one Comparable class (other than String) by their own order, all others by
	 * toString() ignoring case
	 */
	private static final Comparator ORDER = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			if (a == null || b == null)
			{
				// null sorts before everything else.
				return a == null ? (b == null ? 0 : -1) : 1;
			}
			// Strings are excluded so that they sort ignoring case, like the mixed cases.
			if (a instanceof Comparable && !(a instanceof String) && a.getClass() == b.getClass())
			{
				return ((Comparable) a).compareTo(b);
			}
			String sa = a.toString();
			String sb = b.toString();
			int c = sa.compareToIgnoreCase(sb);
			// Ties ignoring case fall back to exact order, so "A" and "a" keep a fixed order with
			// "A" first.
			return c != 0 ? c : sa.compareTo(sb);
		}
	};
}
