/*
 * Turns one service reply into SearchResults. An Error root throws with its Message text;
 * otherwise the three ResultSet counts are read and each direct Result child becomes a
 * SearchResult. A Result with neither a Title nor a Url child is taken as a plain suggestion, and
 * its whole text becomes the title. Any other Result is read field by field, and it gets a
 * CacheInfo only when a Cache child exists.
 */
package com.evdevel.util.search;

import com.evdevel.util.XmlUtils;
import com.evdevel.util.search.model.CacheInfo;
import com.evdevel.util.search.model.SearchResult;
import com.evdevel.util.search.model.SearchResults;

import java.io.InputStream;
import java.math.BigInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML replies of the search web services: a ResultSet element (with the
 * totalResultsAvailable, totalResultsReturned and firstResultPosition attributes) holding Result
 * elements, either with Title, Summary, Url, ClickUrl, ModificationDate, MimeType and Cache
 * children (web search) or with the text alone (related suggestions). An Error reply throws.
 */
public class ResponseParser {

	public static SearchResults parse(InputStream in) throws Exception {
		Document document = XmlUtils.parseDocument(in);
		Element root = document.getDocumentElement();
		if ("Error".equals(root.getNodeName())) {
			String message = XmlUtils.getElementText(root, "Message");
			throw new Exception(message == null ? "search service error" : message);
		}
		SearchResults results = new SearchResults();
		results.setTotalResultsAvailable(number(root, "totalResultsAvailable"));
		results.setTotalResultsReturned(number(root, "totalResultsReturned"));
		results.setFirstResultPosition(number(root, "firstResultPosition"));

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only direct element children named Result count; whitespace text nodes and other
			// elements between them are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE || !"Result".equals(node.getNodeName())) {
				continue;
			}
			Element element = (Element) node;
			SearchResult result = new SearchResult();
			// For example, <Result>seo tools</Result> gives the title "seo tools", with every
			// other field left unset.
			if (XmlUtils.findFirstElement(element, "Title") == null && XmlUtils.findFirstElement(element, "Url") == null) {
				result.setTitle(element.getTextContent().trim());
			} else {
				result.setTitle(XmlUtils.getElementText(element, "Title"));
				result.setSummary(XmlUtils.getElementText(element, "Summary"));
				result.setUrl(XmlUtils.getElementText(element, "Url"));
				result.setClickUrl(XmlUtils.getElementText(element, "ClickUrl"));
				result.setModificationDate(XmlUtils.getElementText(element, "ModificationDate"));
				result.setMimeType(XmlUtils.getElementText(element, "MimeType"));
				Element cache = XmlUtils.findFirstElement(element, "Cache");
				if (cache != null) {
					CacheInfo info = new CacheInfo();
					info.setUrl(XmlUtils.getElementText(cache, "Url"));
					info.setSize(XmlUtils.getElementText(cache, "Size"));
					result.setCache(info);
				}
			}
			results.addResult(result);
		}
		return results;
	}

	/**
	 * A missing attribute gives an empty string from getAttribute, which BigInteger rejects, so a
	 * missing attribute and any non-number both read as zero. BigInteger holds very large totals
	 * without overflow.
	 */
	private static BigInteger number(Element element, String attribute) {
		String value = element.getAttribute(attribute);
		try {
			return new BigInteger(value.trim());
		} catch (Exception e) {
			return BigInteger.ZERO;
		}
	}
}
