package com.sun.im.service;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * writing and reading the small XML documents of this package
 */
class Xml
{
	private Xml()
	{
	}

	/** escape text for an attribute value or element content */
	static String escape(String s)
	{
		return com.meltatra.im.util.HtmlUtility.escape(s);
	}

	/** parse a document and return its root element */
	static Element parse(String document) throws CollaborationException
	{
		if (document == null)
		{
			throw new CollaborationException("No document");
		}
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded, and a document with a DOCTYPE fails to parse.
			f.setExpandEntityReferences(false);
			// A parser that does not know this feature throws here, and every parse then fails
			// through the catch below.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			// report through the exception only, not on stderr
			b.setErrorHandler(new DefaultHandler()
			{
				// Only fatal errors stop the parse; DefaultHandler ignores warnings and
				// recoverable errors.
				public void fatalError(SAXParseException e) throws SAXException
				{
					throw e;
				}
			});
			return b.parse(new InputSource(new StringReader(document))).getDocumentElement();
		}
		catch (Exception e)
		{
			// Every failure becomes a CollaborationException that carries only the message.
			throw new CollaborationException("Invalid document: " + e.getMessage());
		}
	}

	/** the text inside an element */
	static String text(Element e)
	{
		StringBuffer sb = new StringBuffer();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only direct text and CDATA children count, so for <a>x<b>y</b>z</a> the text is
			// "xz"; an element without any gives "".
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}
}
