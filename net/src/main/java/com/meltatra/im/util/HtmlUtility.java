package com.meltatra.im.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

/**
 * HTML helpers for message bodies: escaping, links, images, font sizes, paragraphs.
 */
public final class HtmlUtility
{
	/** the point sizes of the HTML font sizes 1 to 7 */
	private static final int[] POINTS = { 8, 10, 12, 14, 18, 24, 36 };

	/**
	 * Group 1 runs up to the number, including an opening quote, so a replacement changes only the
	 * number.
	 */
	private static final Pattern FONT_SIZE =
		Pattern.compile("(?i)(<font\\b[^>]*?\\bsize\\s*=\\s*[\"']?)([+-]?\\d+)");
	private static final Pattern URL =
		Pattern.compile("(?i)\\b(?:(?:https?|ftp)://|www\\.|mailto:)[^\\s<>\"']+");
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:");

	private HtmlUtility()
	{
	}

	/** escape &amp;, &lt;, &gt; and &quot; */
	public static String escape(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Single quotes are not escaped, so results belong only in double-quoted attributes.
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** same argument order as StringUtility.substitute */
	public static String substitute(String source, String token, String value)
	{
		return StringUtility.substitute(source, token, value);
	}

	/** an img tag; the url is kept as written, so it can be found in the tag again */
	public static String createImageTag(String url, String alt)
	{
		// A quote in the url becomes %22 so it cannot end the attribute early.
		return "<img src=\"" + StringUtility.substitute(url, "\"", "%22") + "\" alt=\""
			+ escape(alt) + "\">";
	}

	public static String createLink(String url, String text)
	{
		return "<a href=\"" + StringUtility.substitute(url, "\"", "%22") + "\">" + escape(text)
			+ "</a>";
	}

	/** a typed address as a URL: one without a scheme gets "http://" */
	public static String formatUrl(String url)
	{
		if (url == null)
		{
			return null;
		}
		String u = url.trim();
		if (u.length() == 0 || SCHEME.matcher(u).find())
		{
			return u;
		}
		return "http://" + u;
	}

	/**
	 * turn the URLs in the text of an HTML fragment into links; tags and the text of existing
	 * links are left alone
	 */
	public static String convertLinks(String html)
	{
		if (html == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(html.length());
		boolean inAnchor = false;
		int i = 0;
		while (i < html.length())
		{
			// Only text between tags is searched for URLs, so attribute values never change. Text
			// inside an anchor is copied as is.
			int lt = html.indexOf('<', i);
			String text = lt < 0 ? html.substring(i) : html.substring(i, lt);
			sb.append(inAnchor ? text : linkText(text));
			if (lt < 0)
			{
				break;
			}
			int gt = html.indexOf('>', lt);
			// A '<' without a closing '>' takes the rest of the input as its tag.
			String tag = gt < 0 ? html.substring(lt) : html.substring(lt, gt + 1);
			String name = tagName(tag);
			if (name.equals("a"))
			{
				inAnchor = true;
			}
			else if (name.equals("/a"))
			{
				inAnchor = false;
			}
			sb.append(tag);
			i = lt + tag.length();
		}
		return sb.toString();
	}

	private static String linkText(String text)
	{
		Matcher m = URL.matcher(text);
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (m.find())
		{
			String url = m.group();
			// punctuation that ends a sentence is not part of the link
			int end = url.length();
			while (end > 0 && ".,;:!?)".indexOf(url.charAt(end - 1)) >= 0)
			{
				end--;
			}
			url = url.substring(0, end);
			sb.append(text.substring(from, m.start()));
			String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
			sb.append("<a href=\"").append(href).append("\">").append(url).append("</a>");
			from = m.start() + end;
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/** "a", "/a", "p", ... in lower case, for a tag text such as "&lt;A href=..&gt;" */
	private static String tagName(String tag)
	{
		int i = 1;
		StringBuffer sb = new StringBuffer();
		if (i < tag.length() && tag.charAt(i) == '/')
		{
			sb.append('/');
			i++;
		}
		while (i < tag.length() && Character.isLetterOrDigit(tag.charAt(i)))
		{
			sb.append(Character.toLowerCase(tag.charAt(i)));
			i++;
		}
		return sb.toString();
	}

	/** font sizes the editor wrote in points (size="14") become HTML sizes 1 to 7 */
	public static String convertRTFFontSizesToHTML(String html)
	{
		return convertFontSizes(html, false);
	}

	/**
	 * make every font size an HTML size 1 to 7: point sizes are converted, relative sizes
	 * ("+1") are taken from 3
	 */
	public static String fixFontSizes(String html)
	{
		return convertFontSizes(html, true);
	}

	private static String convertFontSizes(String html, boolean all)
	{
		if (html == null)
		{
			return null;
		}
		Matcher m = FONT_SIZE.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String v = m.group(2);
			int size;
			if (v.startsWith("+") || v.startsWith("-"))
			{
				// Skipped matches are copied unchanged by the next appendReplacement or
				// appendTail.
				if (!all)
				{
					continue;
				}
				// Relative sizes count from 3: "+1" gives 4, and "-4" gives -1, which is clamped
				// to 1.
				size = 3 + Integer.parseInt(v.substring(1)) * (v.startsWith("-") ? -1 : 1);
			}
			else
			{
				// Values up to 7 are taken as HTML sizes and larger ones as points: "14" gives 4
				// and "20" gives 5. Digits too long for an int give the largest size.
				size = parse(v);
				if (size > 7)
				{
					size = pointsToHtmlSize(size);
				}
				else if (!all)
				{
					continue;
				}
			}
			size = Math.max(1, Math.min(7, size));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + size));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static int parse(String digits)
	{
		try
		{
			return Integer.parseInt(digits);
		}
		catch (NumberFormatException e)
		{
			return Integer.MAX_VALUE;
		}
	}

	/** the largest HTML size whose point size is not above points */
	private static int pointsToHtmlSize(int points)
	{
		// Points below 8 still give size 1.
		int size = 1;
		for (int i = 0; i < POINTS.length; i++)
		{
			if (POINTS[i] <= points)
			{
				size = i + 1;
			}
		}
		return size;
	}

	/**
	 * split an HTML fragment after its first paragraph of the given tag: [0] is the text of the
	 * first paragraph without its tags, [1] the rest; null when the fragment has no such tag
	 */
	public static String[] splitFirstParagraph(String html, HTML.Tag tag)
	{
		if (html == null)
		{
			return null;
		}
		String lower = html.toLowerCase();
		String name = tag.toString().toLowerCase();
		// findTag keeps "<p" from matching "<pre".
		int open = findTag(lower, "<" + name, 0);
		if (open < 0)
		{
			return null;
		}
		// text before the first paragraph is a paragraph of its own
		if (html.substring(0, open).trim().length() > 0)
		{
			return new String[] { html.substring(0, open), html.substring(open) };
		}
		int openEnd = lower.indexOf('>', open);
		if (openEnd < 0)
		{
			return null;
		}
		int close = findTag(lower, "</" + name, openEnd + 1);
		if (close < 0)
		{
			// Without a closing tag, everything after the opening tag is the first paragraph.
			return new String[] { html.substring(openEnd + 1), "" };
		}
		int closeEnd = lower.indexOf('>', close);
		closeEnd = closeEnd < 0 ? html.length() : closeEnd + 1;
		return new String[] { html.substring(openEnd + 1, close), html.substring(closeEnd) };
	}

	/** the index of "&lt;name" followed by the end of the tag name, or -1 */
	private static int findTag(String lower, String start, int from)
	{
		int i = lower.indexOf(start, from);
		while (i >= 0)
		{
			int after = i + start.length();
			// The character after the name must not continue it; the end of the text also counts.
			if (after >= lower.length() || !Character.isLetterOrDigit(lower.charAt(after)))
			{
				return i;
			}
			i = lower.indexOf(start, after);
		}
		return -1;
	}

	/** the content of the body element of an HTML document, or the text itself if it has none */
	public static String getBody(String html)
	{
		if (html == null)
		{
			return null;
		}
		String lower = html.toLowerCase();
		int body = findTag(lower, "<body", 0);
		if (body < 0)
		{
			return html;
		}
		int start = lower.indexOf('>', body);
		if (start < 0)
		{
			return html;
		}
		// A missing end tag takes everything after the body start tag.
		int end = lower.indexOf("</body", start);
		return html.substring(start + 1, end < 0 ? html.length() : end).trim();
	}

	/** insert an image element into an HTML document */
	public static void insertImage(Document doc, int pos, String src, String alt)
	{
		SimpleAttributeSet a = new SimpleAttributeSet();
		a.addAttribute(StyleConstants.NameAttribute, HTML.Tag.IMG);
		a.addAttribute(HTML.Attribute.SRC, src);
		a.addAttribute(HTML.Attribute.ALT, alt);
		try
		{
			// the image element stands on one character of the content
			doc.insertString(pos, " ", a);
		}
		catch (Exception e)
		{
			System.err.println("HtmlUtility: cannot insert image " + src + ": " + e);
		}
	}
}
