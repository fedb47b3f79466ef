package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.ClientContact;
import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.Project;
import com.elrelix.webclient.shared.ProjectDetails;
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
 * A static-only holder for the project requests to the server: the project list (GetProjects),
 * one project with its client and custom fields (GetProject) and saving a project (CommitObject).
 */
public final class Projects {
	private Projects() {
	}

	public static List<Project> getProjectList(String sessionId, String authToken) throws IOException, SAXException, ParserConfigurationException, XmlException {
		FWConnect connect = new FWConnect(authToken);
		String xml = XMLHelper.createRequest("GetProjects", "<sessionID>" + sessionId + "</sessionID>");
		Document doc = parse(connect.post(xml));

		List<Project> result = new ArrayList<Project>();
		NodeList list = doc.getElementsByTagName("Project");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			Project project = new Project();
			project.setId(XMLHelper.getNodeValue(el, "projectID"));
			project.setProjectName(XMLHelper.getNodeValue(el, "name"));
			String number = XMLHelper.getNodeValue(el, "number");
			project.setProjectNumber(number.isEmpty() ? null : number);
			project.setCompanyName(XMLHelper.getNodeValue(el, "companyName"));
			project.setAllowBooking(FWTypesHelper.getBoolean(XMLHelper.getNodeValue(el, "allowBooking", "0")));
			project.setAllowTimereporting(FWTypesHelper.getBoolean(XMLHelper.getNodeValue(el, "allowTimereporting", "0")));
			project.setQuotation(FWTypesHelper.getBoolean(XMLHelper.getNodeValue(el, "isQuotation", "0")));
			result.add(project);
		}
		return result;
	}

	public static ProjectDetails getProjectDetails(String sessionId, String authToken, String projectId) throws IOException, SAXException, ParserConfigurationException, XmlException {
		FWConnect connect = new FWConnect(authToken);
		String xml = XMLHelper.createRequest("GetProject", "<sessionID>" + sessionId + "</sessionID><projectID>" + projectId + "</projectID>");
		Document doc = parse(connect.post(xml));

		ProjectDetails project = new ProjectDetails();
		ClientContact client = new ClientContact();
		List<CustomField> customFields = new ArrayList<CustomField>();
		NodeList list = doc.getElementsByTagName("Project");
		if (list.getLength() > 0) {
			Element el = (Element) list.item(0);
			project.setId(XMLHelper.getNodeValue(el, "projectID"));
			project.setName(XMLHelper.getNodeValue(el, "name"));
			project.setNumber(XMLHelper.getNodeValue(el, "number"));
			project.setSAPNumber(XMLHelper.getNodeValue(el, "sapNumber"));
			project.setDivisionID(XMLHelper.getNodeValue(el, "divisionID"));
			project.setNote(XMLHelper.getNodeValue(el, "note"));
			project.setInvoiceNote(XMLHelper.getNodeValue(el, "invoiceNote"));
			project.setAllowEdit(FWTypesHelper.getBoolean(XMLHelper.getNodeValue(el, "allowEdit", "0")));
			NodeList clients = el.getElementsByTagName("Client");
			if (clients.getLength() > 0) {
				Element c = (Element) clients.item(0);
				client.setContactID(XMLHelper.getNodeValue(c, "contactID"));
				client.setContactName(XMLHelper.getNodeValue(c, "contactName"));
				client.setCompanyID(XMLHelper.getNodeValue(c, "companyID"));
				client.setCompanyName(XMLHelper.getNodeValue(c, "companyName"));
			}
			customFields = XMLHelper.parseCustomFieldNodes(el);
		}
		project.setClient(client);
		project.setCustomFields(customFields);
		return project;
	}

	/**
	 * Saves the project and returns the id the server gives it (a new one for a new project).
	 */
	public static String commitProject(String sessionId, String authToken, ProjectDetails project) throws IOException, SAXException, ParserConfigurationException, XmlException {
		FWConnect connect = new FWConnect(authToken);
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element root = document.createElement("Body");
		root.appendChild(XMLHelper.createTextElem(document, "Request", "CommitObject"));
		root.appendChild(XMLHelper.createTextElem(document, "sessionID", sessionId));
		final Element object = document.createElement("Object");
		final Element projectElement = document.createElement("Project");
		projectElement.appendChild(XMLHelper.createTextElem(document, "projectID", project.getId()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "name", project.getName()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "number", project.getNumber()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "sapNumber", project.getSAPNumber()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "divisionID", project.getDivisionID()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "note", project.getNote()));
		projectElement.appendChild(XMLHelper.createTextElem(document, "invoiceNote", project.getInvoiceNote()));
		if (project.getClient() != null) {
			final Element clientElement = document.createElement("Client");
			clientElement.appendChild(XMLHelper.createTextElem(document, "contactID", project.getClient().getContactID()));
			clientElement.appendChild(XMLHelper.createTextElem(document, "companyID", project.getClient().getCompanyID()));
			projectElement.appendChild(clientElement);
		}
		if (project.getCustomFields() != null) {
			for (CustomField c : project.getCustomFields()) {
				final Element customFieldElement = document.createElement("CustomField");
				customFieldElement.appendChild(XMLHelper.createTextElem(document, "value", c.getValue()));
				customFieldElement.appendChild(XMLHelper.createTextElem(document, "label", c.getLabel()));
				projectElement.appendChild(customFieldElement);
			}
		}
		object.appendChild(projectElement);
		root.appendChild(object);
		document.appendChild(root);

		String xml;
		try {
			xml = XMLHelper.transformDOMDocument(document);
		} catch (TransformerException e) {
			throw new XmlException(e.getMessage(), false);
		}
		Document doc = parse(connect.post(xml));
		NodeList ids = doc.getElementsByTagName("projectID");
		return ids.getLength() > 0 ? XMLHelper.getFirstChildValue(ids.item(ids.getLength() - 1)) : "";
	}

	/**
	 * Parses the reply and throws the error it reports, telling whether the session expired.
	 */
	private static Document parse(String xmlText) throws IOException, SAXException, ParserConfigurationException, XmlException {
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		reader.close();
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().equals("isError")) {
				isError = FWTypesHelper.getBoolean(XMLHelper.getFirstChildValue(node, "0"));
			} else if (node.getNodeName().equals("isExpiredSession")) {
				isExpiredSession = FWTypesHelper.getBoolean(XMLHelper.getFirstChildValue(node, "0"));
			} else if (node.getNodeName().equals("error")) {
				errorMsg = XMLHelper.getFirstChildValue(node);
			}
		}
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		return doc;
	}
}
