/*
 * Parses XML text into a DOM document.
 */
package com.talviria.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlUtil {

	/**
	 * 把 XML 文本解析为 Document
	 */
	public static Document xmlToDoc(String xml) throws Exception {
		// Uses a new factory with default settings on each call; malformed text throws.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
