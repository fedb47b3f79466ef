/*
 * Server-side access to a contacts service that speaks XML over FWConnect. Each fetch method
 * builds a request string, posts it with the caller's session token and walks every element of the
 * reply in document order. After parsing, the isError, isExpiredSession and error elements become
 * an XmlException. The contact list and the company list are also kept in static fields, so the
 * no-argument getters return whatever the last successful fetch stored. The contact list carries a
 * version that is sent back on the next fetch, and the reply decides whether the cached list is
 * replaced. commitContact goes the other way, building a DOM document from a Contact and reading
 * back the saved contact's id.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.StandardField;
import com.elrelix.webclient.shared.contact.Company;
import com.elrelix.webclient.shared.contact.CompanyList;
import com.elrelix.webclient.shared.contact.Contact;
import com.elrelix.webclient.shared.contact.ContactList;
import com.elrelix.webclient.shared.contact.ContactListRO;
import com.elrelix.webclient.shared.exceptions.XmlException;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static state and methods; the private constructor prevents instances.
 */
public final class Contacts {
	private Contacts() {
		
	}
	
	/**
	 * Version of the cached contact list as last reported by the server; -1 means no version has
	 * been stored yet. It is sent in every GetContacts request and is assigned only inside the
	 * synchronized getContactsList, which never stores -1.
	 */
	private static int cacheVersion = -1;
	
	public static int getCacheVersion() {
		return cacheVersion;
	}

	/**
	 * Last contact list stored by getContactsList; null until a call first replaces it.
	 */
	private static ContactListRO contactListRO;
		
	/**
	 * Returns current in-memory list of contacts
	 * @return list of contacts
	 */
	public static ContactListRO getContactsList() {
		return contactListRO;
	}

	/**
	 * Last company list stored by getCompaniesList; starts empty, and this class only ever
	 * replaces it as a whole rather than changing it in place.
	 */
	private static List<CompanyList> companyList = new ArrayList<CompanyList>();
	
	/**
	 * Returns current in-memory list of companies
	 * @return list of companies
	 */
	public static List<CompanyList> getCompaniesList() {
		return companyList;
	}

	/**
	 * Escapes a value for use as XML text content; null stays "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		// Replaces & first so the ampersands produced by &lt; and &gt; are not escaped a second
		// time; for example a<b&c becomes a&lt;b&amp;c. Quotes are left unchanged, which is enough
		// for element text but not for attribute values.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static ContactListRO getContactsList(String sessionId, String sessionToken) throws IOException, SAXException, ParserConfigurationException, XmlException {
		// Delegates with a null type array rather than an empty one; both take the same no-flags
		// path in the overload below.
		return getContactsList(sessionId, sessionToken, null);
	}

	/**
	 * Fetches contacts, titles, categories and custom fields in one GetContacts call and decides
	 * from the reply whether the cached contactListRO is replaced. It is synchronized on the class
	 * so concurrent refreshes cannot interleave their reads and writes of cacheVersion and
	 * contactListRO. The return value is the cached object itself, which may be the previous list
	 * rather than the one just parsed.
	 */
	public static synchronized ContactListRO getContactsList(String sessionId, String sessionToken, Contact.ContactType... contactTypes) throws IOException, SAXException, ParserConfigurationException, XmlException {
		boolean bError = false;
		boolean bExpiredSession = false;
		String strError = null;
		boolean bUpToDate = false;
		// Starts at the cached version so a reply without a version element leaves the version
		// unchanged, and only cacheIsUpToDate then decides.
		int version = cacheVersion;
		
		// Create a new connection instance:
		FWConnect connect = new FWConnect(sessionToken);
		
		// Prepare XML request boject and fill it with required data
		String strReqType = "";
		
		// The include flags are sent only when at least one type is given. A null or empty
		// contactTypes sends none of them, and the server then applies its own default.
		if (contactTypes != null && contactTypes.length > 0) {
			boolean bResource = false;
			boolean bClient = false;
			boolean bPrivate = false;
			boolean bGlobal = false;
			
			// Each listed type switches on one flag; any type not covered by the four cases is
			// ignored.
			for (Contact.ContactType t : contactTypes) {
				switch (t) {
				case RESOURCE:
					bResource = true;
					break;
				case CLIENT:
					bClient = true;
					break;
				case PRIVATE:
					bPrivate = true;
					break;
				case GLOBAL:
					bGlobal = true;
					break;

				default:
					break;
				}
			}
			
			// Every flag is sent as 1 or 0 once any type is given, so types left out are
			// explicitly 0. Example: contactTypes {CLIENT, CLIENT} sends includeClient 1 and the other
			// three flags 0. Duplicates have no extra effect.
			strReqType += "<includeResource>" + ((bResource == true) ? 1 : 0) + "</includeResource>";
			strReqType += "<includeClient>" + ((bClient == true) ? 1 : 0) + "</includeClient>";
			strReqType += "<includePrivate>" + ((bPrivate == true) ? 1 : 0) + "</includePrivate>";
			strReqType += "<includeGlobal>" + ((bGlobal == true) ? 1 : 0) + "</includeGlobal>";
		}
		
		// The cached version is sent so the server can compare it with its own. Only sessionId
		// needs escaping, because the flag string is built here from fixed tags and the digits 0
		// and 1.
		String strRequest = XMLHelper.createRequest("GetContacts", "<sessionID>" + escapeXml(sessionId) + "</sessionID><version>" + cacheVersion + "</version>" + strReqType);
		
				
		// Post request to the server
		String result = connect.post(strRequest);
		
		// Parse response
		Reader reader = new CharArrayReader(result.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		ContactListRO newContactListRO = new ContactListRO();
		List<ContactList> newContactList = new ArrayList<ContactList>();
		List<String> newContactTitles = new ArrayList<String>();
		List<String> newContactCategories = new ArrayList<String>();
		List<CustomField> newContactCustomFields = new ArrayList<CustomField>();

		// getElementsByTagName("*") returns every descendant element in document order, so
		// children such as i, n and c under each C are visited too. They match no branch here and
		// are read through their parent instead. A flag element that appears more than once keeps
		// the value of the last one.
		NodeList list = doc.getElementsByTagName("*");
		int size = list.getLength();
		for (int j = 0; j < size; j++) {
			Node node = list.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Make sure the current node is an element, not newLine
				// character or xml declaration

				// Process some usual errors
				if (node.getNodeName().equals("isError")) {
					// Reads the text of the element's first child node; the error, version and
					// cacheIsUpToDate branches below read their values the same way.
					String strIsError = node.getFirstChild().getNodeValue();
					bError = FWTypesHelper.getBoolean(strIsError);
				} else if (node.getNodeName().equals("isExpiredSession")) {
					String strIsExpiredSession = node.getFirstChild().getNodeValue();
					bExpiredSession = FWTypesHelper.getBoolean(strIsExpiredSession);
				} else if (node.getNodeName().equals("error")) {
					strError = node.getFirstChild().getNodeValue();
				}
				
				else if (node.getNodeName().equals("version")) {
					String strVersion = node.getFirstChild().getNodeValue();
					// Integer.valueOf throws NumberFormatException for text that is not a whole
					// number, and that unchecked exception passes straight out of the method.
					version = Integer.valueOf(strVersion);
				}

				else if (node.getNodeName().equals("cacheIsUpToDate")) {
					String strUpToDate = node.getFirstChild().getNodeValue();
					bUpToDate = FWTypesHelper.getBoolean(strUpToDate);
					
				}

				else if (node.getNodeName().equals("C")) {
					// Each C element becomes one ContactList entry. The u value is read with "0"
					// as the extra argument and turned into a Boolean, and p is read with an empty
					// string as the extra argument.
					Element el = (Element) node;
					
					String id = XMLHelper.getNodeValue(el, "i");
					String name = XMLHelper.getNodeValue(el, "n");
					String company = XMLHelper.getNodeValue(el, "c");
					String strIsUser = XMLHelper.getNodeValue(el, "u", "0");
					Boolean isUser = FWTypesHelper.getBoolean(strIsUser);
					String ownerId = XMLHelper.getNodeValue(el, "p", "");

					// Add new ContactList object to the List
					final ContactList contact = new ContactList();

					contact.setId(id);
					contact.setFullName(name);
					contact.setCompanyName(company);
					contact.setIsUser(isUser);
					contact.setOwnerId(ownerId);
					
					newContactList.add(contact);
					
				}
				
				else if (node.getNodeName().equals("Title")) {
					Element el = (Element) node;
					
					String strTitle = XMLHelper.getFirstChildValue(el);
					
					// Titles are kept in reply order with duplicates; categories below are
					// gathered the same way.
					newContactTitles.add(strTitle);
				
				}

				else if (node.getNodeName().equals("Category")) {
					Element el = (Element) node;
					
					String strCategory = XMLHelper.getFirstChildValue(el);
					
					newContactCategories.add(strCategory);
				
				}

				else if (node.getNodeName().equals("CustomField")) {
					// Custom fields are collected wherever a CustomField element appears in the
					// reply, since the scan covers every depth.
					Element el = (Element) node;
					
					CustomField cf = XMLHelper.parseCustomFieldNode(el);
					
					newContactCustomFields.add(cf);
				
				}

			}
		}
		
		// The reader is closed before the error check, so a service error still releases it.
		reader.close();

		// Throw exception (service error)
		if (bError == true) {
			// The exception records whether the session expired, so callers can tell a lost
			// session from other service errors. Here it is thrown whenever isError is true, even
			// if no error element supplied a message.
			if (bExpiredSession) {
				throw new XmlException(strError, true);
			}
			else {
				throw new XmlException(strError, false);
			}
		}
		
		// The error check above runs before the cache update, so a failed reply never replaces the
		// cached list or version.
		newContactListRO.setContacts(newContactList);
		newContactListRO.setTitles(newContactTitles);
		newContactListRO.setCategories(newContactCategories);
		newContactListRO.setCustomFields(newContactCustomFields);

		// Update local list if it isn't up to date:
		if (cacheVersion != version || !bUpToDate) {
			// Example: with a cached version of 5, a reply of version 7 stores 7 and the new list.
			// A reply of version 5 with cacheIsUpToDate true changes neither, and the freshly
			// parsed list is dropped. A reply of -1 is never stored as the version, although the
			// list is still replaced.
			if (version != -1) {
				cacheVersion = version;
			}
			contactListRO = newContactListRO;
		}

		// Before any list has been stored this field is null, so a first call whose reply is up to
		// date at version -1 returns null.
		return contactListRO;
	}

	/**
	 * Fetches one contact, sending findFromCustomFieldValue alongside the id, and fills a fresh
	 * Contact from the reply. A null contactID or findFromCustomFieldValue goes out as the text
	 * "null" through escapeXml. Nothing is cached.
	 */
	public static Contact getContact(String sessionId, String sessionToken, String contactID, String findFromCustomFieldValue) throws IOException, SAXException, ParserConfigurationException, XmlException {
		boolean bError = false;
		boolean bExpiredSession = false;
		String strError = null;
		
		// Create a new connection instance:
		FWConnect connect = new FWConnect(sessionToken);
		
		// Prepare XML request boject and fill it with required data
		String strRequest = XMLHelper.createRequest("GetContact", "<sessionID>" + escapeXml(sessionId) + "</sessionID><contactID>" + escapeXml(contactID) + "</contactID><findFromCustomFieldValue>" + escapeXml(findFromCustomFieldValue) + "</findFromCustomFieldValue>");
		
		// Post request to the server
		String result = connect.post(strRequest);
		
		// Parse response
		Reader reader = new CharArrayReader(result.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		// Returned untouched when the reply has no Contact element; if several appear, each one
		// overwrites this same object, so the last one wins.
		Contact contact = new Contact();
		
		NodeList list = doc.getElementsByTagName("*");
		int size = list.getLength();
		for (int j = 0; j < size; j++) {
			Node node = list.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Make sure the current node is an element, not newLine
				// character or xml declaration

				// Process some usual errors
				if (node.getNodeName().equals("isError")) {
					String strIsError = node.getFirstChild().getNodeValue();
					bError = FWTypesHelper.getBoolean(strIsError);
				} else if (node.getNodeName().equals("isExpiredSession")) {
					String strIsExpiredSession = node.getFirstChild().getNodeValue();
					bExpiredSession = FWTypesHelper.getBoolean(strIsExpiredSession);
				} else if (node.getNodeName().equals("error")) {
					strError = node.getFirstChild().getNodeValue();
				}
				
				else if(node.getNodeName().equals("Contact")) {
					Element el = (Element) node;
					
					String id = XMLHelper.getNodeValue(el, "contactID");
					String firstName = XMLHelper.getNodeValue(el, "firstName");
					String lastName = XMLHelper.getNodeValue(el, "lastName");
					String title = XMLHelper.getNodeValue(el, "title");
					String companyName = XMLHelper.getNodeValue(el, "companyName");
					String companyID = XMLHelper.getNodeValue(el, "companyID");
					String category = XMLHelper.getNodeValue(el, "category");
					String email = XMLHelper.getNodeValue(el, "email");
					String www = XMLHelper.getNodeValue(el, "www");
					String other = XMLHelper.getNodeValue(el, "other");
					String type = XMLHelper.getNodeValue(el, "type");
					String phoneHome = XMLHelper.getNodeValue(el, "phoneHome");
					String phoneWork = XMLHelper.getNodeValue(el, "phoneWork");
					String phoneMobile = XMLHelper.getNodeValue(el, "phoneMobile");
					String phoneDirect = XMLHelper.getNodeValue(el, "phoneDirect");
					String fax = XMLHelper.getNodeValue(el, "fax");
					String note = XMLHelper.getNodeValue(el, "note");					
					String address = XMLHelper.getNodeValue(el, "address");

					String strReadOnly = XMLHelper.getNodeValue(el, "isReadonly");
					// The type text is mapped to the enum by Contact.convertType, and the custom
					// fields are read from this Contact element by
					// XMLHelper.parseCustomFieldNodes.
					Boolean isReadOnly = FWTypesHelper.getBoolean(strReadOnly);
					
					List<CustomField> customFields = XMLHelper.parseCustomFieldNodes(el); 

					contact.setId(id);
					contact.setFirstName(firstName);
					contact.setLastName(lastName);
					contact.setTitle(title);
					contact.setCompanyName(companyName);
					contact.setCompanyID(companyID);
					contact.setCategory(category);
					contact.setEmail(email);
					contact.setWww(www);
					contact.setOther(other);
					contact.setType(Contact.convertType(type));
					contact.setPhoneHome(phoneHome);
					contact.setPhoneWork(phoneWork);
					contact.setPhoneMobile(phoneMobile);
					contact.setPhoneDirect(phoneDirect);
					contact.setFax(fax);
					contact.setNote(note);
					contact.setAddress(address);
					contact.setIsReadOnly(isReadOnly);
					contact.setCustomFields(customFields);
				
				}
			}
		}
		
		reader.close();

		// Throw exception (service error)
		if (bError == true && strError != null) {
			// Unlike getContactsList, the exception needs both isError and an error message;
			// isError without a message returns the contact as parsed.
			if (bExpiredSession) {
				throw new XmlException(strError, true);
			}
			else {
				throw new XmlException(strError, false);
			}
		}
		
		return contact;

	}

	/**
	 * Fetches one company with its contacts, standard fields and custom fields. As in getContact,
	 * null arguments go out as "null". A reply with no Company element returns an empty Company,
	 * and if several appear the last one's values remain.
	 */
	public static Company getCompany(String sessionId, String sessionToken, String companyID, String findFromCustomFieldValue) throws XmlException, SAXException, IOException, ParserConfigurationException {
		boolean bError = false;
		boolean bExpiredSession = false;
		String strError = null;
		
		// Create a new connection instance:
		FWConnect connect = new FWConnect(sessionToken);
		
		// Prepare XML request boject and fill it with required data
		String strRequest = XMLHelper.createRequest("GetCompany", "<sessionID>" + escapeXml(sessionId) + "</sessionID><companyID>" + escapeXml(companyID) + "</companyID><findFromCustomFieldValue>" + escapeXml(findFromCustomFieldValue) + "</findFromCustomFieldValue>");
		
		// Post request to the server
		String result = connect.post(strRequest);
		
		// Parse response
		Reader reader = new CharArrayReader(result.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		Company company = new Company();

		NodeList list = doc.getElementsByTagName("*");
		int size = list.getLength();
		for (int j = 0; j < size; j++) {
			Node node = list.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Make sure the current node is an element, not newLine
				// character or xml declaration

				// Process some usual errors
				if (node.getNodeName().equals("isError")) {
					String strIsError = node.getFirstChild().getNodeValue();
					bError = FWTypesHelper.getBoolean(strIsError);
				} else if (node.getNodeName().equals("isExpiredSession")) {
					String strIsExpiredSession = node.getFirstChild().getNodeValue();
					bExpiredSession = FWTypesHelper.getBoolean(strIsExpiredSession);
				} else if (node.getNodeName().equals("error")) {
					strError = node.getFirstChild().getNodeValue();
				}
				
				else if(node.getNodeName().equals("Company")) {
					Element el = (Element) node;
					
					String name = XMLHelper.getNodeValue(el, "name");
					String id = XMLHelper.getNodeValue(el, "id");
					
					List<ContactList> contactList = new ArrayList<ContactList>();
					
					// getElementsByTagName searches every descendant of the Company element, so
					// Contact elements at any depth are included. The outer loop also visits these
					// nested Contact elements but acts only on Company, so they are not handled
					// twice.
					NodeList contactNodes = el.getElementsByTagName("Contact");
					
					int clLength = contactNodes.getLength();
					
					for(int i = 0; i < clLength; i++) {
						
						// Only contactID and fullName are taken, giving the short ContactList form
						// rather than a full Contact.
						String contactID = XMLHelper.getNodeValue((Element) contactNodes.item(i), "contactID");
						String fullName = XMLHelper.getNodeValue((Element) contactNodes.item(i), "fullName");
						
						ContactList contact = new ContactList();
						contact.setId(contactID);
						contact.setFullName(fullName);
						
						contactList.add(contact);
					}
					
					List<StandardField> standardFields = new ArrayList<StandardField>();
					
					// As with contacts, StandardField and CustomField elements are gathered from
					// any depth under the Company, in document order.
					NodeList sfNodes = el.getElementsByTagName("StandardField");
					
					for(int t = 0; t < sfNodes.getLength(); t++) {
						Element sfElem = (Element) sfNodes.item(t);
						StandardField standardField = XMLHelper.parseStandardFieldNode(sfElem);
						standardFields.add(standardField);
					}
					
					List<CustomField> customFields = new ArrayList<CustomField>();
					
					NodeList cfNodes = el.getElementsByTagName("CustomField");
					
					for(int t = 0; t < cfNodes.getLength(); t++) {
						Element cfElem = (Element) cfNodes.item(t);
						CustomField customField = XMLHelper.parseCustomFieldNode(cfElem);
						customFields.add(customField);
					}
					
					company.setID(id);
					company.setName(name);
					company.setContacts(contactList);
					company.setStandardFields(standardFields);
					company.setCustomFields(customFields);
				}
			}
		}
		
		reader.close();
		
		// The same rule as getContact applies: isError without an error message returns the
		// company as parsed.
		if (bError == true && strError != null) {
			if (bExpiredSession) {
				throw new XmlException(strError, true);
			}
			else {
				throw new XmlException(strError, false);
			}
		}

		return company;
		
	}

	/**
	 * Fetches the company list, always asking for the compressed form, and on success replaces the
	 * cached companyList with it.
	 */
	public static List<CompanyList> getCompaniesList(String sessionId, String sessionToken) throws XmlException, SAXException, IOException, ParserConfigurationException {
		boolean bError = false;
		boolean bExpiredSession = false;
		String strError = null;
		
		// Create a new connection instance:
		FWConnect connect = new FWConnect(sessionToken);
		
		// Constant true; FWTypesHelper.toBoolean turns it into the text written into the
		// compressed element.
		boolean bCompressed = true;
		// Prepare XML request boject and fill it with required data
		String strRequest = XMLHelper.createRequest("GetCompanies", "<sessionID>" + escapeXml(sessionId) + "</sessionID><compressed>" + FWTypesHelper.toBoolean(bCompressed) + "</compressed>");
		
		// Post request to the server
		String result = connect.post(strRequest);
		
		// Parse response
		Reader reader = new CharArrayReader(result.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		ArrayList<CompanyList> newcompanyList = new ArrayList<CompanyList>();

		NodeList list = doc.getElementsByTagName("*");
		int size = list.getLength();
		for (int j = 0; j < size; j++) {
			Node node = list.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Make sure the current node is an element, not newLine
				// character or xml declaration

				// Process some usual errors
				if (node.getNodeName().equals("isError")) {
					String strIsError = node.getFirstChild().getNodeValue();
					bError = FWTypesHelper.getBoolean(strIsError);
				} else if (node.getNodeName().equals("isExpiredSession")) {
					String strIsExpiredSession = node.getFirstChild().getNodeValue();
					bExpiredSession = FWTypesHelper.getBoolean(strIsExpiredSession);
				} else if (node.getNodeName().equals("error")) {
					strError = node.getFirstChild().getNodeValue();
				}
				
				else if (node.getNodeName().equals("Company") || node.getNodeName().equals("C")) {
					// Company and C elements both produce an entry and are read with the same
					// companyID and name child names.
					Element el = (Element) node;
					
					String companyID = XMLHelper.getNodeValue(el, "companyID");
					String name = XMLHelper.getNodeValue(el, "name");
					
					CompanyList company = new CompanyList();
					company.setCompanyID(companyID);
					company.setName(name);
					
					newcompanyList.add(company);
				}
			}
		}
		
		// A failing reply throws before the assignment below, so the previous companyList stays in
		// place.
		if (bError == true) {
			if (bExpiredSession) {
				throw new XmlException(strError, true);
			}
			else {
				throw new XmlException(strError, false);
			}
		}
		
		// Change in-memory companies list
		companyList = newcompanyList;

		// The returned list is the same object now held in companyList, so changes a caller makes
		// to it show through getCompaniesList().
		return newcompanyList;
	}

	public static String getContactCompanyId(final String sessionId, final String sessionToken, final String contactId) throws IOException, SAXException, ParserConfigurationException, XmlException {
		
		// The empty findFromCustomFieldValue goes out as an empty element rather than "null".
		// Errors and session expiry propagate from getContact unchanged, and only the company id
		// of the fetched contact is kept.
		Contact contact = Contacts.getContact(sessionId, sessionToken, contactId, "");
		
		return contact.getCompanyID();
		
	}
	
	/**
	 * Method commits contact on server side.
	 * 
	 * @param sessionId - session identifier
	 * @param sessionToken - session authentication token
	 * @param contact - contact object
	 * @return id of saved or committed contact
	 * @throws XmlException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static String commitContact(final String sessionId, final String sessionToken, final Contact contact) throws XmlException, IOException, ParserConfigurationException, SAXException  {
		
		// Create a new connection instance:
		FWConnect connect = new FWConnect(sessionToken);
		
		// Create request XML document
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Field values are set as DOM text rather than joined into the request string. A null
		// getter result leaves its element empty, because setTextContent(null) adds no text;
		// escapeXml in the other methods would send "null" instead.
		final Element root = document.createElement("Body");
		
		// Body holds Request, sessionID and Object in that order, with the Contact element inside
		// Object.
		final Element request = document.createElement("Request");
		request.setTextContent("CommitObject");
		root.appendChild(request);
		
		final Element session = document.createElement("sessionID");
		session.setTextContent(sessionId);
		root.appendChild(session);
		
		final Element object = document.createElement("Object");
		
		final Element contactElement = document.createElement("Contact");
		
		final Element contactID = document.createElement("contactID");
		contactID.setTextContent(contact.getId());
		contactElement.appendChild(contactID);
		
		final Element type = document.createElement("type");
		// The type goes out as the lowercase form of the text that Contact.getType returns for the
		// contact's type.
		type.setTextContent(Contact.getType(contact.getType()).toLowerCase());
		contactElement.appendChild(type);
		
		final Element firstName = document.createElement("firstName");
		firstName.setTextContent(contact.getFirstName());
		contactElement.appendChild(firstName);
		
		final Element lastName = document.createElement("lastName");
		lastName.setTextContent(contact.getLastName());
		contactElement.appendChild(lastName);
		
		final Element title = document.createElement("title");
		title.setTextContent(contact.getTitle());
		contactElement.appendChild(title);
	
		final Element email = document.createElement("email");
		email.setTextContent(contact.getEmail());
		contactElement.appendChild(email);
	
		final Element www = document.createElement("www");
		www.setTextContent(contact.getWww());
		contactElement.appendChild(www);
	
		final Element other = document.createElement("other");
		other.setTextContent(contact.getOther());
		contactElement.appendChild(other);
	
		final Element phoneHome = document.createElement("phoneHome");
		phoneHome.setTextContent(contact.getPhoneHome());
		contactElement.appendChild(phoneHome);
	
		final Element phoneWork = document.createElement("phoneWork");
		phoneWork.setTextContent(contact.getPhoneWork());
		contactElement.appendChild(phoneWork);
		
		final Element phoneMobile = document.createElement("phoneMobile");
		phoneMobile.setTextContent(contact.getPhoneMobile());
		contactElement.appendChild(phoneMobile);
		
		final Element phoneDirect = document.createElement("phoneDirect");
		phoneDirect.setTextContent(contact.getPhoneDirect());
		contactElement.appendChild(phoneDirect);
		
		final Element fax = document.createElement("fax");
		fax.setTextContent(contact.getFax());
		contactElement.appendChild(fax);
		
		final Element note = document.createElement("note");
		note.setTextContent(contact.getNote());
		contactElement.appendChild(note);
		
		final Element address = document.createElement("address");
		address.setTextContent(contact.getAddress());
		contactElement.appendChild(address);
		
		final Element companyName = document.createElement("companyName");
		companyName.setTextContent(contact.getCompanyName());
		contactElement.appendChild(companyName);		
		
		final Element companyID = document.createElement("companyID");
		companyID.setTextContent(contact.getCompanyID());
		contactElement.appendChild(companyID);
		
		final Element category = document.createElement("category");
		category.setTextContent(contact.getCategory());
		contactElement.appendChild(category);
		
		// Each custom field becomes one CustomField element with value before label; only those
		// two properties are sent.
		for (CustomField c : contact.getCustomFields()) {
			final Element customFieldElement = document.createElement("CustomField");
			
			final Element value = document.createElement("value");
			value.setTextContent(c.getValue());
			customFieldElement.appendChild(value);
			
			final Element label = document.createElement("label");
			label.setTextContent(c.getLabel());
			customFieldElement.appendChild(label);
			
			contactElement.appendChild(customFieldElement);
		}
		
		object.appendChild(contactElement);
		
		root.appendChild(object);
		
		// The root is attached last, after all its children, so the document is complete once this
		// runs.
		document.appendChild(root);
		
		String strRequest;
		
		// Create string representation of XML document
		try {
			strRequest = XMLHelper.transformDOMDocument(document);
		} catch (TransformerException e) {
			// A serialization failure is reported as a non-expired XmlException, so callers handle
			// one exception type for both local and service failures.
			throw new XmlException(e.getMessage(), false);
		}
		
		// Post request to the server
		String response = connect.post(strRequest);
		
		// Parse response
		final Reader reader = new CharArrayReader(response.toCharArray());
		final Document doc = FWConnect.createDoc(reader);
		
		boolean bError = false;
		boolean bExpiredSession = false;
		String strError = null;
		// Stays empty when the reply has no contactID element; if several appear, the last one
		// read wins.
		String returnedContactID = "";
		
		NodeList list = doc.getElementsByTagName("*");
		int size = list.getLength();
		for (int j = 0; j < size; j++) {
			Node node = list.item(j);
			
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Make sure the current node is an element, not newLine
				// character or xml declaration

				// Process some usual errors
				if (node.getNodeName().equals("isError")) {
					String strIsError = node.getFirstChild().getNodeValue();
					bError = FWTypesHelper.getBoolean(strIsError);
				} else if (node.getNodeName().equals("isExpiredSession")) {
					String strIsExpiredSession = node.getFirstChild().getNodeValue();
					bExpiredSession = FWTypesHelper.getBoolean(strIsExpiredSession);
				} else if (node.getNodeName().equals("error")) {
					strError = node.getFirstChild().getNodeValue();
				}
				
				else if (node.getNodeName().equals("contactID")) {
					returnedContactID = node.getFirstChild().getNodeValue();
				}
			}
		}
		
		// As in getContact, isError without an error message does not throw, and the id is
		// returned as read.
		if (bError == true && strError != null) {
			if (bExpiredSession) {
				throw new XmlException(strError, true);
			}
			else {
				throw new XmlException(strError, false);
			}
		}
		
		return returnedContactID;
	}

}
