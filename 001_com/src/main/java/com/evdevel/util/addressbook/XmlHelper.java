/*
 * Small DOM lookups used when reading the address book: counting and fetching named elements below
 * the document root, and pulling the first non-blank text from a named child.
 */
package com.evdevel.util.addressbook;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlHelper {

  public static Element getElementAt(Document doc, String name, int i) {
    return (Element) doc.getDocumentElement().getElementsByTagName(name).item(i);
  }

  public static int countElements(Document doc, String name) {
    return doc.getDocumentElement().getElementsByTagName(name).getLength();
  }

  public static String getElementText(Element node, String elementName) {
    try {
      // Returns null in three cases: no element of that name exists (item(0) is null, so the call
      // fails), every child is blank, or a child with no node value, such as a nested element,
      // comes before any text.
      NodeList children = node.getElementsByTagName(elementName).item(0).
          getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        String text = children.item(i).getNodeValue().trim();
        if (!text.equals("") && !text.equals("\r"))
          return text;
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

}
