package com.raldefen.android.fotolrcs.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small DOM helpers for the template files. A path is "/"-separated element names followed child
 * by child; a first name equal to the starting node's own element (or a document's root) is that
 * node itself.
 */
public class SHXmlUtility
{
	/**
	 * Returns null when the stream is not well-formed XML.
	 */
	public static Document parstXml(InputStream is)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static Element getXmlNode(Node node, String path)
	{
		Node cur = node instanceof Document ? ((Document) node).getDocumentElement() : node;
		String[] names = path.split("/");
		int i = 0;
		// If the first name matches the start node, that node is step one. For a document the name
		// must match the root, or the result is null.
		if (cur != null && names[0].equals(cur.getNodeName()))
			i = 1;
		else if (node instanceof Document)
			return null;
		// Each step takes the first element child with the next name. A missing child ends the
		// walk with null.
		for (; i < names.length && cur != null; i++)
		{
			Node child = cur.getFirstChild();
			while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE && names[i].equals(child.getNodeName())))
				child = child.getNextSibling();
			cur = child;
		}
		return (Element) cur;
	}

	/**
	 * The trimmed text of the element at path, or null when there is none.
	 */
	public static String getXmlValue(Node node, String path)
	{
		Element e = getXmlNode(node, path);
		// getTextContent includes the text of all descendants.
		return e == null ? null : e.getTextContent().trim();
	}
}
