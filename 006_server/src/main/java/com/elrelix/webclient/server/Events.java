/*
 * Server-side gateway that turns event and booking operations into XML requests posted through
 * FWConnect, and maps the XML replies into shared transfer objects. The public request methods
 * each send the caller's session ID with the auth token, parse the reply into a DOM and walk every
 * element in document order, picking fields by tag name. Errors are not raised during the walk:
 * isError, isExpiredSession and the error text are collected first and turned into an exception
 * only after the whole reply is read, so partial results are dropped. The booking structure lists
 * are the one piece of shared state, cached in static fields across all callers and refreshed by
 * timestamp. Commits pass through commitBooking, which may rebase times for a day move, and then
 * doCommit, which builds its request as a DOM tree while the other methods concatenate strings or
 * pass name and value lists.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.InfoMessage;
import com.elrelix.webclient.shared.ListHelper;
import com.elrelix.webclient.shared.ShiftAvailability;
import com.elrelix.webclient.shared.booking.Binder;
import com.elrelix.webclient.shared.booking.Booking;
import com.elrelix.webclient.shared.booking.BookingCommitResponse;
import com.elrelix.webclient.shared.booking.BookingInvolved;
import com.elrelix.webclient.shared.booking.BookingName;
import com.elrelix.webclient.shared.booking.BookingNamePredefObject;
import com.elrelix.webclient.shared.booking.BookingProject;
import com.elrelix.webclient.shared.booking.BookingStage;
import com.elrelix.webclient.shared.booking.BookingStructure;
import com.elrelix.webclient.shared.booking.BookingType;
import com.elrelix.webclient.shared.booking.DayPlanNode;
import com.elrelix.webclient.shared.booking.DayPlanObject;
import com.elrelix.webclient.shared.booking.DayPlansInfo;
import com.elrelix.webclient.shared.booking.EventCommitConflicts;
import com.elrelix.webclient.shared.booking.EventConflict;
import com.elrelix.webclient.shared.booking.EventObject;
import com.elrelix.webclient.shared.booking.EventSheetObject;
import com.elrelix.webclient.shared.booking.EventSheetsInfo;
import com.elrelix.webclient.shared.booking.EventsInfo;
import com.elrelix.webclient.shared.booking.EventsObjectProperties;
import com.elrelix.webclient.shared.booking.PersonnelType;
import com.elrelix.webclient.shared.booking.RequestStatus;
import com.elrelix.webclient.shared.booking.RequestUser;
import com.elrelix.webclient.shared.exceptions.ConnectionException;
import com.elrelix.webclient.shared.exceptions.FWControlledError;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;
import com.elrelix.webclient.shared.user.ProfileProperty;
import com.elrelix.webclient.shared.user.ProfileProperty.TypeDef;
import com.elrelix.webclient.shared.user.User;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static members, so every caller from every session shares the cached booking
 * structure kept below.
 */
public final class Events {
	
	/**
	 * Last booking structure returned by getBookingStructures; it stays null until a reply leads
	 * to a rebuild, and it is read and written only inside that synchronized method.
	 */
	private static BookingStructure bookingStructure = null;
	/**
	 * Timestamp of the cached structure as last reported by the backend; it is sent back as
	 * cacheTimeStamp and is only ever replaced by a non-null reply timestamp.
	 */
	private static DateTime bookingStructureCacheTimeStamp = null;
	
	/**
	 * Selects which view GetEvents returns; getEvents, getEventSheet and getDayPlans each pass one
	 * fixed mode.
	 */
	public enum EventsDisplayMode { EVENT_LIST, EVENT_SHEET, DAY_PLAN }
	/**
	 * Maps each display mode to the displayMode text sent in GetEvents requests; it is filled once
	 * in the static block, so a new enum constant needs an entry here or get would yield null.
	 */
	private static Map<EventsDisplayMode, String> displayModeMap = new HashMap<EventsDisplayMode, String>();
	static {
		displayModeMap.put(EventsDisplayMode.EVENT_LIST, "eventList");
		displayModeMap.put(EventsDisplayMode.EVENT_SHEET, "eventSheet");
		displayModeMap.put(EventsDisplayMode.DAY_PLAN, "dayPlan");
	}

	private static String prepareGetEventsCall(String sessionID, String objectID, FWObjectType objectType, 
												EventsDisplayMode displayMode, List<String> days ) {

		// The name and value lists are kept in step by position, so each name pairs with the value
		// at the same index; inclUserShifts is always sent as 1.
		List<String> nodes = ListHelper.asList("sessionID", "objectID", "objectType", "displayMode", "inclUserShifts");
		List<String> values = ListHelper.asList(sessionID, objectID, FWObjectTypeHelper.parseType(objectType), 
												displayModeMap.get(displayMode), "1");
		// Each day adds one more day name and value pair, so three days give eight pairs in total,
		// and an empty list sends no day element at all.
		for (String day : days) {
			nodes.add("day");
			values.add(day);
		}
		
		return XMLHelper.createRequest("GetEvents", nodes, values);
	}
	
	/**
	 * Requests the DAY_PLAN view for the given days and collects one DayPlanObject per DayPlan
	 * element, plus day notes that pass the day check. Error flags gathered during the walk become
	 * an XmlException only after the reader is closed.
	 */
	public static DayPlansInfo getDayPlans(User user, String objectId, FWObjectType objectType, List<String> days) 
			throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(user.getAuthToken());

		String xml = prepareGetEventsCall(user.getSessionID(), objectId, objectType, 
										  EventsDisplayMode.DAY_PLAN, days);
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		DayPlansInfo dayPlansInfo = new DayPlansInfo();
		
		// Used only to check day-note days. SimpleDateFormat is lenient by default and parse reads
		// from the start of the text, so this rejects only text whose beginning does not fit
		// year-month-day; a local instance avoids sharing a SimpleDateFormat, which is not
		// thread-safe, between calls.
		SimpleDateFormat formatValidation = new SimpleDateFormat("yyyy-MM-dd");
		
		// getElementsByTagName with the wildcard returns every element of the reply at every depth
		// in document order, so an element is matched by its name wherever it sits, and the
		// children of a DayPlan are visited again after the DayPlan itself.
		NodeList list = doc.getElementsByTagName("*");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					// Each flag is read from its first child's text; the isError, isExpiredSession
					// and error branches follow this same pattern in every request method of this
					// class.
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("ViewGroup") || node.getNodeName().equals("Object")
						|| node.getNodeName().equals("ObjectClass")) {
					// continue only passes over these elements themselves; their descendants still
					// come later in the flat list and are matched on their own names.
					continue;
				} else if (node.getNodeName().equals("DayPlan")) {
					Element dayPlanElement = (Element) node;
					
					// The day comes from the DayPlan's day child and, unlike day notes, is not
					// checked against the year-month-day format.
					String day = XMLHelper.getNodeValue(dayPlanElement, "day");
					DayPlanObject dayPlan = new DayPlanObject();
					dayPlan.setDay(day);
					
					// Searches all descendants named DayPlanNodes, then takes only the direct
					// DayPlanNode children of each, so DayPlanNode elements nested deeper than
					// that are not parsed here.
					NodeList dayPlanNodesList = dayPlanElement.getElementsByTagName("DayPlanNodes");
					for (int j = 0; j < dayPlanNodesList.getLength(); j++) {
						Node dayPlanNodesNode = dayPlanNodesList.item(j);
						if (dayPlanNodesNode.getNodeType() == Node.ELEMENT_NODE) {
							Element dayPlanNodesElement = (Element) dayPlanNodesNode;
							NodeList dayPlanNodeList = dayPlanNodesElement.getChildNodes();
							for (int k = 0; k < dayPlanNodeList.getLength(); k++) {
								Node dayPlanNodeNode = dayPlanNodeList.item(k);
								if (dayPlanNodeNode.getNodeType() == Node.ELEMENT_NODE && 
										dayPlanNodeNode.getNodeName().equals("DayPlanNode")) {
									Element dayPlanNodeElement = (Element) dayPlanNodeNode;
									DayPlanNode dayPlanNode = XMLHelper.parseDayPlanNode(dayPlanNodeElement);
									dayPlan.addDayPlanNode(dayPlanNode);
								}
							}
						}
					}
					
					// The plan is added even when it has no DayPlanNode children.
					dayPlansInfo.addDayPlan(dayPlan);
				} else if (node.getNodeName().equals("DayNote")) {
					Element element = (Element) node;
					String day = XMLHelper.getNodeValue(element, "day");
					String note = XMLHelper.getNodeValue(element, "note");
					// A day note with a bad day is logged and dropped; the rest of the reply is
					// still processed.
					try {
						formatValidation.parse(day);
						dayPlansInfo.addDayNote(day, note);
					} catch (ParseException exc) {
						Log.error("Could not parse day note, found invalid day format: " + day);
					}					
				}
			}
		}
		
		// Closing the CharArrayReader only releases its buffer; the DOM has already been built
		// from it.
		reader.close();

		// An error flag without an error message does not throw, and the day plans read so far are
		// returned.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		return dayPlansInfo;
	}
	
	/**
	 * Requests the EVENT_SHEET view for a single day. Event sheet objects are added in reply
	 * order, while Event elements are gathered first, sorted by start time and only then added to
	 * the result.
	 */
	public static EventSheetsInfo getEventSheet(User user, String objectId, FWObjectType objectType, String day) 
			throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(user.getAuthToken());

		// The single day is wrapped in a list so the shared GetEvents builder can be reused; it
		// sends exactly one day element.
		List<String> days = ListHelper.asList(day);

		String xml = prepareGetEventsCall(user.getSessionID(), objectId, objectType, 
										  EventsDisplayMode.EVENT_SHEET, days);		
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		EventSheetsInfo result = new EventSheetsInfo();
		List<EventObject> events = new ArrayList<EventObject>();
		
		SimpleDateFormat formatValidation = new SimpleDateFormat("yyyy-MM-dd");
		
		NodeList list = doc.getElementsByTagName("*");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild()
							.getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("EventSheetObject")) {
					Element element = (Element) node;
					EventSheetObject eventSheetObject = XMLHelper.parseEventSheetNode(element);
					result.getEventSheets().add(eventSheetObject);
				} else if (node.getNodeName().equals("Event")) {
					Element element = (Element) node;
					EventObject event = XMLHelper.parseEventNode(element);
					events.add(event);
				} else if (node.getNodeName().equals("DayNote")) {
					Element element = (Element) node;
					String dayNoteDay = XMLHelper.getNodeValue(element, "day");
					String dayNoteNote = XMLHelper.getNodeValue(element,"note");
					try {
						formatValidation.parse(dayNoteDay);
						result.addDayNote(dayNoteDay, dayNoteNote);
					} catch (ParseException exc) {
						Log.error("Could not parse day note, found invalid day format: " + dayNoteDay);
					}
				}
			}
		}

		// sort the found events in a chronological list
		Collections.sort(events, new Comparator<EventObject>() {
			// Orders by timeIn ascending and puts events without a timeIn after all timed ones;
			// for example start times 9.5, none and 8.0 come out as 8.0, 9.5, none.
			// Collections.sort is stable, so events with equal or missing times keep their reply
			// order.
			@Override
			public int compare(EventObject o1, EventObject o2) {
				Double timeIn1 = (o1.getTimeIn() == null) ? null : o1.getTimeIn().getTime();
				Double timeIn2 = (o2.getTimeIn() == null) ? null : o2.getTimeIn().getTime();

				if (timeIn1 != null && timeIn2 != null) {
					return timeIn1.compareTo(timeIn2);
				} else if (timeIn1 == null && timeIn2 == null) {
					return 0;
				} else if (timeIn1 == null) {
					return 1;
				} else {	// timeIn2 == null
					return -1;
				}
			}
		});
		
		for (EventObject obj : events) {
			result.addEvent(obj);
		}
		
		// The error check runs after the events are sorted and added, so on error the fully built
		// result is discarded.
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}		
		
		return result;
	}
	
	/**
	 * Requests the EVENT_LIST view for the given days and fills an EventsInfo with events in reply
	 * order, the object's create permissions, day notes and the days that have a call sheet.
	 */
	public static EventsInfo getEvents(User user, String objectId, FWObjectType objectType, List<String> days) 
			throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(user.getAuthToken());

	    String xml = prepareGetEventsCall(user.getSessionID(), objectId, objectType, 
			    						  EventsDisplayMode.EVENT_LIST, days);
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		EventsInfo eventsInfo = new EventsInfo();
		
		SimpleDateFormat formatValidation = new SimpleDateFormat("yyyy-MM-dd");
		
		NodeList list = doc.getElementsByTagName("*");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild()
							.getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("Event")) {
					Element element = (Element) node;
					EventObject event = XMLHelper.parseEventNode(element);
					eventsInfo.addEvent(event);
				} else if (node.getNodeName().equals("EventsObjectProperties")) {
					// Each create right is converted from its text by ProfileProperty.convertType,
					// while canBeAddedToTimereport is read as a boolean flag; all six values are
					// then set on a fresh EventsObjectProperties.
					Element element = (Element) node;
					TypeDef createTasks = ProfileProperty.convertType(
							XMLHelper.getNodeValue(element, "createTasks"));
					TypeDef createBookings = ProfileProperty.convertType(
							XMLHelper.getNodeValue(element, "createBookings"));
					TypeDef createPersonnel = ProfileProperty.convertType(
							XMLHelper.getNodeValue(element, "createPersonnel"));
					TypeDef createMaintenance = ProfileProperty.convertType(
							XMLHelper.getNodeValue(element, "createMaintenance"));
					boolean canBeAddedToTimereport = FWTypesHelper.getBoolean(
							XMLHelper.getNodeValue(element, "canBeAddedToTimereport"));
					TypeDef createRequests = ProfileProperty.convertType(
							XMLHelper.getNodeValue(element, "createRequests"));
					EventsObjectProperties eventObjProperties = new EventsObjectProperties();
					eventObjProperties.setCreateTasks(createTasks);
					eventObjProperties.setCreateBookings(createBookings);
					eventObjProperties.setCreatePersonnel(createPersonnel);
					eventObjProperties.setCreateMaintenance(createMaintenance);					
					eventObjProperties.setCanBeAddedToTimereport(canBeAddedToTimereport);
					eventObjProperties.setCreateRequests(createRequests);
					
					eventsInfo.setEventsObjectProperties(eventObjProperties);
				} else if (node.getNodeName().equals("DayNote")) {
					Element element = (Element) node;
					String day = XMLHelper.getNodeValue(element, "day");
					String note = XMLHelper.getNodeValue(element, "note");
					
					try {
						formatValidation.parse(day);
						eventsInfo.addDayNote(day, note);
					} catch (ParseException exc) {
						Log.error("Could not parse day note, found invalid day format: " + day);
					}
				} else if (node.getNodeName().equals("dayWithCallsheet")) {
					String day = node.getFirstChild().getNodeValue();
					
					try {
						formatValidation.parse(day);
						eventsInfo.addCallsheetDay(day);
					} catch (ParseException exc) {
						Log.error("Could not pasrse day note, found invalid day format: " + day);
					}
				}
			}
		}
		
		reader.close();
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		return eventsInfo;
	}

	/**
	 * Sends a GetBooking request and reads only the isTimereported flag from the reply; the result
	 * stays false when the reply has no such element. The body is built by hand here rather than
	 * through XMLHelper.createRequest, so each value goes through escapeXml.
	 */
	public static Boolean getBookingTimeReportStatus(User user, String bookingId, String bookingLineID, String day) 
			throws SAXException, IOException, ParserConfigurationException, XmlException, ParseException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		boolean isTimereported = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(user.getAuthToken());

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					 "<Body><Request>GetBooking</Request><sessionID>" + escapeXml(user.getSessionID()) + "</sessionID>" +
					 "<bookingID>" + escapeXml(bookingId) + "</bookingID>" +
					 "<bookingLineID>" + escapeXml(bookingLineID) + "</bookingLineID>" +
					 "<day>" + escapeXml(day) + "</day>" + "</Body>";
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		NodeList list = doc.getElementsByTagName("*");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild()
							.getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("isTimereported")) {
					isTimereported = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				}
			}
		}
		
		reader.close();
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		return isTimereported;
	}
	
	/**
	 * Sends GetBooking with fetchBinderCustomFields set to 1 and parses the Booking element
	 * together with the user's dayStartsAt setting. With no Booking element in the reply, the
	 * empty Booking created up front is returned; with several, the last one parsed is returned.
	 */
	public static Booking getBooking(User user, String bookingId, String bookingLineID, String day) 
			throws SAXException, IOException, ParserConfigurationException, XmlException, ParseException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(user.getAuthToken());

		
		String xml = XMLHelper.createRequest("GetBooking", 
						"<sessionID>" + escapeXml(user.getSessionID()) + "</sessionID>" +
					 	"<bookingID>" + escapeXml(bookingId) + "</bookingID>" +
					 	"<bookingLineID>" + escapeXml(bookingLineID) + "</bookingLineID>" +
					 	"<day>" + escapeXml(day) + "</day>" + 
					 	"<fetchBinderCustomFields>1</fetchBinderCustomFields>");
		
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		Booking booking = new Booking();	
		
		NodeList list = doc.getElementsByTagName("*");
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("Booking")) {
					Element element = (Element) node;
					// The user's dayStartsAt server setting is handed to the booking parser along
					// with the element.
					double dayStartsAt = user.getServerSettings().getDayStartsAt(); 
					booking =  XMLHelper.parseBookingNode(element, dayStartsAt);
					// fall back to the requested booking line ID when the backend returns none
					if (booking.getBookingLineID().equals("")) {
						booking.setBookingLineID(bookingLineID);
					}
				} 
			}
		}
		
		reader.close();
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		return booking;

	}
	
	/**
	 * Fetches booking names, task and request names, statuses, stages, personnel types, request
	 * users and request groups, using the static cache to avoid replacing unchanged lists. It is
	 * synchronized because it reads and replaces the shared cache fields, so two callers cannot
	 * interleave the timestamp check and the update.
	 */
	public static synchronized BookingStructure getBookingStructures(String sessionId, String authToken) 
			throws ParseException, IOException, SAXException, ParserConfigurationException, XmlException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		
		boolean cacheIsUpdated = false;
		// Starts as the cached timestamp, so a reply without a timeStamp element leaves it
		// unchanged.
		DateTime cacheNewTimeStamp = bookingStructureCacheTimeStamp;
		// With no cached timestamp the literal four-letter text null is sent in cacheTimeStamp.
		String timeStamp = "null";	

		if (bookingStructureCacheTimeStamp != null) { 
			timeStamp = FWTypesHelper.getTimeStampFormatter().format(cacheNewTimeStamp.toDate());  
		}
		
		FWConnect connect = new FWConnect(authToken);
		
		String xml = XMLHelper.createRequest("GetBookingStructures", 
				"<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
				"<cacheTimeStamp>" + timeStamp + "</cacheTimeStamp>");

		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
				
		BookingStructure newBookingStructure = new BookingStructure();
		List<BookingName> bookingNames = new ArrayList<BookingName>();
		List<BookingName> taskNames = new ArrayList<BookingName>();
		List<BookingName> requestNames = new ArrayList<BookingName>();
		List<String> bookingStatus = new ArrayList<String>();	
		List<BookingStage> bookingStages = new ArrayList<BookingStage>();
		List<PersonnelType> personnelTypes = new ArrayList<PersonnelType>();
		List<RequestUser> requestUsers = new ArrayList<RequestUser>();
		List<RequestUser> requestGroups = new ArrayList<RequestUser>();
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("timeStamp")) {
					String timeStampText = node.getFirstChild().getNodeValue();
					cacheNewTimeStamp = FWTypesHelper.getDateTime(timeStampText);
				} else if (node.getNodeName().equals("cacheIsUpToDate")) {
					String cacheIsUpToDate = node.getFirstChild().getNodeValue();
					cacheIsUpdated = FWTypesHelper.getBoolean(cacheIsUpToDate);
				} else if (node.getNodeName().equals("BookingName")) {
					Element element = (Element) node;
					String name = XMLHelper.getNodeValue(element, "name");
					String nameID = XMLHelper.getNodeValue(element, "nameID");
					List<CustomField> customFields = XMLHelper.parseCustomFieldNodes(element);
					List<BookingNamePredefObject> predefObjects = XMLHelper.parsePredefObjectNodes(element);
					BookingName bookingName = new BookingName();
					bookingName.setNameID(nameID);
					bookingName.setName(name);
					bookingName.setCustomFields(customFields);
					bookingName.setPredefObjects(predefObjects);
					bookingNames.add(bookingName);
				} else if (node.getNodeName().equals("TaskName")) {
					Element element = (Element) node;
					String name = XMLHelper.getNodeValue(element, "name");
					String taskType = XMLHelper.getNodeValue(element, "task_type");
					List<CustomField> customFields = XMLHelper.parseCustomFieldNodes(element);
					if (!taskType.equals("request_only")) {
						BookingName taskName = new BookingName();
						taskName.setName(name);
						taskName.setTaskType(taskType);
						taskName.setNameID(name);
						taskName.setCustomFields(customFields);
						taskNames.add(taskName);
					}
					if (!taskType.equals("task_only")) {
						BookingName requestName = new BookingName();
						requestName.setName(name);
						requestName.setTaskType(taskType);
						requestName.setNameID(name);
						requestName.setCustomFields(customFields);
						requestNames.add(requestName);
					}
				} else if (node.getNodeName().equals("BookingStatus")) {
					Element element = (Element) node;
					String name = XMLHelper.getNodeValue(element, "name");
					bookingStatus.add(name);
				} else if (node.getNodeName().equals("BookingStage")) {
					Element element = (Element) node;
					Integer value = FWTypesHelper.getInteger(XMLHelper.getNodeValue(element, "value"));
					String name = XMLHelper.getNodeValue(element, "name");
					bookingStages.add(new BookingStage(value, name));
				} else if (node.getNodeName().equals("PersonnelType")) {
					Element element = (Element) node;
					String name = XMLHelper.getNodeValue(element, "name");
					String number = XMLHelper.getNodeValue(element, "number");
					PersonnelType personnelType = new PersonnelType();
					personnelType.setName(name);
					personnelType.setNumber(number);
					personnelTypes.add(personnelType);
				} else if (node.getNodeName().equals("RequestUser")) {
					Element element = (Element) node;
					String userID = XMLHelper.getNodeValue(element, "userID");
					String userName = XMLHelper.getNodeValue(element, "userName");
					RequestUser requestUser = new RequestUser();
					requestUser.setUserID(userID);
					requestUser.setUserName(userName);
					requestUsers.add(requestUser);
				} else if (node.getNodeName().equals("RequestGroup")) {
					Element element = (Element) node;
					String groupID = XMLHelper.getNodeValue(element, "groupID");
					String groupName = XMLHelper.getNodeValue(element, "groupName");
					RequestUser requestGroup = new RequestUser();
					requestGroup.setUserID(groupID);
					requestGroup.setUserName(groupName);
					requestGroups.add(requestGroup);
				} 
			}
		}
		
	
		// Here any isError throws, even without an error message, and the cache is left as it was.
		if (isError) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		// The timestamps are compared by value. The lists are rebuilt whenever the timestamp
		// changed or the backend did not
		// confirm the cache is up to date. Otherwise the previously cached structure is returned,
		// which can be null on a first call that receives no data.
		if ((bookingStructureCacheTimeStamp == null ? cacheNewTimeStamp != null
				: !bookingStructureCacheTimeStamp.equals(cacheNewTimeStamp)) || !cacheIsUpdated) {
			// A null reply timestamp never clears the stored one, though the lists are still
			// rebuilt.
			if (cacheNewTimeStamp != null) {
				bookingStructureCacheTimeStamp = cacheNewTimeStamp;
			}
			newBookingStructure.setBookingNames(bookingNames);
			newBookingStructure.setBookingStatus(bookingStatus);
			newBookingStructure.setBookingStages(bookingStages);
			newBookingStructure.setTaskNames(taskNames);
			newBookingStructure.setRequestNames(requestNames);
			newBookingStructure.setPersonnelTypes(personnelTypes);
			newBookingStructure.setRequestUsers(requestUsers);
			newBookingStructure.setRequestGroups(requestGroups);
			
			bookingStructure = newBookingStructure;
		}
		// When the cache is current, the lists parsed from this reply are thrown away and the
		// earlier structure is returned.
		return bookingStructure;
	}
	
	/**
	 * Fetches a project's header fields and its binders. Header fields are matched by bare tag
	 * name anywhere in the reply, so any element with the same name outside the skipped binder
	 * entries also sets the project value, and the last one read wins.
	 */
	public static BookingProject getBookingProject(String sessionId, String authToken, String projectId) 
			throws IOException, SAXException, ParserConfigurationException, XmlException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		
		FWConnect connect = new FWConnect(authToken);
		
		String xml = XMLHelper.createRequest("GetBookingProject", 
							"<sessionID>" + escapeXml(sessionId) + "</sessionID>" +
							"<projectID>" + escapeXml(projectId) +"</projectID>");

		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		BookingProject bookingProject = new BookingProject();
		ArrayList<Binder> binders = new ArrayList<Binder>();
		
		NodeList list = doc.getElementsByTagName("*");
	
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("Binder")) {
					Element element = (Element) node;
					String binderID = XMLHelper.getNodeValue(element, "binderID");
					String parentBinderID= XMLHelper.getNodeValue(element, "parentBinderID");
					String name = XMLHelper.getNodeValue(element, "name");

					Binder binder = new Binder();
					binder.setBinderID(binderID);
					binder.setParentBinderID(parentBinderID);
					binder.setName(name);	
					binders.add(binder);
					
					// The counter moves past the next two elements in document order, which are
					// then never matched by the name, number or contact branches below.
					i += 2;		// skip the next two nodes, they belong to this binder
				} else if (node.getNodeName().equals("name")) {
					String name = XMLHelper.getFirstChildValue(node);
					bookingProject.setName(name);
				} else if (node.getNodeName().equals("number")) { 	// an empty or invalid number leaves the project number unset
					try {
						Integer number = FWTypesHelper.getInteger(XMLHelper.getFirstChildValue(node));
						bookingProject.setNumber(number);
					} catch (Exception e) {}	
				} else if (node.getNodeName().equals("contactID")) {
					String contactID = XMLHelper.getFirstChildValue(node);
					bookingProject.setContactID(contactID);
				} else if (node.getNodeName().equals("contactName")) {
					String contactName = XMLHelper.getFirstChildValue(node);
					bookingProject.setContactName(contactName);
				} else if (node.getNodeName().equals("contactCompanyName")) {
					String contactCompanyName = XMLHelper.getFirstChildValue(node);
					bookingProject.setContactCompanyName(contactCompanyName);
				} else if (node.getNodeName().equals("contactCompanyID")) {
					String contactCompanyID = XMLHelper.getFirstChildValue(node);
					bookingProject.setContactCompanyID(contactCompanyID);
				} 
			}
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}

		// Binders are attached only after the error check, so they reach the project only when
		// nothing was thrown.
		bookingProject.setBinders(binders);
		
		return bookingProject;
	}

	/**
	 * Commits a booking; when it is being moved to another day and runs past midnight, its times
	 * are first rebased to start at 0 with the same length. Both paths end in doCommit, and the
	 * passed booking and its involved objects are changed in place.
	 */
	public static BookingCommitResponse commitBooking(String sessionId,
			String authToken, Booking booking) throws IOException,
			SAXException, ParserConfigurationException, XmlException, ConnectionException {

		BookingCommitResponse bookingResponse = null;	
		
		// booking is moved to another day
		if (booking.getMoveToDay() != null) {
			// Only timeIn greater than timeOut counts as crossing midnight; equal times are left
			// as they are.
			if (booking.getTimeIn() > booking.getTimeOut()) {
				// booking crosses midnight: let it start at 0 with the same duration, for the booking and all involved objects
				double diff = booking.getTimeOut() + (24 - booking.getTimeIn());
				booking.setTimeIn(0.0);
				booking.setTimeOut(diff);
				for (BookingInvolved involved : booking.getInvolvedObjects()) {
					involved.setTimeIn(0.0);
					involved.setTimeOut(diff);
				}
			}
			
			bookingResponse = doCommit(sessionId, authToken, booking);

		} else { 
			// no day move, normal commit
			
			bookingResponse = doCommit(sessionId, authToken, booking);
		}
		
		return bookingResponse;
	}
	
	/**
	 * Builds a CommitObject request as a DOM tree of Body, Request, sessionID and an Object
	 * wrapping one Booking element, posts it, and reads back the booking ID, day and any
	 * conflicts. Personnel bookings and all other types write different sets of child elements.
	 */
	private static BookingCommitResponse doCommit(String sessionId,
			String authToken, Booking booking) throws IOException,
			SAXException, ParserConfigurationException, XmlException {

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		
		FWConnect connect = new FWConnect(authToken);
		
		// generate XML request		
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element bookingElement;
		Element rootElement = document.createElement("Body");
	
		Element requestElement = document.createElement("Request");
		requestElement.setTextContent("CommitObject");
		rootElement.appendChild(requestElement);
	
		Element sessionElement = document.createElement("sessionID");
		// setTextContent stores plain text that the serializer escapes when writing, so no
		// escapeXml call is needed anywhere in this DOM-built request.
		sessionElement.setTextContent(sessionId);
		rootElement.appendChild(sessionElement);
	
		Element objectElement = document.createElement("Object");
	
		bookingElement = document.createElement("Booking");
		// Personnel bookings carry times, personnel type, days, booking line and note, but no
		// name, status, involved objects or custom fields.
		if (booking.getType() == BookingType.PERSONNEL) {
			// A missing or empty booking ID is sent as new.
			bookingElement.appendChild(document.createElement("bookingID")).setTextContent(
					booking.getBookingID() == null || booking.getBookingID().isEmpty() ? "new" : booking.getBookingID()
			);
			bookingElement.appendChild(document.createElement("timeIn")).setTextContent(String.valueOf(booking.getTimeIn()));
			bookingElement.appendChild(document.createElement("timeOut")).setTextContent(String.valueOf(booking.getTimeOut()));		
			// allDay appears only when the booking is an all-day event.
			if (booking.isAllDayEvent()) {
				bookingElement.appendChild(document.createElement("allDay")).setTextContent(FWTypesHelper.toBoolean(booking.isAllDayEvent()) + "");
			}
			bookingElement.appendChild(document.createElement("personnelTypeNumber")).
										setTextContent(booking.getPersonnelTypeNumber());
			bookingElement.appendChild(document.createElement("parentType")).
										setTextContent(BookingType.parseType(booking.getType()));
			bookingElement.appendChild(document.createElement("day")).setTextContent(booking.getDay());
			// if not empty, add days of occurrence
			for (String day : calculateDaysOfOccurrence(booking)) {
				bookingElement.appendChild(document.createElement("occursOnDay")).setTextContent(day);
			}
			
			// without a booking line ID, the creator's ID is used
			String bookingLineID = booking.getBookingLineID();
			if (bookingLineID == null || bookingLineID.isEmpty()) {
				bookingLineID = booking.getCreatedByID(); 
			}
			// explict set booking line ID
			bookingElement.appendChild(document.createElement("bookingLineID")).
										setTextContent(bookingLineID);
	
			bookingElement.appendChild(document.createElement("note"))
								.setTextContent(booking.getNote());
		} else {
	
			// For all other types every listed element is written even when its value is null or
			// empty; only stageValue, requestStatus and moveToDay are left out when unset, and the
			// request user and group loops write nothing for empty lists.
			bookingElement.appendChild(document.createElement("createdByID")).
					setTextContent(booking.getCreatedByID());
			bookingElement.appendChild(document.createElement("timeIn")).
					setTextContent(String.valueOf(booking.getTimeIn()));
			bookingElement.appendChild(document.createElement("timeOut")).
					setTextContent(String.valueOf(booking.getTimeOut()));
			bookingElement.appendChild(document.createElement("bookingID")).
					setTextContent(booking.getBookingID());
	
			bookingElement.appendChild(document.createElement("parentType")).
					setTextContent(BookingType.parseType(booking.getType()));
			
			// The day element is always present; its text is set only for a non-null day.
			Element dayNode = document.createElement("day");
			if (booking.getDay() != null) {
				dayNode.setTextContent(booking.getDay());
			}
			bookingElement.appendChild(dayNode);
				// if not empty, add days of occurrence
			for (String day : calculateDaysOfOccurrence(booking)) {
				bookingElement.appendChild(document.createElement("occursOnDay")).setTextContent(day);
			}
			bookingElement.appendChild(document.createElement("name")).
					setTextContent(booking.getName());
			bookingElement.appendChild(document.createElement("status")).
				setTextContent(booking.getStatus());			
			if (booking.getStageValue() != null) {
				bookingElement.appendChild(document.createElement("stageValue")).
				setTextContent(Integer.toString(booking.getStageValue()));
			}
			// Request users and groups are sent by ID only, one element per entry.
			for (RequestUser user : booking.getRequestUsers()) {
				bookingElement.appendChild(document.createElement("requestUser")).
					setTextContent(user.getUserID());
			}
			for (RequestUser group : booking.getRequestGroups()) {
				bookingElement.appendChild(document.createElement("requestGroup")).
					setTextContent(group.getUserID());
			}
	
			bookingElement.appendChild(document.createElement("parentID")).setTextContent(
					booking.getParentID());
	
			bookingElement.appendChild(document.createElement("projectBinderID")).setTextContent(
					booking.getProjectBinderID());
	
			bookingElement.appendChild(document.createElement("nameID")).setTextContent(
					booking.getNameID());
			bookingElement.appendChild(document.createElement("bookingLineID")).setTextContent(
					booking.getBookingLineID());
	
			bookingElement.appendChild(document.createElement("note")).setTextContent(
					booking.getNote());
			
			bookingElement.appendChild(document.createElement("maxApprovalTime")).
				setTextContent(Integer.toString(booking.getMaxApprovalTime()));
			
			RequestStatus requestStatus = booking.getRequestStatus();
			if (requestStatus != null) {
				bookingElement.appendChild(document.createElement("requestStatus")).
					setTextContent(RequestStatus.parseRequestStatus(requestStatus));
				// only add this node if actually set by the booking
			}
			if (booking.getMoveToDay() != null) {
				bookingElement.appendChild(document.createElement("moveToDay")).
				setTextContent(booking.getMoveToDay());
			}
			// Involved times come from each BookingInvolved, so a midnight rebase made in
			// commitBooking is what gets sent here.
			for (BookingInvolved involved : booking.getInvolvedObjects()) {
				Element involvedElement = document.createElement("Involved");
	
				involvedElement.appendChild(document.createElement("objectClassID")).setTextContent(
						involved.getObjectClassID());
				involvedElement.appendChild(document.createElement("activityID")).setTextContent(
						involved.getActivityID());
				involvedElement.appendChild(document.createElement("note")).setTextContent(
						involved.getNote());
				involvedElement.appendChild(document.createElement("timeIn")).setTextContent(
						String.valueOf(involved.getTimeIn()));
				involvedElement.appendChild(document.createElement("objectID")).setTextContent(
						involved.getObjectID());
				involvedElement.appendChild(document
						.createElement("timeOut")).setTextContent(
						String.valueOf(involved.getTimeOut()));
				involvedElement.appendChild(document.createElement("objectType"))
						.setTextContent(
								FWObjectTypeHelper.parseType(involved
										.getObjectType()));
				involvedElement.appendChild(document.createElement("bookingLineID"))
						.setTextContent(involved.getBookingLineID());
				bookingElement.appendChild(involvedElement);
			}
	
			for (CustomField custom : booking.getCustomFields()) {
				Element customElem = document.createElement("CustomField");
				customElem.appendChild(document.createElement("value")).
						setTextContent(custom.getValue());
				customElem.appendChild(document.createElement("label")).
						setTextContent(custom.getLabel());
	
				bookingElement.appendChild(customElem);
			}
		}
	
		objectElement.appendChild(bookingElement);
		rootElement.appendChild(objectElement);
	
		document.appendChild(rootElement);
	
		String xml;
		try {
			// Serialization failures are reported as an XmlException with the session flag false,
			// so callers treat them like a backend error rather than an expired session.
			xml = XMLHelper.transformDOMDocument(document);
		} catch (TransformerException e) {
			throw new XmlException(e.getMessage(), false);
		}
		
		String xmlText = connect.post(xml);
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
	
		BookingCommitResponse bookingResponse = new BookingCommitResponse();
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	
				// Conflict entries are collected from every Conflict element in the whole reply,
				// not only those inside this EventCommitConflicts element.
				if (node.getNodeName().equals("EventCommitConflicts")) {
					Element element = (Element) node;
					
					EventCommitConflicts conflicts = new EventCommitConflicts();
					
					String header = XMLHelper.getNodeValue(element, "header");
					String status = XMLHelper.getNodeValue(element, "status");
					
					NodeList conflictsDetailsNodes = doc.getElementsByTagName("Conflict");
					List<EventConflict> conflictsList = new ArrayList<EventConflict>();
					for (int conflictsDetailsIndex = 0; conflictsDetailsIndex < conflictsDetailsNodes.getLength(); conflictsDetailsIndex++) {
						Node conflictNode = conflictsDetailsNodes.item(conflictsDetailsIndex);
						Element conflictElement = (Element) conflictNode;
						EventConflict conflictItem = new EventConflict();
						conflictItem.setHeader(XMLHelper.getNodeValue(conflictElement, "header"));
						conflictItem.setEventType(XMLHelper.getNodeValue(conflictElement, "eventType"));
						conflictItem.setDay(XMLHelper.getNodeValue(conflictElement, "day"));	
						conflictItem.setEventID(XMLHelper.getNodeValue(conflictElement, "eventID"));	
						conflictsList.add(conflictItem);

					}
					conflicts.setHeader(header);
					conflicts.setStatus(status);
					conflicts.setConflicts(conflictsList);
					bookingResponse.setConflicts(conflicts);
				} else if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("bookingID")) {
					String bookingID = node.getFirstChild().getNodeValue();
					bookingResponse.setBookingID(bookingID);
				} else if (node.getNodeName().equals("day")) {
					String day = node.getFirstChild().getNodeValue();
					bookingResponse.setDay(day);
				} else if (node.getNodeName().equals("UserInfoMessage")) {
					// log information, but do not propagate to GUI
					InfoMessage message = XMLHelper.getInfoMessage((Element)node);
					Log.debug("Received InfoMessage: " + message.getTitle() + " / " + message.getMessage()); 
				}
			}
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		// When the reply carries no bookingID or day, those fields stay as a new
		// BookingCommitResponse holds them.
		return bookingResponse;
	}
	
	/**
	 * Sends DeleteBooking, adding bookingLineID only when one is given. The result is !isError,
	 * and since a flagged error with a message throws, false is returned only when isError is set
	 * without an error message.
	 */
	public static Boolean deleteBooking(String sessionId, String authToken, String bookingId, String bookingLineId)
		    throws IOException, SAXException, ParserConfigurationException, XmlException {

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);

		String request = "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + "<bookingID>" + escapeXml(bookingId) + "</bookingID>";
		if (bookingLineId != null && !bookingLineId.isEmpty()) {
			request += "<bookingLineID>" + escapeXml(bookingLineId) + "</bookingLineID>";
		}

		String xmlText = connect.post(XMLHelper.createRequest("DeleteBooking", request));
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} 
			}
		}

		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}				
		
		return !isError;
	}
	
	/**
	 * Sends SetShiftAvailability and returns the new event ID and availability reported back;
	 * either field missing from the reply is left unset on the returned object.
	 */
	public static ShiftAvailability updateShiftAvailability(String sessionId, String authToken, String eventId, boolean userIsAvailable)
	    throws IOException, SAXException, ParserConfigurationException, XmlException {

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);

		String request = "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
						 "<eventID>" + escapeXml(eventId) + "</eventID>" +
						 "<userIsAvailable>" + FWTypesHelper.toBoolean(userIsAvailable) + "</userIsAvailable>";

		String xmlText = connect.post(XMLHelper.createRequest("SetShiftAvailability", request));
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		ShiftAvailability shiftAvailability = new ShiftAvailability();
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("newEventID")) {
					String newEventID = node.getFirstChild().getNodeValue();
					shiftAvailability.setNewEventID(newEventID);
				} else if (node.getNodeName().equals("newUserIsAvailable")) {
					String newUserIsAvailable = node.getFirstChild().getNodeValue();
					shiftAvailability.setNewUserIsAvailable(FWTypesHelper.getBoolean(newUserIsAvailable));
				} 
			}
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}		
		
		return shiftAvailability;
	}	
	
	/**
	 * Here the error element holds an error ID and errorText holds the message. When both are
	 * present the call throws FWControlledError; for example the ID mandatoryNoteWhenDeclining
	 * gets the title Decline Note Required, and any other ID is used as its own title.
	 */
	public static void setBookingAcceptStatus(String sessionId, String authToken, String eventId, 
				String bookingLineId, boolean acceptStatus) 
						throws IOException, SAXException, ParserConfigurationException, XmlException, FWControlledError {

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		String errorID = null;
		String errorTitle = null;

		FWConnect connect = new FWConnect(authToken);
	
		String request = "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
				 "<eventID>" + escapeXml(eventId) + "</eventID>" +
				 "<bookingLineID>" + escapeXml(bookingLineId) + "</bookingLineID>" +
				 "<acceptStatus>" + FWTypesHelper.toBoolean(acceptStatus) + "</acceptStatus>";
		
		String xmlText = connect.post(XMLHelper.createRequest("SetBookingAcceptStatus", request));
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorID = node.getFirstChild().getNodeValue();
					if (errorID.equalsIgnoreCase("mandatoryNoteWhenDeclining")) {
						errorTitle = "Decline Note Required";
					} else {
						errorTitle = errorID;
					}
				} else if (node.getNodeName().equals("errorText")) {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}
		}
		
		// errorTitle is set whenever an error element is read, so the XmlException below is
		// reached only when errorText arrived without an error element.
		if (isError && errorMsg != null && errorTitle != null) {
			throw new FWControlledError(errorID, errorTitle, errorMsg);
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}		
	}
	

	/**
	 * Sends SetDeclinedNote with the note escaped; nothing is returned, so success is signalled
	 * only by the absence of an exception.
	 */
	public static void setDeclinedNote(String sessionId, String authToken, String eventId, 
			String bookingLineId, String note) 
					throws IOException, SAXException, ParserConfigurationException, XmlException  {

		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;

		FWConnect connect = new FWConnect(authToken);

		String request = "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
					 "<eventID>" + escapeXml(eventId) + "</eventID>" +
					 "<bookingLineID>" + escapeXml(bookingLineId) + "</bookingLineID>" +
					 "<declinedNote>" + escapeXml(note) + "</declinedNote>";

		String xmlText = connect.post(XMLHelper.createRequest("SetDeclinedNote", request));
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				} 
			}
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
	}
	

	/**
	 * Sends SetBookingNote for the whole booking, with no booking line, and throws only when an
	 * error is flagged together with a message.
	 */
	public static void setBookingNote(String sessionId, String authToken, String bookingId, String note)
			throws IOException, SAXException, ParserConfigurationException, XmlException {
		
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		
		FWConnect connect = new FWConnect(authToken);		
		
		String request = "<sessionID>" + escapeXml(sessionId) + "</sessionID>" + 
						 "<bookingID>" + escapeXml(bookingId) + "</bookingID>" + 
						 "<note>" + escapeXml(note) + "</note>";
		
		String xmlText = connect.post(XMLHelper.createRequest("SetBookingNote", request));
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);
		
		NodeList list = doc.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++){
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("isError")) {
					isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("isExpiredSession")) {
					isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
				} else if (node.getNodeName().equals("error")) {
					errorMsg = node.getFirstChild().getNodeValue();
				}
			}
		}
		
		if (isError && errorMsg != null) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
	
	}

	// escapes IDs and free text before they are put into a hand-built XML request
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the ones added by the later replacements are not
		// escaped again: a<b&c becomes a&lt;b&amp;c. Quotes are left as they are, which suits
		// element text; a null result concatenated into a request becomes the text null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns the days a booking occurs on, applying a pending move. Without a move it returns
	 * getRequestDays as it stands. With a move, every entry equal to the current day is dropped,
	 * the target day is added and the list is sorted as strings, which is chronological for
	 * year-month-day text: for request days A, B and C, current day B and target D later than C,
	 * the result is A, C, D. A target already in the list then appears twice.
	 */
	public static List<String> calculateDaysOfOccurrence(Booking booking) {
		if (booking.getMoveToDay() == null) {
			// no moving, keep days of occurrence as they are
			return booking.getRequestDays();
		} else {
			// moving, take original days of occurrence, add move to date and 
			// remove day from which the booking is moved from list
			List<String> occurOnDays = new ArrayList<String>();
			for (String day : booking.getRequestDays()) {
				if (!day.equals(booking.getDay())) {
					occurOnDays.add(day);
				}
			}
			occurOnDays.add(booking.getMoveToDay());
			Collections.sort(occurOnDays);
			return occurOnDays;
		}
	}			
	
}
