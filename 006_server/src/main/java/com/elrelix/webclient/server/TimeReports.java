/*
 * Talks to a remote service through FWConnect for time reports and travel expense sheets, turning
 * XML replies into the shared timereport model objects and model objects back into XML requests.
 * Read calls build their request bodies by string concatenation through XMLHelper.createRequest,
 * with escapeXml applied to each string value. Commit and validate calls build a DOM document and
 * serialize it with XMLHelper.transformDOMDocument. Every call posts the request, parses the reply
 * with FWConnect.createDoc and walks all its elements in document order, collecting error flags
 * alongside the data and raising an exception only after the walk. Private get/parse helpers turn
 * one element each into a model object, and createTravelExpenseSheetNode is the writer shared by
 * commit and validation.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.StringUtils;
import com.elrelix.webclient.shared.exceptions.FWControlledError;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.ProjectTodoJob;
import com.elrelix.webclient.shared.timereport.ProjectTodos;
import com.elrelix.webclient.shared.timereport.TimeReport;
import com.elrelix.webclient.shared.timereport.TimeReportExtra;
import com.elrelix.webclient.shared.timereport.TimeReportInvolved;
import com.elrelix.webclient.shared.timereport.TimeReportTimeBreak;
import com.elrelix.webclient.shared.timereport.TimeReportsList;
import com.elrelix.webclient.shared.timereport.TravelExpenseCashAdvance;
import com.elrelix.webclient.shared.timereport.TravelExpenseDrive;
import com.elrelix.webclient.shared.timereport.TravelExpenseExpense;
import com.elrelix.webclient.shared.timereport.TravelExpenseSheet;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and no state, so each call creates its own FWConnect from the given
 * auth token and builds its own documents.
 */
public final class TimeReports {

	/**
	 * The private constructor keeps this utility class from being instantiated.
	 */
	private TimeReports()
	{
	}	

	/**
	 * Replaces the five characters XML reserves with entity references so request values can be
	 * spliced between tags by string concatenation. For example, "R&D <x>" becomes "R&amp;D
	 * &lt;x&gt;". A null input returns null, which the string concatenation in the callers then
	 * writes into the request as the literal text "null".
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		// Capacity starts at the input length, and each escaped character grows the builder as
		// needed.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			// Quotes and apostrophes are escaped as well, so the result could also sit inside an
			// attribute value.
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Fetches the time reports the service lists as not done for the given user. Sends the session
	 * and user id in a GetNotDoneTimereports request and maps each Timereport element to a
	 * TimeReportsList carrying booking id, parent title, client company name and day. The list is
	 * empty if the reply has no reports. Throws XmlException, carrying the reply's
	 * isExpiredSession value, when the reply sets isError and also holds an error text.
	 */
	public static List<TimeReportsList> getNotDoneTimeReports(String sessionId, String authToken, String userId) throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException
	{
		// Error state is gathered during the element walk and acted on only after it, so data
		// elements seen before or after an error element are still processed.
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		
		FWConnect connect = new FWConnect(authToken);
		String xml = XMLHelper.createRequest("GetNotDoneTimereports", "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + "<userID>" + escapeXml(userId) + "</userID>");
		String xmlText = connect.post(xml);
		
		// The reply text is wrapped in a reader so FWConnect.createDoc can parse it into a DOM
		// document.
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);

		List<TimeReportsList> timeReportsList = new ArrayList<TimeReportsList>();
		// The "*" wildcard returns every element in the document, nested ones included, in
		// document order, so the walk reaches the flags and each Timereport at any depth.
		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node elem = list.item(i);
			// Per DOM, the wildcard list holds only Element nodes, so this check works as a guard
			// and does not normally skip anything.
			if (elem.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Flag elements read their first child's text; an isError, isExpiredSession or error
			// element without a text child makes getFirstChild return null and throws
			// NullPointerException.
			if (elem.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "error")
				errorMsg = elem.getFirstChild().getNodeValue();
			else if (elem.getNodeName() == "Timereport")
			{
				Element timeReportElement = (Element)elem;
				// Fields are looked up inside this Timereport element, so each entry gets the
				// values of its own report.
				String bookingID = XMLHelper.getNodeValue(timeReportElement, "bookingID");
				String parentTitle = XMLHelper.getNodeValue(timeReportElement, "parentTitle");
				String clientCompanyName = XMLHelper.getNodeValue(timeReportElement, "clientCompanyName");
				String day = XMLHelper.getNodeValue(timeReportElement, "day");
				
				TimeReportsList timereport = new TimeReportsList();
				{
					timereport.setBookingID(bookingID);
					timereport.setClientCompanyName(clientCompanyName);
					timereport.setParentTitle(parentTitle);
					timereport.setDay(day);
					timeReportsList.add(timereport);
				}
			}
		}
		
		reader.close();
		
		// An isError flag without an error element is not treated as a failure: the collected list
		// is returned normally.
		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return timeReportsList;
	}
	
	/**
	 * Same flow and mapping as getNotDoneTimeReports, but issues GetRecentTimereports, whose
	 * request carries only the session id.
	 */
	public static List<TimeReportsList> getRecentTimeReports(String sessionId, String authToken, String userId) throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException
	{
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		String xml = XMLHelper.createRequest("GetRecentTimereports", "<sessionID>" + escapeXml(sessionId) + "</sessionID>");
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);

		List<TimeReportsList> timeReportsList = new ArrayList<TimeReportsList>();
		// Same document-order walk; each Timereport element maps to the same four fields as in
		// getNotDoneTimeReports.
		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node elem = list.item(i);
			if (elem.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (elem.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "error")
				errorMsg = elem.getFirstChild().getNodeValue();
			else if (elem.getNodeName() == "Timereport")
			{
				Element timeReportElement = (Element)elem;
				String bookingID = XMLHelper.getNodeValue(timeReportElement, "bookingID");
				String parentTitle = XMLHelper.getNodeValue(timeReportElement, "parentTitle");
				String clientCompanyName = XMLHelper.getNodeValue(timeReportElement, "clientCompanyName");
				String day = XMLHelper.getNodeValue(timeReportElement, "day");
				
				TimeReportsList timereport = new TimeReportsList();
				{
					timereport.setBookingID(bookingID);
					timereport.setClientCompanyName(clientCompanyName);
					timereport.setParentTitle(parentTitle);
					timereport.setDay(day);
					timeReportsList.add(timereport);
				}
			}
		}
		
		reader.close();
		
		// Same error rule: XmlException only when isError is set and an error text arrived.
		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return timeReportsList;
	}
	
	/**
	 * Requests GetTravelExpenses for the user and returns one TimeReportsList per TravelExpense
	 * element that contains a TravelExpenseSheet. Each entry is marked with
	 * setIsTravelExpense(true) so callers can tell it from a plain time report. The client company
	 * name is not filled in for these entries.
	 */
	public static List<TimeReportsList> getTravelExpenses(String sessionId, String authToken, String userId) throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException
	{
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		String xml = XMLHelper.createRequest("GetTravelExpenses", "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + "<userID>" + escapeXml(userId) + "</userID>");
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);

		List<TimeReportsList> travelExpensesList = new ArrayList<TimeReportsList>();
		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node elem = list.item(i);
			if (elem.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (elem.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "error")
				errorMsg = elem.getFirstChild().getNodeValue();
			else if (elem.getNodeName() == "TravelExpense")
			{
				Element travelExpenseElement = (Element)elem;
				
				// Searches all descendants; a TravelExpense without any TravelExpenseSheet is
				// skipped entirely rather than added as an empty entry.
				NodeList childList = travelExpenseElement.getElementsByTagName("TravelExpenseSheet");
				if (childList.getLength() > 0) {
					
					TimeReportsList timereport = new TimeReportsList();
					// bookingID, day and parentTitle are read from the TravelExpense element
					// itself, not from inside the sheet.
					String bookingID = XMLHelper.getNodeValue(travelExpenseElement, "bookingID");
					String day = XMLHelper.getNodeValue(travelExpenseElement, "day");
					String parentTitle = XMLHelper.getNodeValue(travelExpenseElement, "parentTitle");
					
					// Only the first sheet in document order is used; any further sheets under the
					// same TravelExpense are ignored.
					Element travelExpenseSheetElement = (Element)childList.item(0);				
					TravelExpenseSheet sheet = parseTravelExpenseSheet(travelExpenseSheetElement);
					
					timereport.setTravelExpenseSheet(sheet);
					timereport.setParentTitle(parentTitle);
					timereport.setDay(day);
					timereport.setBookingID(bookingID);
					timereport.setTravelExpenseSheet(sheet);
					timereport.setIsTravelExpense(true);
					travelExpensesList.add(timereport);
				}
			}
		}
		
		reader.close();
		
		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return travelExpensesList;
	}
	
	/**
	 * Loads one time report by booking id and day, optionally in travel-expense mode with a sheet
	 * id, and returns a TimeReport filled with involved objects, breaks, extras and any travel
	 * expense sheet. calledFromTravelExpenses is unboxed while the request is built, so passing
	 * null throws NullPointerException before anything is sent. If the reply holds no Timereport
	 * element, the freshly constructed TimeReport comes back unchanged.
	 */
	public static TimeReport getTimeReport(String sessionId, String authToken, String bookingId, String day, Boolean calledFromTravelExpenses, String travelExpenseId) throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException
	{
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);
		// Every string value passes through escapeXml, while the boolean goes through
		// FWTypesHelper.toBoolean instead. Following escapeXml's null rule, a null travelExpenseId
		// or day is sent as the text "null" inside its tag.
		String xml = XMLHelper.createRequest("GetTimereport", "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
															  "<bookingID>" + escapeXml(bookingId) + "</bookingID>" +
															  "<isTravelExpense>" + FWTypesHelper.toBoolean(calledFromTravelExpenses.booleanValue()) + "</isTravelExpense>" +
															  "<travelExpenseSheetID>" + escapeXml(travelExpenseId) + "</travelExpenseSheetID>" +
															  "<day>" + escapeXml(day) + "</day>");
		String xmlText = connect.post(xml);
		
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);

		// One TimeReport instance serves the whole walk; if the reply held several Timereport
		// elements, each later one would overwrite the fields set from the earlier one.
		TimeReport timeReport = new TimeReport();
		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node elem = list.item(i);
			if (elem.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (elem.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(elem.getFirstChild().getNodeValue());
			else if (elem.getNodeName() == "error")
				errorMsg = elem.getFirstChild().getNodeValue();
			else if (elem.getNodeName() == "Timereport")
			{
				Element timeReportElement = (Element)elem;
				String bookingID = XMLHelper.getNodeValue(timeReportElement, "bookingID");
				String trDay = XMLHelper.getNodeValue(timeReportElement, "day");
				String parentTitle = XMLHelper.getNodeValue(timeReportElement, "parentTitle");
				String dayNote = XMLHelper.getNodeValue(timeReportElement, "dayNote");
				// Boolean fields arrive as text and are converted by FWTypesHelper.getBoolean; no
				// default text is passed to getNodeValue for them here.
				boolean isReadOnly = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(timeReportElement, "isReadonly"));
				boolean isAdhoc = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(timeReportElement, "isAdhoc"));
				String clientCompanyName = XMLHelper.getNodeValue(timeReportElement, "clientCompanyName");
				String selectedTab = XMLHelper.getNodeValue(timeReportElement, "selectedTab");
				boolean isTravelExpense = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(timeReportElement, "isTravelExpense"));
				
				{
					timeReport.setBookingID(bookingID);
					timeReport.setDay(trDay);
					timeReport.setParentTitle(parentTitle);
					timeReport.setDayNote(dayNote);
					timeReport.setReadonly(isReadOnly);
					timeReport.setAdhoc(isAdhoc);
					timeReport.setClientCompanyName(clientCompanyName);
					timeReport.setIsTravelExpense(isTravelExpense);
					// INVOLVED is the default tab; only the exact, case-sensitive value "travel"
					// switches to TRAVEL. Objects.equals tolerates a missing selectedTab, so null
					// simply keeps INVOLVED.
					timeReport.setSelectedTab(TimeReport.Tab.INVOLVED);
					if (Objects.equals(selectedTab, "travel"))
						timeReport.setSelectedTab(TimeReport.Tab.TRAVEL);
					
					List<TimeReportInvolved> involved = new ArrayList<TimeReportInvolved>();
					// getElementsByTagName searches all depths below the Timereport, so every
					// Involved element is collected in document order, including any nested
					// deeper.
					NodeList involvedList = timeReportElement.getElementsByTagName("Involved");
					int length = involvedList.getLength();
					for (int j = 0; j < length; j++)
					{
						TimeReportInvolved inv = getInvolved((Element)involvedList.item(j));
						involved.add(inv);
					}
					timeReport.setInvolved(involved);
					
					List<TimeReportTimeBreak> timeBreaks = new ArrayList<TimeReportTimeBreak>();
					NodeList timeBreakList = timeReportElement.getElementsByTagName("TimeBreak");
					// length is reused by the three child loops, and each loop first resets it
					// from its own NodeList.
					length = timeBreakList.getLength();
					for (int j = 0; j < length; j++)
					{
						TimeReportTimeBreak timebreak = getTimeBreak((Element)timeBreakList.item(j));
						timeBreaks.add(timebreak);
					}
					timeReport.setBreaks(timeBreaks);
					
					List<TimeReportExtra> extras = new ArrayList<TimeReportExtra>(); 
					NodeList timeExtrasList = timeReportElement.getElementsByTagName("Extra");
					length = timeExtrasList.getLength();
					for (int j = 0; j < length; j++)
					{
						TimeReportExtra extra = getExtra((Element)timeExtrasList.item(j));
						extras.add(extra);
					}
					timeReport.setExtras(extras);
					
					// Only the first TravelExpenseSheet is parsed; without one, the report's sheet
					// stays whatever TimeReport's constructor left it as.
					NodeList childList = timeReportElement.getElementsByTagName("TravelExpenseSheet");
					if (childList.getLength() > 0)
					{
						Element travelExpenseSheetElement = (Element)childList.item(0);				
						TravelExpenseSheet sheet = parseTravelExpenseSheet(travelExpenseSheetElement);
						timeReport.setTravelExpenseSheet(sheet);
					}
				}
			}
		}
		
		reader.close();
		
		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return timeReport;
	}

	/**
	 * Maps one Involved element to a TimeReportInvolved, converting the type text with
	 * FWObjectTypeHelper.convertType and collecting its ProjectTodo children. Time and quantity
	 * fields pass a default text to getNodeValue ("0.0" for doubles, "0" for ints), while text
	 * fields such as name and noteReported pass none.
	 */
	private static TimeReportInvolved getInvolved(Element node)
	{
		TimeReportInvolved involved = new TimeReportInvolved();
		
		String involvedID = XMLHelper.getNodeValue(node, "involvedID");
		String objectID = XMLHelper.getNodeValue(node, "objectID");
		String type = XMLHelper.getNodeValue(node, "type");
		String name = XMLHelper.getNodeValue(node, "name");
		String activityName = XMLHelper.getNodeValue(node, "activityName");
		String className = XMLHelper.getNodeValue(node, "className");
		boolean isReadOnly = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "isReadonly"));
		double timeInBooked = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeInBooked", "0.0"));
		double timeOutBooked = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeOutBooked", "0.0"));
		double timeInReported = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeInReported", "0.0"));
		double timeOutReported = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeOutReported", "0.0"));
		int timeunitQuantityBooked = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "timeunitQuantityBooked", "0"));
		int timeunitQuantityReported = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "timeunitQuantityReported", "0"));
		String timeunitUnitsName = XMLHelper.getNodeValue(node, "timeunitUnitsName");
		double timeunitUnitsPerHour = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeunitUnitsPerHour", "0.0"));
		String noteReported = XMLHelper.getNodeValue(node, "noteReported");
		boolean isReported = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "isReported"));
		boolean outTimeGoesIntoNextDay = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "outTimeGoesIntoNextDay"));
		String activityID = XMLHelper.getNodeValue(node, "activityID");
		String classID = XMLHelper.getNodeValue(node, "classID");
		
		List<ProjectTodos> projectTodos = new ArrayList<ProjectTodos>();
		// ProjectTodo elements are searched at any depth below this Involved element and kept in
		// document order.
		NodeList prjTodoList = node.getElementsByTagName("ProjectTodo");
		int length = prjTodoList.getLength();
		for (int k = 0; k < length; k++)
		{
			ProjectTodos todo = getProjectTodos((Element)prjTodoList.item(k));
			projectTodos.add(todo);
		}
		
		{
			// Values are all read first and assigned here; the braces only group the setters and
			// declare nothing.
			involved.setInvolvedID(involvedID);
			involved.setObjectID(objectID);
			involved.setType(FWObjectTypeHelper.convertType(type));
			involved.setName(name);
			involved.setActivityName(activityName);
			involved.setClassName(className);
			involved.setReadOnly(isReadOnly);
			
			involved.setTimeInBooked(timeInBooked);
			involved.setTimeOutBooked(timeOutBooked);
			
			involved.setTimeInReported(timeInReported);
			involved.setTimeOutReported(timeOutReported);
			
			involved.setTimeunitQuantityBooked(timeunitQuantityBooked);
			involved.setTimeunitQuantityReported(timeunitQuantityReported);
			
			involved.setTimeunitUnitsName(timeunitUnitsName);
			involved.setTimeunitUnitsPerHour(timeunitUnitsPerHour);
			
			involved.setNoteReported(noteReported);
			involved.setReported(isReported);
			
			involved.setOutTimeGoesIntoNextDay(outTimeGoesIntoNextDay);
			
			involved.setActivityID(activityID);
			involved.setClassID(classID);
			
			involved.setProjectTodos(projectTodos);
		}
		
		return involved;
	}
	
	private static ProjectTodos getProjectTodos(Element node)
	{
		ProjectTodos prjTodo = new ProjectTodos();
		
		String id = XMLHelper.getNodeValue(node, "id");
		String name = XMLHelper.getNodeValue(node, "name");
		String job = XMLHelper.getNodeValue(node, "job");
		
		{
			prjTodo.setId(id);
			prjTodo.setTodoName(name);
			prjTodo.setJobName(job);
			
			List<ProjectTodoJob> todoJobs = new ArrayList<ProjectTodoJob>();
			NodeList todoJobNode = node.getElementsByTagName("Job");
			int tjLength = todoJobNode.getLength();
			for (int j = 0; j < tjLength; j ++)
				{
				ProjectTodoJob todoJob = new ProjectTodoJob();
				Element tjElement = (Element)todoJobNode.item(j);
				// Unlike the involved time fields, these integer reads pass no default text to
				// getNodeValue.
				int number = FWTypesHelper.getInteger(XMLHelper.getNodeValue(tjElement, "number"));
				int plannedUnits = FWTypesHelper.getInteger(XMLHelper.getNodeValue(tjElement, "plannedUnits"));
				int doneUnits = FWTypesHelper.getInteger(XMLHelper.getNodeValue(tjElement, "doneUnits"));
				
				{
					todoJob.setNumber(number);
					todoJob.setPlanned(plannedUnits);
					todoJob.setDone(doneUnits);
					
					todoJobs.add(todoJob);
				}
			}
			
			prjTodo.setJobs(todoJobs);
		}
		
		return prjTodo;
	}
	
	/**
	 * Maps a TimeBreak element; timeIn and timeOut get the "0.0" default text, while the id,
	 * header and note are taken as read.
	 */
	private static TimeReportTimeBreak getTimeBreak(Element node)
	{
		TimeReportTimeBreak timeBreak = new TimeReportTimeBreak();
		
		String timeBreakID = XMLHelper.getNodeValue(node, "timeBreakID");
		double timeIn = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeIn", "0.0"));
		double timeOut = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "timeOut", "0.0"));
		String header = XMLHelper.getNodeValue(node, "header");
		String note = XMLHelper.getNodeValue(node, "note");

		{
			timeBreak.setTimeBreakID(timeBreakID);
			timeBreak.setTimeIn(timeIn);
			timeBreak.setTimeOut(timeOut);
			timeBreak.setHeader(header);
			timeBreak.setNote(note);
		}
		
		return timeBreak;
	}
	
	/**
	 * Maps an Extra element; the type goes through FWObjectTypeHelper.convertType as the involved
	 * type does, and quantity is parsed as a double with no default text supplied.
	 */
	private static TimeReportExtra getExtra(Element node)
	{
		TimeReportExtra extra = new TimeReportExtra();
	
		String extraID = XMLHelper.getNodeValue(node, "extraID");
		String objectID = XMLHelper.getNodeValue(node, "objectID");
		String type = XMLHelper.getNodeValue(node, "type");
		String name = XMLHelper.getNodeValue(node, "name");
		String activityID = XMLHelper.getNodeValue(node, "activityID");
		double quantity = FWTypesHelper.getDouble(XMLHelper.getNodeValue(node, "quantity"));
		String note = XMLHelper.getNodeValue(node, "note");
		
		{
			extra.setExtraID(extraID);
			extra.setObjectID(objectID);
			extra.setType(FWObjectTypeHelper.convertType(type));
			extra.setName(name);
			extra.setActivityID(activityID);
			extra.setQuantity(quantity);
			extra.setNote(note);
		}
		
		return extra;
	}
	
	/**
	 * Serializes a TimeReport into a CommitObject request and returns the id the service reports
	 * in committedObjectID, or an empty string if the reply has none. The request is built as a
	 * DOM, so setTextContent and the serializer handle escaping and escapeXml is not used. Before
	 * sending, it clears image file data on the expenses of the passed report's travel sheet.
	 * Replies with isError, an error id and an errorText raise FWControlledError with a readable
	 * title.
	 */
	public static String commitTimeReport(String sessionId, String authToken, TimeReport timeReport) throws IOException, SAXException, ParserConfigurationException, XmlException, FWControlledError
	{
		boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;
        String errorTitle = null;

		FWConnect connect = new FWConnect(authToken);

		// Build up xml with XML-API.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A fresh empty document from the default factory; nothing is parsed into it, and it only
		// serves as node factory and container for the request tree.
		Document document = dbf.newDocumentBuilder().newDocument();
		Element elem;

		// Create request body for commit timereport:
		// <Body><Request>CommitObject</Request><sessionID>fdjkfdkljfkl</sessionID><Object>
		// <Timereport>
		//     <dayNote>--Note--</dayNote>
		//     <bookingID>20_303</bookingID>
		// 	   <adhocProjectID>32_203</adhocProjectID>
		//     <day>20130102000000</day>
		//     <isAdhoc>0</isAdhoc>
		//     <Involved>
		//         <objectID>dfasdfasdf</objectID>
		//         <timeunitQuantityReported>2</timeunitQuantityReported>
		//         <noteReported>--Note--</noteReported>
		//         <involvedID>dfasdfasdf</involvedID>
		//         <classID>dfasdfasdf</classID>
		//         <timeInReported>83930</timeInReported>
		//         <timeOutReported>83730</timeOutReported>
		//         <outTimeGoesIntoNextDay>1</outTimeGoesIntoNextDay>
		//     </Involved>
		//     <Involved>
		//         <objectID>dfasdfasdf</objectID>
		//         <timeunitQuantityReported>2</timeunitQuantityReported>
		//         <noteReported>--Note--</noteReported>
		//         <involvedID>dfasdfasdf</involvedID>
		//         <classID>dfasdfasdf</classID>
		//         <timeInReported>83930</timeInReported>
		//         <timeOutReported>93730</timeOutReported>
		//     </Involved>
		//     <TimeBreak>
		//         <header>header</header>
		//     	   <timeIn></timeIn>
		//         <timeOut></timeOut>
		//         <note></note>
		//         <timeBreakID></timeBreakID>
		//     	   <applyToAllInvolved></applyToAllInvolved>
		//     </TimeBreak>
		//     <Extra>
		//         <extraID>dfasdfasdf</extraID>
		//         <quantity>2</quantity>
		//         <objectID>dfasdfasdf</objectID>
		//         <name>dfasdfasdf</name>
		//         <note>--Note--</note>
		//     </Extra>
		//     <TravelExpenseSheet></TravelExpenseSheet>
		// </Timereport>
		// </Object></Body>
		
		Element rootElement = document.createElement("Body");
		// The root receives Request, sessionID and Object children in that order, matching the
		// body layout sketched above.
		Element requestElement = document.createElement("Request");
		requestElement.setTextContent("CommitObject");
		rootElement.appendChild(requestElement);
		
		Element sessionIDElement = document.createElement("sessionID");
		sessionIDElement.setTextContent(sessionId);
		rootElement.appendChild(sessionIDElement);

		// objectElement is attached to the root only once the Timereport child is complete, near
		// the end of the method.
		Element objectElement = document.createElement("Object");

		Element timereportElement = document.createElement("Timereport");
		elem = document.createElement("dayNote");
		elem.setTextContent(timeReport.getDayNote());
		timereportElement.appendChild(elem);

		elem = document.createElement("bookingID");
		elem.setTextContent(timeReport.getBookingID());
		timereportElement.appendChild(elem);

		elem = document.createElement("adhocProjectID");
		elem.setTextContent(timeReport.getAdhocProjectID());
		timereportElement.appendChild(elem);

		elem = document.createElement("day");
		elem.setTextContent(timeReport.getDay());
		timereportElement.appendChild(elem);

		elem = document.createElement("isAdhoc");
		// Booleans go through FWTypesHelper.toBoolean and are concatenated with "" to get element
		// text.
		elem.setTextContent("" + FWTypesHelper.toBoolean(timeReport.isAdhoc()));
		timereportElement.appendChild(elem);

		// Only involved entries marked as selected are sent, and unselected ones are left out of
		// the commit entirely. getInvolved must not return null here.
		for (TimeReportInvolved involved : timeReport.getInvolved())
		{
			if (!involved.isSelected())
				continue;

			Element involvedElement = document.createElement("Involved");
			elem = document.createElement("objectID");
			elem.setTextContent(involved.getObjectID());
			involvedElement.appendChild(elem);

			elem = document.createElement("timeunitQuantityReported");
			elem.setTextContent("" + involved.getTimeunitQuantityReported());
			involvedElement.appendChild(elem);

			elem = document.createElement("noteReported");
			elem.setTextContent(involved.getNoteReported());
			involvedElement.appendChild(elem);

			elem = document.createElement("involvedID");
			elem.setTextContent(involved.getInvolvedID());
			involvedElement.appendChild(elem);

			elem = document.createElement("type");
			// If parseType yields null, the type element is still appended, just without text,
			// because setTextContent is skipped.
			String type = FWObjectTypeHelper.parseType(involved.getType());
			if (type != null)
				elem.setTextContent(type);
			involvedElement.appendChild(elem);

			elem = document.createElement("classID");
			elem.setTextContent(involved.getClassID());
			involvedElement.appendChild(elem);

			elem = document.createElement("timeInReported");
			elem.setTextContent("" + involved.getTimeInReported());
			involvedElement.appendChild(elem);

			elem = document.createElement("timeOutReported");
			elem.setTextContent("" + involved.getTimeOutReported());
			involvedElement.appendChild(elem);

			elem = document.createElement("outTimeGoesIntoNextDay");
			elem.setTextContent("" + FWTypesHelper.toBoolean(involved.isOutTimeGoesIntoNextDay()));
			involvedElement.appendChild(elem);

			elem = document.createElement("activityID");
			elem.setTextContent(involved.getActivityID());
			involvedElement.appendChild(elem);

			for (ProjectTodos todo : involved.getProjectTodos())
			{
				Element projectTodoElement = document.createElement("ProjectTodo");
				elem = document.createElement("todoID");
				elem.setTextContent(todo.getId());
				projectTodoElement.appendChild(elem);

				for (ProjectTodoJob job : todo.getJobs())
				{
					Element todoJobElement = document.createElement("Job");
					elem = document.createElement("number");
					elem.setTextContent("" + job.getNumber());
					todoJobElement.appendChild(elem);

					elem = document.createElement("done");
					elem.setTextContent("" + job.getDone());
					todoJobElement.appendChild(elem);
					
					projectTodoElement.appendChild(todoJobElement);
				}
				
				involvedElement.appendChild(projectTodoElement);
			}

			timereportElement.appendChild(involvedElement);
		}

		// Breaks are sent in list order with their times concatenated into text.
		for (TimeReportTimeBreak timBreak : timeReport.getBreaks())
		{
			// <TimeBreak>
			//	   <header>header</header>
			//	   <timeIn></timeIn>
			//	   <timeOut></timeOut>
			//	   <note></note>
			//	   <timeBreakID></timeBreakID>
			//	   <applyToAllInvolved></applyToAllInvolved>
			// </TimeBreak>
			
			Element timeBreakElement = document.createElement("TimeBreak");

			elem = document.createElement("header");
			elem.setTextContent(timBreak.getHeader());
			timeBreakElement.appendChild(elem);

			elem = document.createElement("timeIn");
			elem.setTextContent("" + timBreak.getTimeIn());
			timeBreakElement.appendChild(elem);

			elem = document.createElement("timeOut");
			elem.setTextContent("" + timBreak.getTimeOut());
			timeBreakElement.appendChild(elem);

			elem = document.createElement("note");
			elem.setTextContent(timBreak.getNote());
			timeBreakElement.appendChild(elem);

			elem = document.createElement("timeBreakID");
			elem.setTextContent(timBreak.getTimeBreakID());
			timeBreakElement.appendChild(elem);

			// applyToAllInvolved is optional: a null isForAll leaves the element out, while TRUE
			// and FALSE become "1" and "0".
			if (timBreak.isForAll() != null)
			{
				elem = document.createElement("applyToAllInvolved");
				elem.setTextContent(timBreak.isForAll().booleanValue() ? "1" : "0");
				timeBreakElement.appendChild(elem);
			}
			
			timereportElement.appendChild(timeBreakElement);
		}

		for (TimeReportExtra extra : timeReport.getExtras())
		{
			Element extraElement = document.createElement("Extra");

			elem = document.createElement("extraID");
			elem.setTextContent(extra.getExtraID());
			extraElement.appendChild(elem);

			elem = document.createElement("quantity");
			elem.setTextContent("" + extra.getQuantity());
			extraElement.appendChild(elem);
			
			elem = document.createElement("objectID");
			elem.setTextContent(extra.getObjectID());
			extraElement.appendChild(elem);

			elem = document.createElement("name");
			elem.setTextContent(extra.getName());
			extraElement.appendChild(elem);

			elem = document.createElement("note");
			elem.setTextContent(extra.getNote());
			extraElement.appendChild(elem);
			
			// Unlike the involved loop, the extra's parseType result is passed to setTextContent
			// without a null check.
			elem = document.createElement("type");
			elem.setTextContent(FWObjectTypeHelper.parseType(extra.getType()));
			extraElement.appendChild(elem);
			
			elem = document.createElement("activityID");
			elem.setTextContent(extra.getActivityID());
			extraElement.appendChild(elem);
			
			timereportElement.appendChild(extraElement);
		}
		
		// The travel sheet is optional; a report without one commits no TravelExpenseSheet
		// element.
		if (timeReport.getTravelExpenseSheet() != null) {
			
			for (TravelExpenseExpense expense : timeReport.getTravelExpenseSheet().getExpenses()) {
				// This nulls imageFileData on the caller's own expense objects, so the change
				// remains after the call returns. The separate getImageData value can still be
				// sent, because createTravelExpenseSheetNode is called with includeImageData true.
				if (!StringUtils.isEmpty(expense.getImageFileData())) {
					// Don't bother with the image data during commit
					expense.setImageFileData(null);
				}
			}
			
			Element travelExpenseSheetElement = createTravelExpenseSheetNode(document, timeReport.getTravelExpenseSheet(), true);
			timereportElement.appendChild(travelExpenseSheetElement);
		}
		
		
		// Assembly runs inside out: Timereport into Object, Object into Body, then Body becomes
		// the document element. DOM allows building the subtree before its root is attached.
		objectElement.appendChild(timereportElement);
		rootElement.appendChild(objectElement);
		document.appendChild(rootElement);

		String xml;
        try
        {
        	// Serialization failures are rethrown as XmlException with the expired-session flag
        	// false, so callers handle them like a service error.
        	xml = XMLHelper.transformDOMDocument(document);
        }
        catch (TransformerException e)
        {
	        throw new XmlException(e.getMessage(), false);
        }
        
		String xmlText = connect.post(xml);

		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);

		String errorID = null;
		// Starts as an empty string, so a reply without committedObjectID returns "" rather than
		// null.
		String commitObjectID = "";
		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (node.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
			else if (node.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
			else if (node.getNodeName() == "committedObjectID")
				commitObjectID = node.getFirstChild().getNodeValue();
			else if (node.getNodeName() == "error")
			{
				// In commit replies, error carries an id and errorText carries the message, unlike
				// the read methods where error holds the message itself. Two known ids get fixed
				// English titles, matched ignoring case, and any other id becomes its own title:
				// mandatoryNoteForObjectWhenReportingOvertime yields "Object Note Required", while
				// an unknown id foo yields the title foo.
				errorID = node.getFirstChild().getNodeValue();
				if (errorID.equalsIgnoreCase("mandatoryNoteForObjectWhenReportingOvertime"))
					errorTitle = "Object Note Required";
				else if (errorID.equalsIgnoreCase("allowReportingOverExistingReportedTime"))
					errorTitle = "The Times Are Already Reported";
				else
					errorTitle = errorID;
			}
			else if (node.getNodeName() == "errorText")
				errorMsg = node.getFirstChild().getNodeValue();
		}

		// Any error element sets errorTitle, so FWControlledError is thrown whenever the reply has
		// isError, an error id and an errorText. The XmlException below runs only when the error
		// id is missing, and neither is thrown without errorText.
		if (isError && errorMsg != null && errorTitle != null)
			throw new FWControlledError(errorID, errorTitle, errorMsg);		

		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return commitObjectID;
	}
	
	/**
	 * Posts a ValidateTravelExpenseSheet request holding the sheet without image data and returns
	 * the sheet the service sends back, parsed by parseTravelExpenseSheet, or null if the reply
	 * holds no TravelExpenseSheet element. Errors follow commitTimeReport's rules, except that the
	 * error id is used directly as the title, so FWControlledError is thrown whenever isError,
	 * error and errorText are all present.
	 */
	public static TravelExpenseSheet validateTravelExpenseSheet(String sessionId, String authToken, TravelExpenseSheet sheet) throws IOException, SAXException, ParserConfigurationException, XmlException, FWControlledError
	{
		// <Body>
        //   <Request>ValidateTravelExpenseSheet</Request>
	    //   <sessionID>...</sessionID>
		//   <TravelExpenseSheet>
		// </Body>
		
        // Build up xml with XML-API.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document document = dbf.newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        requestElement.setTextContent("ValidateTravelExpenseSheet");
        rootElement.appendChild(requestElement);
        
        Element sessionIDElement = document.createElement("sessionID");
        sessionIDElement.setTextContent(sessionId);
        
        rootElement.appendChild(sessionIDElement);

        // includeImageData false keeps expense image payloads out of validation; the imageFileName
        // element is still written.
        Element sheetElement = createTravelExpenseSheetNode(document, sheet, false);
        rootElement.appendChild(sheetElement);
        
		document.appendChild(rootElement);
		
        // The connection is created only after the request document is built, so a
        // ParserConfigurationException from the builder leaves no FWConnect created.
        FWConnect connect = new FWConnect(authToken);

		String xml;
        try
        {
        	xml = XMLHelper.transformDOMDocument(document);
        }
        catch (TransformerException e)
        {
	        throw new XmlException(e.getMessage(), false);
        }
        
        String xmlText = connect.post(xml);
        
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc( reader);
		
		TravelExpenseSheet result = null;
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;
        String errorTitle = null;
        String errorID = null;

		NodeList list = doc.getElementsByTagName("*");
		int n = list.getLength();
		for (int i = 0; i < n; i++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (node.getNodeName() == "isError")
				isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
			else if (node.getNodeName() == "isExpiredSession")
				isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
			else if (node.getNodeName() == "error")
			{
				errorID = node.getFirstChild().getNodeValue();
				errorTitle = errorID;
			}
			else if (node.getNodeName() == "errorText")
				errorMsg = node.getFirstChild().getNodeValue();
			else if (node.getNodeName() == "TravelExpenseSheet"){
				// Every TravelExpenseSheet in the reply is parsed and overwrites result, so the
				// last one in document order is returned. Its nested Drive, CashAdvance and
				// Expense elements are also visited by this walk but match no branch.
				result = parseTravelExpenseSheet((Element)node);
			}
		}

		if (isError && errorMsg != null && errorTitle != null)
			throw new FWControlledError(errorID, errorTitle, errorMsg);		

		if (isError && errorMsg != null)
			throw new XmlException(errorMsg, isExpiredSession);
		return result;
	}
	
	/**
	 * Writes a TravelExpenseSheet element for a request: the sheet's header fields, then one
	 * Drive, CashAdvance and Expense child per list entry, in list order. The element is created
	 * by the given document but not attached; callers append it where their request expects it.
	 * Status, the totals and the readonly and new flags read by parseTravelExpenseSheet are not
	 * written back.
	 */
	private static Element createTravelExpenseSheetNode(Document document, TravelExpenseSheet sheet, boolean includeImageData)
	{
		Element sheetElement = document.createElement("TravelExpenseSheet");
		String travelExpenseSheetID = sheet.getTravelExpenseSheetID();
		// A missing sheet id is sent as an empty string, so a new sheet still gets a
		// travelExpenseSheetID element; the other header fields go to createTextElem as they are.
		if (travelExpenseSheetID == null)
			travelExpenseSheetID = "";
		
		sheetElement.appendChild(XMLHelper.createTextElem(document, "travelExpenseSheetID", travelExpenseSheetID));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "startDateAndTime", sheet.getStartDateAndTime()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "stopDateAndTime", sheet.getStopDateAndTime()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "destination", sheet.getDestination()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "note", sheet.getNote()));
		
		// Non-string values such as flags and day counts are passed straight to createTextElem,
		// which does their conversion to text.
		sheetElement.appendChild(XMLHelper.createTextElem(document, "allowPerDiem", sheet.isAllowPerDiem()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "usePerDiem", sheet.isUsePerDiem()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "breakfastDays", sheet.getBreakfastDays()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "lunchDays", sheet.getLunchDays()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "dinnerDays", sheet.getDinnerDays()));
		sheetElement.appendChild(XMLHelper.createTextElem(document, "abroad", sheet.isAbroad()));
		
		sheetElement.appendChild(XMLHelper.createTextElem(document, "cpr", sheet.getCpr()));
			
		for (TravelExpenseDrive drive : sheet.getDrives())
		{
			Element driveElemnt = document.createElement("Drive");

			driveElemnt.appendChild(XMLHelper.createTextElem(document, "driveID", drive.getDriveID()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "from", drive.getFrom()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "to", drive.getTo()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "km", drive.getKm()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "numberplate", drive.getNumberplate()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "ownCar", drive.isOwnCar()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "total", drive.getTotal()));
			driveElemnt.appendChild(XMLHelper.createTextElem(document, "note", drive.getNote()));
			
			sheetElement.appendChild(driveElemnt);
		}
		
		for (TravelExpenseCashAdvance cashAdvance : sheet.getCashAdvances())
		{
			Element cashAdvanceElemnt = document.createElement("CashAdvance");

			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "cashAdvanceID", cashAdvance.getCashAdvanceID()));
			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "amount", cashAdvance.getAmount()));
			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "amountReturned", cashAdvance.getAmountReturned()));
			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "currency", cashAdvance.getCurrency()));
			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "fromCard", cashAdvance.isFromCard()));
			cashAdvanceElemnt.appendChild(XMLHelper.createTextElem(document, "note", cashAdvance.getNote()));
			
			sheetElement.appendChild(cashAdvanceElemnt);
		}
		
		for (TravelExpenseExpense expense : sheet.getExpenses())
		{
			Element expenseElemnt = document.createElement("Expense");
			
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "expenseID", expense.getExpenseID()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "type", expense.getType()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "amount", expense.getAmount()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "currency", expense.getCurrency()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "number", expense.getNumber()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "cardPayment", expense.isCardPayment()));
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "note", expense.getNote()));
			
			// Image data is added only when the caller asks for it and the expense has some. The
			// element name carries the expense id as a suffix: expense id 42 gives imagedata42,
			// while an empty or null id gives plain imagedata.
			if (includeImageData && !StringUtils.isEmpty(expense.getImageData())) {
				
				String nodeName = "imagedata";
				if (!StringUtils.isEmpty(expense.getExpenseID()))
					nodeName += expense.getExpenseID();
				
				expenseElemnt.appendChild(XMLHelper.createTextElem(document, nodeName, expense.getImageData()));
			}
			// imageFileName is written whether or not image data was included.
			expenseElemnt.appendChild(XMLHelper.createTextElem(document, "imageFileName", expense.getImageFileName()));
			sheetElement.appendChild(expenseElemnt);
		}
		
		return sheetElement;
	}
	
	/**
	 * Builds a TravelExpenseSheet from its element: header values first, then Drive, CashAdvance
	 * and Expense children appended to the sheet's own lists. Flags pass "0" (false) as default
	 * text, while the day counts pass none. Money amounts and totals stay strings exactly as the
	 * service sent them.
	 */
	private static TravelExpenseSheet parseTravelExpenseSheet(Element node)
	{
		TravelExpenseSheet sheet = new TravelExpenseSheet();
		
        String travelExpenseSheetID = XMLHelper.getNodeValue(node, "travelExpenseSheetID");
        String status = XMLHelper.getNodeValue(node, "status");
        boolean isReadonly = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "isReadonly", "0"));
        boolean isNew = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "isNew", "0"));
        String destination = XMLHelper.getNodeValue(node, "destination");
        String cpr = XMLHelper.getNodeValue(node, "cpr");
        String number = XMLHelper.getNodeValue(node, "number");
        String totalTime = XMLHelper.getNodeValue(node, "totalTime");
        String perDiemTotal = XMLHelper.getNodeValue(node, "perDiemTotal");
        String drivingTotal = XMLHelper.getNodeValue(node, "drivingTotal");
        String cashAdvancesTotal = XMLHelper.getNodeValue(node, "cashAdvancesTotal");
        String expensesTotal = XMLHelper.getNodeValue(node, "expensesTotal");
        String total = XMLHelper.getNodeValue(node, "total");
        String startDateAndTime = XMLHelper.getNodeValue(node, "startDateAndTime");
        String stopDateAndTime = XMLHelper.getNodeValue(node, "stopDateAndTime");
        boolean allowPerDiem = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "allowPerDiem", "0"));
        boolean usePerDiem = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "usePerDiem", "0"));
        boolean abroad = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "abroad", "0"));
        int breakfastDays = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "breakfastDays"));
        int lunchDays = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "lunchDays"));
        int dinnerDays = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "dinnerDays"));
        String note = XMLHelper.getNodeValue(node, "note");
        
        // Every field is set even when absent from the reply, so a missing text field takes
        // whatever getNodeValue returns for a missing name.
        sheet.setTravelExpenseSheetID(travelExpenseSheetID);
        sheet.setStatus(status);
        sheet.setReadonly(isReadonly);
        sheet.setNew(isNew);
        sheet.setDestination(destination);
        sheet.setCpr(cpr);
        sheet.setNumber(number);
        sheet.setTotalTime(totalTime);
        sheet.setPerDiemTotal(perDiemTotal);
        sheet.setDrivingTotal(drivingTotal);
        sheet.setCashAdvancesTotal(cashAdvancesTotal);
        sheet.setExpensesTotal(expensesTotal);
        sheet.setTotal(total);
        sheet.setStartDateAndTime(startDateAndTime);
        sheet.setStopDateAndTime(stopDateAndTime);
        sheet.setAllowPerDiem(allowPerDiem);
        sheet.setUsePerDiem(usePerDiem);
        sheet.setAbroad(abroad);
        sheet.setBreakfastDays(breakfastDays);
        sheet.setLunchDays(lunchDays);
        sheet.setDinnerDays(dinnerDays);
        sheet.setNote(note);
		
        // Descendant search in document order; adding through getDrives() relies on a new
        // TravelExpenseSheet already holding mutable lists, and the same holds for cash advances
        // and expenses below.
        NodeList children = node.getElementsByTagName("Drive");
        
        for (int i = 0; i < children.getLength(); i++){
        	TravelExpenseDrive drive  = parseDrive((Element)children.item(i));
        	sheet.getDrives().add(drive);
        }
        
        children = node.getElementsByTagName("CashAdvance");
        
        for (int i = 0; i < children.getLength(); i++){
        	TravelExpenseCashAdvance cashAdvance  = parseCashAdvance((Element)children.item(i));
        	sheet.getCashAdvances().add(cashAdvance);
        }
        
        children = node.getElementsByTagName("Expense");
        
        for (int i = 0; i < children.getLength(); i++){
        	TravelExpenseExpense expense = parseExpense((Element)children.item(i));
        	sheet.getExpenses().add(expense);
        }
		
		return sheet;
	}
	
	/**
	 * Maps a Drive element; km is parsed as an int while total stays text, and ownCar passes "1"
	 * (true) as default text where the other flags in this file pass "0".
	 */
	private static TravelExpenseDrive parseDrive(Element node)
	{
		TravelExpenseDrive drive = new TravelExpenseDrive();

		String driveID = XMLHelper.getNodeValue(node, "driveID");
		String from = XMLHelper.getNodeValue(node, "from");
		String to = XMLHelper.getNodeValue(node, "to");
		int km = FWTypesHelper.getInteger(XMLHelper.getNodeValue(node, "km"));
		String numberplate = XMLHelper.getNodeValue(node, "numberplate");
		boolean ownCar = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "ownCar", "1"));
		String total = XMLHelper.getNodeValue(node, "total");
		String note = XMLHelper.getNodeValue(node, "note");

		drive.setDriveID(driveID);
		drive.setFrom(from);
		drive.setTo(to);
		drive.setKm(km);
		drive.setNumberplate(numberplate);
		drive.setOwnCar(ownCar);
		drive.setTotal(total);
		drive.setNote(note);

		return drive;
	}
	
	/**
	 * Maps a CashAdvance element, keeping amounts and currency as text; fromCard passes "0" as
	 * default text.
	 */
	private static TravelExpenseCashAdvance parseCashAdvance(Element node)
	{
		TravelExpenseCashAdvance cashAdvance = new TravelExpenseCashAdvance();

		String cashAdvanceID = XMLHelper.getNodeValue(node, "cashAdvanceID");
		String amount = XMLHelper.getNodeValue(node, "amount");
		String amountReturned = XMLHelper.getNodeValue(node, "amountReturned");
		String currency = XMLHelper.getNodeValue(node, "currency");
		boolean fromCard = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "fromCard", "0"));
		String note = XMLHelper.getNodeValue(node, "note");

		cashAdvance.setCashAdvanceID(cashAdvanceID);
		cashAdvance.setAmount(amount);
		cashAdvance.setAmountReturned(amountReturned);
		cashAdvance.setCurrency(currency);
		cashAdvance.setFromCard(fromCard);
		cashAdvance.setNote(note);

		return cashAdvance;
	}
	
	/**
	 * Maps an Expense element; amounts stay text and cardPayment passes "0" as default text.
	 */
	private static TravelExpenseExpense parseExpense(Element node)
	{
		TravelExpenseExpense expense = new TravelExpenseExpense();

		String expenseID = XMLHelper.getNodeValue(node, "expenseID");
		String type = XMLHelper.getNodeValue(node, "type");
		String amount = XMLHelper.getNodeValue(node, "amount");
		String currency = XMLHelper.getNodeValue(node, "currency");
		String number = XMLHelper.getNodeValue(node, "number");
		boolean cardPayment = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(node, "cardPayment", "0"));
		String imageFileName = XMLHelper.getNodeValue(node, "imageFileName");
		String imageFileData = XMLHelper.getNodeValue(node, "imageFileData");
		String note = XMLHelper.getNodeValue(node, "note");
		
		expense.setExpenseID(expenseID);
		expense.setType(type);
		expense.setAmount(amount);
		expense.setCurrency(currency);
		expense.setNumber(number);
		expense.setCardPayment(cardPayment);
		expense.setImageFileName(imageFileName);
		// Image file data is set only when non-empty, so an absent or empty imageFileData leaves
		// whatever a new TravelExpenseExpense holds.
		if (!StringUtils.isEmpty(imageFileData))
			expense.setImageFileData(imageFileData);
		expense.setNote(note);

		return expense;
	}
}
