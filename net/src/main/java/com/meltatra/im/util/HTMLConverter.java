/*
 * Converts HTML to plain text by running Swing's HTML parser with a callback that appends text to
 * a shared buffer. Head, script and style content is suppressed through a nesting counter. Each
 * flow-breaking tag adds at most one newline. If parsing throws, a regex that strips everything
 * between angle brackets is used instead.
 */
package com.meltatra.im.util;

import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Turns HTML into plain text.
 */
public class HTMLConverter
{
	public HTMLConverter()
	{
	}

	/** the text of an HTML fragment or document: no tags, entities decoded, one line per block */
	public String convertToText(String html)
	{
		if (html == null)
		{
			return "";
		}
		final StringBuffer sb = new StringBuffer();
		HTMLEditorKit.ParserCallback cb = new HTMLEditorKit.ParserCallback()
		{
			// Nesting depth of head, script and style elements; text is kept only at zero.
			private int _skip;

			public void handleText(char[] data, int pos)
			{
				if (_skip == 0)
				{
					sb.append(data);
				}
			}

			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t == HTML.Tag.HEAD || t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE)
				{
					_skip++;
				}
				else if (t.breaksFlow())
				{
					newLine();
				}
			}

			public void handleEndTag(HTML.Tag t, int pos)
			{
				if (t == HTML.Tag.HEAD || t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE)
				{
					// Clamped at zero, so a stray end tag cannot drive the count negative and hide
					// all later text.
					_skip = Math.max(0, _skip - 1);
				}
				else if (t.breaksFlow())
				{
					newLine();
				}
			}

			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t.breaksFlow())
				{
					newLine();
				}
			}

			private void newLine()
			{
				// Avoids a leading newline and repeated breaks, e.g. "</p><p>" yields one newline.
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
				{
					sb.append('\n');
				}
			}
		};
		try
		{
			// The true flag makes the parser ignore any charset declaration inside the HTML.
			new ParserDelegator().parse(new StringReader(html), cb, true);
		}
		catch (Exception e)
		{
			// not parsable: drop the tags only
			return html.replaceAll("<[^>]*>", "").trim();
		}
		return sb.toString().trim();
	}
}
