/*
 * Loads and saves a flat address book as XML. The root is an ADDRESSBOOK element holding PERSON
 * elements, and each PERSON has LASTNAME, FIRSTNAME, EMAIL and COMPANY text children. Reading
 * parses the file with external entities and DTD loading turned off, then copies each PERSON into
 * a Contact through XmlHelper. Writing builds a fresh DOM from a list of Contacts and serialises
 * it with an identity Transformer. The path from the last read is kept in static state and reused
 * by the write, so a read must come first; a write before any read passes a null path to
 * saveDocument.
 */
package com.evdevel.util.addressbook;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AddressBookXml {
  /**
   * Set on every readAddressBook call, even one that fails, and used as the save target by
   * writeAddressBook. Because it is static, all callers share it.
   */
  private static String filePath;
  private static final String ADDRESS_BOOK_TAG = "ADDRESSBOOK";
  private static final String PERSON_TAG = "PERSON";
  private static final String LASTNAME_TAG = "LASTNAME";
  private static final String FIRSTNAME_TAG = "FIRSTNAME";
  private static final String EMAIL_TAG = "EMAIL";
  private static final String COMPANY_TAG = "COMPANY";

  public static ContactList readAddressBook(String path) {
    filePath = path;
    ContactList contactList = new ContactList();
    try {
      Document document = parseDocument(path);
      // Counts PERSON elements at any depth below the root, and the loop fetches each by the same
      // index, so contact order follows document order. A missing child tag gives a null field,
      // except company, which Contact turns into empty text.
      int countElements = XmlHelper.countElements(document, PERSON_TAG);
      for (int i = 0; i < countElements; i++) {
        Contact contact = new Contact();
        Element element = XmlHelper.getElementAt(document, PERSON_TAG, i);
        contact.setLastName(XmlHelper.getElementText(element, LASTNAME_TAG));
        contact.setFirstName(XmlHelper.getElementText(element, FIRSTNAME_TAG));
        contact.setEmail(XmlHelper.getElementText(element, EMAIL_TAG));
        contact.setCompany(XmlHelper.getElementText(element, COMPANY_TAG));
        contactList.addContact(contact);
      }
    } catch (Exception e) {
      //a missing file is an empty address book; an existing file that cannot be read is reported
      if (path != null && new File(path).exists()) {
        throw new RuntimeException(e);
      }
    }
    return contactList;
  }

  /**
   * Expects a list of Contact objects, such as ContactList.getContacts(), and any other element
   * type fails the cast. An empty list writes a root element with no PERSON children.
   */
  public static void writeAddressBook(List contacts) throws Exception {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware(false);
    documentBuilderFactory.setValidating(false);
    DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element root = doc.createElement(ADDRESS_BOOK_TAG);
    doc.appendChild(root);
    for (int i = 0; i < contacts.size(); i++) {
      Contact contact = (Contact) contacts.get(i);
      Element person = doc.createElement(PERSON_TAG);
      root.appendChild(person);
      appendTextElement(doc, person, LASTNAME_TAG, contact.getLastName());
      appendTextElement(doc, person, FIRSTNAME_TAG, contact.getFirstName());
      appendTextElement(doc, person, EMAIL_TAG, contact.getEmail());
      appendTextElement(doc, person, COMPANY_TAG, contact.getCompany());
    }
    saveDocument(doc, filePath);
  }

  private static void appendTextElement(Document doc, Element parentEl, String tagName, String elementValue) {
    Element element = doc.createElement(tagName);
    parentEl.appendChild(element);
    // The text node is created with placeholder text and then given the real value; a null value
    // is written as empty text.
    String dummyValue = "ignored";
    Text textNode = doc.createTextNode(dummyValue);
    textNode.setNodeValue(elementValue == null ? "" : elementValue);
    element.appendChild(textNode);
  }

  public static void saveDocument(Document doc, String path) throws Exception {
    DOMSource source = new DOMSource(doc);
    File file = new File(path);
    StreamResult result = new StreamResult(file);
    TransformerFactory tfactory = TransformerFactory.newInstance();
    Transformer transformer = tfactory.newTransformer();
    transformer.transform(source, result);
  }
  private static Document parseDocument(String pathToUserDir) throws Exception {
    // If the parser does not support one of the features below, setFeature throws. readAddressBook
    // then turns that into a RuntimeException when the file exists, or into an empty list when it
    // does not.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(new File(pathToUserDir));
  }
}
