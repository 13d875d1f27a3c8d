package com.evdevel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class should contain the minimum functions for loading an XML Document from different types of inputs, writing
 * an XML Document to a different types of outputs, and useful methods for finding, reading, and modifying DOM Elements.
 * Because often this API is used for reading/writing small XML documents, the API is very limited.
 */
public class XmlUtils
{
	/**
	 * Static class, no instances allowed.
	 */
	private XmlUtils()
	{
	}

	/**
	 * Find the nth element from a specific tagname within an XML document. Can be used for reading 'parameter'
	 * elements.
	 * 
	 * @param document The document.
	 * @param tagName Tag name of the searched element.
	 * @param index Index of the searched element (indexed from 0).
	 * @return The wanted element.
	 */
	public static Element getNthElement(Document document, String tagName, int index)
	{
		// Searches the root's descendants in document order, not the root itself. An index past
		// the end yields null.
		return (Element) document.getDocumentElement().getElementsByTagName(tagName).item(index);
	}

	/**
	 * Return the number of elements from the given tag name.
	 * 
	 * @param document Document to parse.
	 * @param tagName The tag name of the elements.
	 * @return The element count.
	 */
	public static int countElements(Document document, String tagName)
	{
		// The root element is not counted, even when its own tag matches.
		return document.getDocumentElement().getElementsByTagName(tagName).getLength();
	}

	/**
	 * Find the first element with given name and return its text content.
	 * 
	 * @param parent The element to start searching from.
	 * @param tagName The wanted element name.
	 * @return The first trimmed child node value that is neither empty nor "\r", or null if there is no such element,
	 *         or the element has no such child node.
	 */
	public static String getElementText(Element parent, String tagName)
	{
		NodeList list = parent.getElementsByTagName(tagName);
		// Only the first match in document order is used, and it may be nested inside an earlier
		// sibling.
		Node element = list.item(0);
		if (element == null)
			return null;

		NodeList nodeList = element.getChildNodes();
		if (nodeList == null)
			return null;

		for (int i = 0; i < nodeList.getLength(); ++i)
		{
			// Every child must have a node value. A nested element gives null, and trim() throws.
			String value = nodeList.item(i).getNodeValue().trim();
			// skip empty nodes from the XML
			if (value.equals("") || value.equals("\r"))
				continue;
			// Whitespace-only text nodes trim to "" and are skipped, so indentation between
			// elements is ignored.
			return value;
		}
		return null;
	}

	/**
	 * Return a list of element with the given tag name
	 * 
	 * @param element
	 * @param tagName
	 * @return The elements found below the given element
	 */
	public static NodeList findElements(Element element, String tagName)
	{
		return element.getElementsByTagName(tagName);
	}

	/**
	 * Create a node and append it to the parent
	 * 
	 * @param document Document to be rooted to.
	 * @param parent The node to be appended to.
	 * @param tagName New node's name.
	 * @param value New node's value
	 */
	public static void appendTextElement(Document document, Element parent, String tagName, String value)
	{
		Element element = document.createElement(tagName);
		parent.appendChild(element);
		// The placeholder text is replaced at once by value.
		Text text = document.createTextNode("ignored");
		text.setNodeValue(value);
		element.appendChild(text);
	}

	/**
	 * Load a DOM Document from the given file path.
	 * 
	 * @param filePath
	 * @return The DOM Document
	 * @throws Exception, the default exception thrown by parseDocument()
	 */
	public static Document loadDocument(String filePath) throws Exception
	{
		// The stream is handed to the parser and is not closed here.
		InputStream in = new FileInputStream(new File(filePath));
		return parseDocument(in);
	};

	/**
	 * Load a DOM Document from the given File.
	 * 
	 * @param file
	 * @return The DOM Document
	 * @throws Exception, the default exception thrown by parseDocument()
	 */
	public static Document loadDocument(File file) throws Exception
	{
		InputStream in = new FileInputStream(file);
		return parseDocument(in);
	};

	/**
	 * Load a DOM Document from the given URL.
	 * 
	 * @param url
	 * @return The DOM Document
	 * @throws Exception, the default exception thrown by parseDocument()
	 */
	public static Document loadDocument(URL url) throws Exception
	{
		InputStream in = url.openStream();
		return parseDocument(in);
	};

	/**
	 * Find the first element from the specified parent node.
	 * 
	 * @param parent
	 * @param tagName
	 * @return The found element or null
	 */
	public static Element findFirstElement(Element parent, String tagName)
	{
		NodeList list = parent.getElementsByTagName(tagName);
		return (Element) list.item(0);
	}

	/**
	 * Skip the BOM UTF-8 character generally written to UTF-8 formatted files in order to be skipped from the input.
	 * 
	 * @param in the {@link InputStream} to be read.
	 * @throws IOException
	 */
	public static InputStream skipUtf8Bom(InputStream in) throws IOException
	{
		BufferedInputStream bin = new BufferedInputStream(in);

		final byte[] utf8bom = new byte[3];
		// The mark is set before reading, so reset can return to the first byte when no BOM is
		// found.
		bin.mark(0);
		bin.read(utf8bom, 0, utf8bom.length);

		// Unfortunately without readlimit we cannot know the length of UTF-8 BOM
		// so we cannot reliably protect for submitting reads beyond readlimit...
		// Therefore here we read three bytes max and NEVER more
		// (That's enough since actually UTF-8 BOM is three bytes)
		if (!((utf8bom[0] == (byte) 0xEF) && (utf8bom[1] == (byte) 0xBB) && (utf8bom[2] == (byte) 0xBF)))
		{
			// With fewer than three bytes, the unread slots stay 0, so short input never counts as
			// a BOM and is rewound.
			bin.reset();
		}

		// Callers must read from the returned stream, because the original has already been
		// advanced.
		return bin;
	}

	/**
	 * Parse a DOM Document from the given InputStream.
	 * 
	 * @param in
	 * @return The DOM Document
	 * @throws Exception, the default exception thrown by DocumentBuilder.parse()
	 */
	public static Document parseDocument(InputStream in) throws Exception
	{
		// BOM skipping is on by default.
		return parseDocument(in, true);
	}

	/**
	 * Parse a DOM Document from the given InputStream. If parameter skipUtf8BomHeader is true then try to ignore the
	 * UTF-8 BOM marker at the beginning of the incoming InputStream.
	 * 
	 * @param in
	 * @param skipUtf8BomHeader
	 * @return The DOM Document
	 * @throws Exception, the default exception thrown by DocumentBuilder.parse()
	 */
	public static Document parseDocument(InputStream in, boolean skipUtf8BomHeader) throws Exception
	{
		Document doc = null;

		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// setFeature throws ParserConfigurationException when the parser lacks a feature, so
		// parsing fails before any input is read.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The factory keeps its defaults otherwise: not namespace-aware and not validating.
		builder = factory.newDocumentBuilder();

		if (skipUtf8BomHeader)
		{
			in = XmlUtils.skipUtf8Bom(in);
		}

		doc = builder.parse(in);

		return doc;
	}

	/**
	 * Create a new, empty DOM Document.
	 * 
	 * @return The DOM Document
	 * @throws ParserConfigurationException
	 */
	public static Document newEmptyDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		// Uses default factory settings, without the entity features set in parseDocument.
		return builder.newDocument();
	}

	/**
	 * Write a DOM Document to the given file.
	 * 
	 * @param document
	 * @param filePath
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void saveToFile(Document document, String filePath) throws TransformerFactoryConfigurationError,
			TransformerException
	{
		File file = new File(filePath);
		// An existing file at filePath is overwritten.
		writeDocument(document, new StreamResult(file));
	}

	/**
	 * Write a DOM Document to the given OutputStream.
	 * 
	 * @param document
	 * @param out
	 * @param systemDoctype
	 * @param xslPath
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void writeDocument(Document document, OutputStream out, String systemDoctype, String xslPath)
			throws TransformerFactoryConfigurationError, TransformerException
	{
		writeDocument(document, new StreamResult(out), systemDoctype, xslPath);
	}

	/**
	 * Write a DOM Document to the given OutputStream.
	 * 
	 * @param document
	 * @param out
	 * @param systemDoctype
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void writeDocument(Document document, OutputStream out, String systemDoctype)
			throws TransformerFactoryConfigurationError, TransformerException
	{
		writeDocument(document, new StreamResult(out), systemDoctype, null);
	}

	/**
	 * Write a DOM Document to the given Result.
	 * 
	 * @param document
	 * @param result
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void writeDocument(Document document, Result result) throws TransformerFactoryConfigurationError,
			TransformerException
	{
		writeDocument(document, result, null, null);
	}

	/**
	 * Write a DOM Document to the given Result
	 * 
	 * @param document
	 * @param result
	 * @param systemDoctype - the document type for the 'doctype-system' output property
	 * @param xslPath - the path to the xsl file to be used for XSL transformation
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void writeDocument(Document document, Result result, String systemDoctype, String xslPath)
			throws TransformerFactoryConfigurationError, TransformerException
	{
		DOMSource source = new DOMSource(document);
		Transformer transformer;

		// Without an XSL path the transformer copies the tree unchanged. With one, StreamSource
		// reads xslPath as a file path or URI.
		if (xslPath == null)
			transformer = TransformerFactory.newInstance().newTransformer();
		else
			transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslPath));

		// "indent" is the same key as OutputKeys.INDENT.
		transformer.setOutputProperty("indent", "yes");

		// The DOCTYPE is written only when one is given.
		if (systemDoctype != null)
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemDoctype);

		transformer.transform(source, result);
	}

	/**
	 * Convert the document to a string, for logging and diagnosis purposes.
	 * 
	 * @param document
	 * @return The document as XML text
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static String toXmlString(Document document) throws TransformerFactoryConfigurationError,
			TransformerException
	{
		StreamResult result = new StreamResult(new StringWriter());
		writeDocument(document, result);
		// The StreamResult wraps a StringWriter, whose toString returns everything written.
		return result.getWriter().toString();
	}
}
