package com.evdevel.util;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.evdevel.AbstractApplication;

/**
 * Reads a two-level map from an XML file: each &lt;entry key="..."&gt; under the root holds
 * &lt;value key="..."&gt;text&lt;/value&gt; elements. The link manager's comparison data
 * (comparedata.xml) is such a file: for each site, the links count of each search engine.
 * Example: &lt;map&gt;&lt;entry key="example.com"&gt;&lt;value key="Google"&gt;120&lt;/value&gt;&lt;/entry&gt;&lt;/map&gt;.
 */
public class XmlMapReader {

	/**
	 * @return entry key -> HashMap (value key -> text), or null when the file can't be read
	 */
	public static HashMap read(String path) {
		File file = new File(path);
		// A missing path or a folder gives null without logging; a parse failure below is logged
		// and also gives null.
		if (!file.isFile()) {
			return null;
		}
		try {
			Document document = XmlUtils.loadDocument(file);
			HashMap map = new HashMap();
			// getElementsByTagName searches all descendants, so nested entry elements are read as
			// well.
			NodeList entries = document.getDocumentElement().getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				HashMap values = new HashMap();
				NodeList valueNodes = entry.getElementsByTagName("value");
				for (int j = 0; j < valueNodes.getLength(); j++) {
					Element value = (Element) valueNodes.item(j);
					// The text is trimmed; a repeated key keeps the last value.
					values.put(value.getAttribute("key"), value.getTextContent().trim());
				}
				map.put(entry.getAttribute("key"), values);
			}
			return map;
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read " + path + ": " + e.getMessage());
			return null;
		}
	}
}
