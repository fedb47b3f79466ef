/*
 * Builds the XML request strings sent for API methods and turns elements of XML responses into the
 * shared client objects: bookings, events, day-plan trees, custom fields, activities, divisions,
 * default breaks and predefined booking-name objects. Almost every parser reads its values through
 * getNodeValue, which falls back to a default when a tag is absent or empty. The list parsers call
 * the single-node parsers, and parseBookingNode and parseDayPlanNode combine several of them.
 * Three helpers run a JAXP identity Transformer to print a Document to the log, to a file or to a
 * string. All members are static and share no state, so calls can come in any order.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.Division;
import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.InfoMessage;
import com.elrelix.webclient.shared.StandardField;
import com.elrelix.webclient.shared.Tristate;
import com.elrelix.webclient.shared.autobean.IActivity;
import com.elrelix.webclient.shared.booking.Booking;
import com.elrelix.webclient.shared.booking.BookingInvolved;
import com.elrelix.webclient.shared.booking.BookingNamePredefObject;
import com.elrelix.webclient.shared.booking.BookingType;
import com.elrelix.webclient.shared.booking.DayPlanNode;
import com.elrelix.webclient.shared.booking.DayPlanNodeType;
import com.elrelix.webclient.shared.booking.EventObject;
import com.elrelix.webclient.shared.booking.EventSheetObject;
import com.elrelix.webclient.shared.booking.RequestStatus;
import com.elrelix.webclient.shared.booking.RequestUser;
import com.elrelix.webclient.shared.objectsandstructures.Activity;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.TimeReportTimeBreak;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for XML requests and responses.
 * 
 */
public final class XMLHelper {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private XMLHelper() {
    }

    // create the request message
    // wraps the given request XML in a request body for the given API method
    public static String createRequest(String apiMethodName,
            String requestXML) {
        // Both apiMethodName and requestXML are appended verbatim, so the caller must pass a valid
        // element name and well-formed, already-escaped XML for the body content.
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Body>");
        xml.append("<Request>" + apiMethodName + "</Request>");
        xml.append(requestXML);
        xml.append("</Body>");
        return xml.toString();
    }

    /**
     * Pairs node names with values by index: nodes ["a","b"] and values ["1","x<y"] for method M
     * give <Body><Request>M</Request><a>1</a><b>x&lt;y</b></Body> after the XML declaration.
     */
    public static String createRequest(String apiMethodName,
            List<String> requestNodes, List<String> requestValues) {

        // A null list counts as empty, so passing null for both gives a body that holds only the
        // Request element.
        if (requestNodes == null) {
            requestNodes = new ArrayList<String>();
        }
        if (requestValues == null) {
            requestValues = new ArrayList<String>();
        }
        // The sizes are checked before anything is written, so a mismatch throws
        // IllegalArgumentException and never yields half-built XML.
        if (requestNodes.size() != requestValues.size()) {
            throw new IllegalArgumentException();
        }

        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<Body>");
        xml.append("<Request>" + apiMethodName + "</Request>");
        for (int i = 0; i < requestNodes.size(); i++) {
            final String nodeName = requestNodes.get(i);
            final String value = requestValues.get(i);
            // Only the value is escaped. The node name goes in raw and must be a valid element
            // name, and a null value is written as the text null.
            xml.append("<" + nodeName + ">" + escapeText(value) + "</" + nodeName + ">");
        }
        xml.append("</Body>");

        return xml.toString();
    }

    /**
     * Escapes the three characters that matter in element text: & first as &amp;, then < and >.
     * Quotes are left as they are, so the result only fits element content, not attribute values.
     * A null value becomes the four characters "null".
     */
    private static String escapeText(String value) {
        if (value == null) {
            return "" + value;
        }
        // The input length is only the starting capacity, and the builder grows as entities are
        // appended.
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Each character is handled once, so "a&b<c" becomes "a&amp;b&lt;c", and text that is
            // already escaped, such as "&amp;", becomes "&amp;amp;".
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the empty string as the default, so a missing or empty tag reads as "".
     */
    public static String getNodeValue(Element element, String tag) {
        return getNodeValue(element, tag, "");
    }

    /**
     * Searches all descendants with the tag in document order and takes the first one whose parent
     * has the same node name as element. That element's first child supplies the value. If no
     * descendant qualifies, or the match has no child, the result is defValue.
     */
    public static String getNodeValue(Element element, String tag, String defValue) {
        final NodeList nodeList = element.getElementsByTagName(tag);
        String value = defValue;

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Element childElem = (Element) nodeList.item(i);// get child elements with that tagname
            if (childElem.getParentNode() != null) {
                // Parents are compared by name, not identity, so a match under a nested element
                // that shares element's name also qualifies if it comes first in document order.
                if (childElem.getParentNode().getNodeName().equals(element.getNodeName())) {
                    // A text first child gives its text. If the first child is an element, DOM
                    // returns null, so null is returned rather than the default.
                    final Node node = childElem.getFirstChild();
                    if (node != null) {
                        value = node.getNodeValue();
                    }
                    // The loop stops at the first qualifying match even if that match is empty.
                    // With <x><a/><a>1</a></x>, the result is the default, not "1".
                    break;
                }
            }
        }
        return value;
    }

    // creates a simple element with text content
    public static Element createTextElem(Document document, String elemName, String textContent) {
        // setTextContent replaces any children with a single text node, and serialization escapes
        // the text later, so callers pass raw text.
        final Element elem = document.createElement(elemName);
        elem.setTextContent(textContent);
        return elem;
    }

    public static Element createTextElem(Document document, String elemName, Integer content) {
        final Element elem = document.createElement(elemName);
        // A null Integer gives an empty element, and any other value gives its decimal form, for
        // example 42 becomes "42".
        elem.setTextContent((content == null) ? "" : ("" + content));
        return elem;
    }

    public static Element createTextElem(Document document, String elemName, Boolean content) {
        final Element elem = document.createElement(elemName);
        String value = "";
        // A null Boolean gives an empty element. Otherwise the text is the string form of what
        // FWTypesHelper.toBoolean returns.
        if (content != null) {
            value = "" + FWTypesHelper.toBoolean(content);
        }
        elem.setTextContent(value);
        return elem;
    }

    public static String getFirstChildValue(Node node) {
        return getFirstChildValue(node, "");
    }

    /**
     * The default is used only when the node has no children at all. If the first child is an
     * element, its DOM value, null, is returned instead.
     */
    public static String getFirstChildValue(Node node, String defValue) {
        final Node fstChild = node.getFirstChild();
        if (fstChild == null) {
            return defValue;
        }
        return fstChild.getNodeValue();
    }

    /**
     * Pretty-prints the document with two-space indentation and writes it to the info log. If the
     * transformation fails, the exception message is logged instead of the XML.
     */
    public static void log(Document doc) {
        String logString = "";
        try {
            final TransformerFactory tfactory = TransformerFactory.newInstance();
            final Transformer serializer = tfactory.newTransformer();
            // set some output properties
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This processor-specific property key sets the indent width, and processors that do
            // not support it may throw or ignore it.
            String AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
            serializer.setOutputProperty(AMOUNT, "2");
            // to string
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // newTransformer without a stylesheet creates an identity transform, so the DOM is
            // copied unchanged into the byte stream.
            serializer.transform(new DOMSource(doc), new StreamResult(outStream));
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            logString = outStream.toString();
        } catch (TransformerException e) {
            logString = e.getMessage();
        }
        Log.info(logString);
    }

    /**
     * Writes the document as indented UTF-8 XML to outputFile. Every failure is only logged at
     * debug level, so the caller gets no signal that the write did not happen.
     */
    public static void dumpToFile(File outputFile, Document doc) {
        final TransformerFactory tfactory = TransformerFactory.newInstance();
        Writer out;
        try {
            // FileOutputStream creates the file or truncates an existing one before anything is
            // written.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF8"));
            final Transformer serializer = tfactory.newTransformer();
            // set some output properties
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            String AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
            serializer.setOutputProperty(AMOUNT, "2");
            // to stream
            serializer.transform(new DOMSource(doc), new StreamResult(out));
            // Closing flushes the BufferedWriter. Without it, buffered output would not reach the
            // file.
            out.close();
        } catch (UnsupportedEncodingException e) {
            Log.debug(e.getMessage());
        } catch (FileNotFoundException e) {
            Log.debug(e.getMessage());
        } catch (IOException e) {
            Log.debug(e.getMessage());
        } catch (TransformerException e) {
            Log.debug(e.getMessage());
        }
    }

    /**
     * A missing fieldName or fieldValue tag becomes an empty string, not null.
     */
    public static StandardField parseStandardFieldNode(Element node) {
        final String fieldName = getNodeValue(node, "fieldName");
        final String fieldValue = getNodeValue(node, "fieldValue");
        final StandardField sf = new StandardField();
        sf.setName(fieldName);
        sf.setValue(fieldValue);
        return sf;
    }

    /**
     * The type string is converted with CustomField.convertType. Extra properties are then read
     * only for the raw types entry, selector and checkbox, and any other type gets just type,
     * label and value.
     */
    public static CustomField parseCustomFieldNode(Element node) {
        final String type = getNodeValue(node, "type");
        final String label = getNodeValue(node, "label");
        final String value = getNodeValue(node, "value");
        final CustomField custom = new CustomField();
        custom.setType(CustomField.convertType(type));
        custom.setLabel(label);
        custom.setValue(value);
        // The comparison uses the raw tag text and is case-sensitive, and a missing type reads as
        // "" and matches none of the branches.
        if (type.equals("entry")) {
            // Both link flags default to "0" when their tags are missing or empty.
            final boolean canLinkToContact = FWTypesHelper.getBoolean(getNodeValue(node, "canLinkToContact", "0"));
            final boolean canLinkToCompany = FWTypesHelper.getBoolean(getNodeValue(node, "canLinkToCompany", "0"));
            custom.setCanLinkToContact(canLinkToContact);
            custom.setCanLinkToCompany(canLinkToCompany);
        } else if (type.equals("selector")) {
            List<String> optionValues = new ArrayList<String>();
            // getElementsByTagName reaches every descendant optionValue, including ones nested
            // deeper than a direct child.
            final NodeList customFieldNodes = node.getElementsByTagName("optionValue");
            final int length = customFieldNodes.getLength();
            for (int i = 0; i < length; i++) {
                // An empty optionValue element gives an empty string, keeping one entry per
                // element.
                optionValues.add(getFirstChildValue(customFieldNodes.item(i)));
            }
            custom.setOptionValue(optionValues);
        } else if (type.equals("checkbox")) {
            // checkBoxAllowNull defaults to "0" when its tag is missing or empty.
            final boolean checkBoxAllowNull = FWTypesHelper.getBoolean(getNodeValue(node, "checkBoxAllowNull", "0"));
            custom.setCheckBoxAllowNull(checkBoxAllowNull);
        }
        return custom;
    }

    /**
     * Only CustomField elements whose direct parent is this exact element are parsed. With
     * <B><CustomField/><X><CustomField/></X></B>, only the first one is returned.
     */
    public static List<CustomField> parseCustomFieldNodes(Element node) {
        List<CustomField> customFields = new ArrayList<CustomField>();
        final NodeList customFieldNodes = node.getElementsByTagName("CustomField");
        final int customsLength = customFieldNodes.getLength();
        // get CustomField nodes for this node only
        for (int j = 0; j < customsLength; j++) {
            final Element parent = (Element) ((Element) customFieldNodes.item(j)).getParentNode();
            // The parent check is by identity, so a nested element that merely shares this
            // element's name does not count.
            if (parent != node) {
                continue;
            }
            final CustomField customField = parseCustomFieldNode((Element) customFieldNodes.item(j));
            customFields.add(customField);
        }
        return customFields;
    }

    /**
     * Concatenates the direct-child custom fields of each node in list order. An empty NodeList
     * gives an empty list.
     */
    public static List<CustomField> parseCustomFieldNodes(NodeList nodes) {
        List<CustomField> customFields = new ArrayList<CustomField>();
        final int customsLength = nodes.getLength();
        for (int j = 0; j < customsLength; j++) {
            customFields.addAll(parseCustomFieldNodes((Element) nodes.item(j)));
        }
        return customFields;
    }

    /**
     * Builds an Activity from activityID, name and isDefault, which defaults to "0", plus every
     * descendant objectClassID.
     */
    public static IActivity getActivity(Element node) {

        final String activityID = getNodeValue(node, "activityID");
        final String name = getNodeValue(node, "name");
        final boolean isDefault = FWTypesHelper.getBoolean(getNodeValue(node, "isDefault", "0"));
        List<String> objectClassIDs = new ArrayList<String>();
        final NodeList objectClassIDNodes = node.getElementsByTagName("objectClassID");

        final int length = objectClassIDNodes.getLength();
        for (int j = 0; j < length; j++) {
            // The default is null, so an empty objectClassID element adds a null entry, and the
            // list keeps one entry per element.
            objectClassIDs.add(getFirstChildValue(objectClassIDNodes.item(j), null));
        }

        final IActivity activity = new Activity();
        activity.setId(activityID);
        activity.setName(name);
        activity.setIsDefault(isDefault);
        activity.setObjectClassIDs(objectClassIDs);
        return activity;
    }

    /**
     * A missing title or message becomes an empty string.
     */
    public static InfoMessage getInfoMessage(Element node) {
        final String title = getNodeValue(node, "title");
        final String message = getNodeValue(node, "message");
        final InfoMessage infoMessage = new InfoMessage();
        infoMessage.setTitle(title);
        infoMessage.setMessage(message);
        return infoMessage;
    }

    /**
     * Serializes the whole document without indentation into a string. Transformer errors
     * propagate to the caller.
     */
    public static String transformDOMDocument(Document document) throws TransformerException, IOException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);
        Source source = new DOMSource(document);
        transformer.transform(source, result);
        // Closing a StringWriter has no effect, so toString still returns everything written.
        writer.close();
        return writer.toString();
    }

    /**
     * Reads every event field from element, applying defaults for missing tags, converts type and
     * requestStatus through their enums, and copies everything into a new EventObject.
     */
    public static EventObject parseEventNode(Element element) throws ParseException {
        final String type = getNodeValue(element, "type");
        final String eventID = getNodeValue(element, "eventID");
        final String mainHeader = getNodeValue(element, "mainHeader");
        final String subHeader = getNodeValue(element, "subHeader");
        // The tristate flags pass the raw text, which is "" when missing, to
        // FWTypesHelper.getTristate.
        final Tristate isTimereported = FWTypesHelper.getTristate(getNodeValue(element, "isTimereported"));
        final Tristate isPreliminary = FWTypesHelper.getTristate(getNodeValue(element, "isPreliminary"));
        final boolean isAlldayEvent = FWTypesHelper.getBoolean(getNodeValue(element, "isAlldayEvent", "0"));
        final String dayAsString = getNodeValue(element, "day");
        final String bookingName = getNodeValue(element, "bookingName");
        final String note = getNodeValue(element, "note");
        // Times are numbers read from timeIn and timeOut, and both default to 0.0 when their tags
        // are missing or empty.
        final double timeIn = FWTypesHelper.getDouble(getNodeValue(element, "timeIn", "0.0"));
        final double timeOut = FWTypesHelper.getDouble(getNodeValue(element, "timeOut", "0.0"));
        final String timeInAsString = getNodeValue(element, "timeInAsString");
        final String timeOutAsString = getNodeValue(element, "timeOutAsString");
        final String bookingLineID = getNodeValue(element, "bookingLineID");
        // The tag is spelled isReadonly and, like most flags here, defaults to "0".
        final boolean isReadOnly = FWTypesHelper.getBoolean(getNodeValue(element, "isReadonly", "0"));
        final String involvedHeader = getNodeValue(element, "involvedHeader");
        final String eventColour = getNodeValue(element, "eventColour");
        // These object, project and media-order fields default to null, so a missing or empty tag
        // leaves the setter with null rather than "".
        final String objectID = getNodeValue(element, "objectID", null);
        final String objectName = getNodeValue(element, "objectName", null);
        final String objectClassName = getNodeValue(element, "objectClassName", null);
        final String objectActivityName = getNodeValue(element, "objectActivityName", null);
        final String projectID = getNodeValue(element, "projectID", null);
        final String projectName = getNodeValue(element, "projectName", null);
        // The tag names use a lowercase o (mediaorderID, mediaorderName), unlike the field names.
        final String mediaOrderID = getNodeValue(element, "mediaorderID", null);
        final String mediaOrderName = getNodeValue(element, "mediaorderName", null);
        // position stays null whenever getInteger throws for any reason, so a bad or missing value
        // does not abort the event.
        Integer position = null;
        try {
            position = FWTypesHelper.getInteger(getNodeValue(element, "position"));
        } catch (Exception e) {
            // never mind
        }
        final String projectBinderName = getNodeValue(element, "projectBinderName", null);
        final String projectBinderNameIncludingParentName = getNodeValue(element, "projectBinderNameIncludingParentName", null);
        final String projectBinderFrameworkID = getNodeValue(element, "projectBinderFrameworkID", null);
        final String projectBinderFrameworkName = getNodeValue(element, "projectBinderFrameworkName", null);
        final String requestStatus = getNodeValue(element, "requestStatus");
        final boolean isSpecialRequest = FWTypesHelper.getBoolean(getNodeValue(element, "requestIsSpecial", "0"));
        final boolean isSpecialRequest2 = FWTypesHelper.getBoolean(getNodeValue(element, "requestIsSpecial2", "0"));
        final boolean userIsAvailable = FWTypesHelper.getBoolean(getNodeValue(element, "userIsAvailable", "0"));
        final Integer acceptStatus = FWTypesHelper.getIntegerAllowNull(getNodeValue(element, "acceptStatus"));
        final String travelExpenseSheetID = getNodeValue(element, "travelExpenseSheetID");
        // The displayNote tag feeds the notePublic property.
        final boolean isNotePublic = FWTypesHelper.getBoolean(getNodeValue(element, "displayNote", "0"));
        final boolean isAdhoc = FWTypesHelper.getBoolean(getNodeValue(element, "isAdhoc", "0"));

        final EventObject event = new EventObject();

        event.setType(BookingType.convertType(type));
        event.setEventID(eventID);
        event.setMainHeader(mainHeader);
        event.setSubHeader(subHeader);
        event.setTimereported(isTimereported);
        event.setPreliminary(isPreliminary);
        event.setAlldayEvent(isAlldayEvent);
        event.setDay(dayAsString);
        event.setBookingName(bookingName);
        event.setNote(note);
        // timeIn and timeOut share the same day string, so an event ends on the day it starts,
        // even when timeOut is before timeIn.
        event.setTimeIn(new FWDate(dayAsString, timeIn));
        event.setTimeOut(new FWDate(dayAsString, timeOut));
        event.setTimeInAsString(timeInAsString);
        event.setTimeOutAsString(timeOutAsString);
        event.setBookingLineID(bookingLineID);
        event.setReadOnly(isReadOnly);
        event.setInvolvedHeader(involvedHeader);
        event.setEventColour(eventColour);
        event.setObjectID(objectID);
        event.setObjectName(objectName);
        event.setObjectClassName(objectClassName);
        event.setObjectActivityName(objectActivityName);
        event.setProjectID(projectID);
        event.setProjectName(projectName);
        event.setMediaOrderID(mediaOrderID);
        event.setMediaOrderName(mediaOrderName);
        event.setPosition(position);
        event.setProjectBinderName(projectBinderName);
        event.setProjectBinderNameIncludingParentName(projectBinderNameIncludingParentName);
        event.setProjectBinderFrameworkID(projectBinderFrameworkID);
        event.setProjectBinderFrameworkName(projectBinderFrameworkName);
        event.setRequestStatus(RequestStatus.convertRequestStatus(requestStatus));
        event.setRequestSpecial(isSpecialRequest);
        event.setRequestSpecial2(isSpecialRequest2);
        event.setUserIsAvailable(userIsAvailable);
        event.setAcceptStatus(acceptStatus);
        event.setTravelExpenseSheetID(travelExpenseSheetID);
        event.setNotePublic(isNotePublic);
        event.setIsAdhoc(isAdhoc);

        return event;
    }

    /**
     * Copies four string fields into an EventSheetObject, and type is stored as raw text without
     * conversion.
     */
    public static EventSheetObject parseEventSheetNode(Element element) throws ParseException {
        final String type = getNodeValue(element, "type");
        final String displayName = getNodeValue(element, "displayName");
        final String objectType = getNodeValue(element, "objectType");
        final String objectID = getNodeValue(element, "objectID");

        final EventSheetObject result = new EventSheetObject();
        result.setType(type);
        result.setDisplayName(displayName);
        result.setObjectType(objectType);
        result.setObjectId(objectID);

        return result;
    }

    /**
     * Builds a tree recursively: Event children become events of this node, DayPlanNode children
     * become child nodes, and other children are ignored. Order follows the document, and
     * recursion depth equals nesting depth.
     */
    public static DayPlanNode parseDayPlanNode(Element element) throws ParseException {

        // getNodeValue matches parents by name. If this node lacks its own nodeType, nodeID,
        // nodeName or position, or lists them after a nested DayPlanNode, it can pick the nested
        // node's value instead.
        final String nodeType = getNodeValue(element, "nodeType");
        final String nodeID = getNodeValue(element, "nodeID");
        final String nodeName = getNodeValue(element, "nodeName");
        Integer position = null;
        // As in parseEventNode, any exception from getInteger leaves position null.
        try {
            position = FWTypesHelper.getInteger(getNodeValue(element, "position"));
        } catch (Exception e) {
            // never mind
        }

        final DayPlanNode rootDayPlanNode = new DayPlanNode();
        rootDayPlanNode.setNodeType(DayPlanNodeType.convertType(nodeType));
        rootDayPlanNode.setNodeID(nodeID);
        rootDayPlanNode.setNodeName(nodeName);
        rootDayPlanNode.setPosition(position);

        // getChildNodes returns direct children only, so deeper Event elements are parsed by the
        // nested node that owns them.
        final NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node childNode = childNodes.item(i);
            // Text, whitespace and comment nodes between elements are skipped by this type check.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (childNode.getNodeName().equals("Event")) {
                    final Element eventElement = (Element) childNode;
                    final EventObject event = parseEventNode(eventElement);
                    rootDayPlanNode.addEvent(event);
                } else if (childNode.getNodeName().equals("DayPlanNode")) {
                    final Element dayPlanNodeElement = (Element) childNode;
                    final DayPlanNode child = parseDayPlanNode(dayPlanNodeElement);
                    rootDayPlanNode.addDayPlanNode(child);
                }
            }
        }

        return rootDayPlanNode;
    }

    /**
     * Reads the booking's scalar fields, its request days, users and groups, its custom fields,
     * binder custom fields and involved objects, and combines them into one Booking.
     */
    public static Booking parseBookingNode(Element element, double dayStartsAt) throws ParseException {
        final Boolean timereportActive = FWTypesHelper.getBoolean(getNodeValue(element, "timereportActive", "0"));
        final Tristate isTimereported = FWTypesHelper.getTristate(getNodeValue(element, "isTimereported"));
        final String lineID = getNodeValue(element, "bookingLineID");
        final String bookingID = getNodeValue(element, "bookingID");
        final String day = getNodeValue(element, "day");
        final String name = getNodeValue(element, "name");
        final String note = getNodeValue(element, "note");
        final String createdByID = getNodeValue(element, "createdByID");
        final String createdByName = getNodeValue(element, "createdByName");
        final double timeIn = FWTypesHelper.getDouble(getNodeValue(element, "timeIn", "0.0"));
        final double timeOut = FWTypesHelper.getDouble(getNodeValue(element, "timeOut", "0.0"));
        final String nameID = getNodeValue(element, "nameID");
        final Tristate isPreliminary = FWTypesHelper.getTristate(getNodeValue(element, "isPreliminary"));
        // amountOfDays defaults to "1" when the tag is missing or empty.
        int amountOfDays = FWTypesHelper.getInteger(getNodeValue(element, "amountOfDays", "1"));
        final String status = getNodeValue(element, "status");
        // stageValue defaults to "-1" when the tag is missing or empty.
        final Integer stageValue = FWTypesHelper.getInteger(getNodeValue(element, "stageValue", "-1"));
        final String stageName = getNodeValue(element, "stageName");
        final String parentType = getNodeValue(element, "parentType");
        // parentType supplies the booking type, and that type decides the all-day rule below.
        final BookingType type = BookingType.convertType(parentType);
        final String parentID = getNodeValue(element, "parentID");
        final String parentName = getNodeValue(element, "parentName");
        final Boolean hasContact = FWTypesHelper.getBoolean(getNodeValue(element, "hasContact", "0"));
        final String contactID = getNodeValue(element, "contactID");
        final String contactName = getNodeValue(element, "contactName");
        final String contactCompanyName = getNodeValue(element, "contactCompanyName");
        final String contactCompanyID = getNodeValue(element, "contactCompanyID");
        final String projectBinderID = getNodeValue(element, "projectBinderID");
        final String projectBinderFullPathName = getNodeValue(element, "projectBinderFullPathName");
        final String projectBinderNote = getNodeValue(element, "projectBinderNote");
        // read-only unless isReadonly says otherwise
        final Boolean isReadOnly = FWTypesHelper.getBoolean(getNodeValue(element, "isReadonly", "1"));
        Boolean isAllDayEvent = FWTypesHelper.getBoolean(getNodeValue(element, "isAlldayEvent", "0"));
        final Boolean isAdhoc = FWTypesHelper.getBoolean(getNodeValue(element, "isAdhoc", "0"));

        // A booking that is not PERSONNEL and spans from 0 to 24 is treated as all-day even when
        // isAlldayEvent is "0". For example, timeIn 0.0 and timeOut 24.0 give true, but the same
        // times on a PERSONNEL booking keep the flag false.
        if (!isAllDayEvent && type != BookingType.PERSONNEL && (timeIn == 0) && (timeOut == 24)) {
            isAllDayEvent = true;
        }

        final String requestStatus = getNodeValue(element, "requestStatus");
        final boolean isSpecialRequest = FWTypesHelper.getBoolean(getNodeValue(element, "requestIsSpecial", "0"));
        final boolean isSpecialRequest2 = FWTypesHelper.getBoolean(getNodeValue(element, "requestIsSpecial2", "0"));
        final String requestUserID = getNodeValue(element, "requestUserID");
        final String requestUserName = getNodeValue(element, "requestUserName");
        final String responseByID = getNodeValue(element, "responseByID");
        final String responseByName = getNodeValue(element, "responseByName");

        final String personnelTypeName = getNodeValue(element, "personnelTypeName");
        final String personnelTypeNumber = getNodeValue(element, "personnelTypeNumber");

        // booking days
        final NodeList requestDaysNodes = element.getElementsByTagName("occursOnDay");
        final int requestDaysLength = requestDaysNodes.getLength();
        List<String> requestDates = new ArrayList<String>();
        for (int j = 0; j < requestDaysLength; j++) {
            final Element occursOnDayElement = (Element) requestDaysNodes.item(j);
            if (null != occursOnDayElement) {
                Node rqNode = occursOnDayElement.getFirstChild();
                if (null != rqNode) {
                    requestDates.add(rqNode.getNodeValue());
                }
            }
        }

        // Each descendant requestUser becomes a RequestUser, and a missing userId or userName
        // becomes "".
        final NodeList requestUserNodes = element.getElementsByTagName("requestUser");
        List<RequestUser> requestUsers = new ArrayList<RequestUser>();
        for (int j = 0; j < requestUserNodes.getLength(); j++) {
            final Element reqUserElem = (Element) requestUserNodes.item(j);
            if (null != reqUserElem) {
                final String userId = getNodeValue(reqUserElem, "userId");
                final String userName = getNodeValue(reqUserElem, "userName");
                final RequestUser user = new RequestUser();
                user.setUserID(userId);
                user.setUserName(userName);
                requestUsers.add(user);
            }
        }

        // Groups reuse RequestUser, with groupId and groupName stored in the user ID and user name
        // fields.
        final NodeList requestGroupNodes = element.getElementsByTagName("requestGroup");
        List<RequestUser> requestGroups = new ArrayList<RequestUser>();
        for (int j = 0; j < requestGroupNodes.getLength(); j++) {
            final Element reqGroupElem = (Element) requestGroupNodes.item(j);
            if (null != reqGroupElem) {
                final String groupId = getNodeValue(reqGroupElem, "groupId");
                final String groupName = getNodeValue(reqGroupElem, "groupName");
                final RequestUser group = new RequestUser();
                group.setUserID(groupId);
                group.setUserName(groupName);
                requestGroups.add(group);
            }
        }

        // request response
        final String responseNote = getNodeValue(element, "requestResponseNote");
        // requestMaxApprovalTime defaults to "0" when the tag is missing or empty.
        final int requestMaxApprovalTime = FWTypesHelper.getInteger(getNodeValue(element, "requestMaxApprovalTime", "0"));

        // custom fields
        final List<CustomField> customFields = XMLHelper.parseCustomFieldNodes(element);

        final NodeList binderCustomFieldNodes = element.getElementsByTagName("BinderCustomFields");
        // The direct-child custom fields of every BinderCustomFields descendant are merged into
        // one list.
        final List<CustomField> binderCustomFields = XMLHelper.parseCustomFieldNodes(binderCustomFieldNodes);

        final List<BookingInvolved> involved = new ArrayList<BookingInvolved>();
        // Every descendant Involved element is parsed, regardless of how deep it is nested.
        final NodeList involvedNodes = element.getElementsByTagName("Involved");
        final int involvedLength = involvedNodes.getLength();
        for (int j = 0; j < involvedLength; j++) {
            final BookingInvolved inv = XMLHelper.parseBookingInvolvedNode((Element) involvedNodes.item(j));
            involved.add(inv);
        }

        final Booking booking = new Booking();

        booking.setInvolvedObjects(involved);

        booking.setTimereportActive(timereportActive);
        booking.setTimereported(isTimereported);
        booking.setBookingLineID(lineID);
        booking.setBookingID(bookingID);
        booking.setDay(day);
        booking.setName(name);
        booking.setNote(note);
        booking.setCreatedByID(createdByID);
        booking.setCreatedByName(createdByName);
        booking.setTimeIn(timeIn);
        booking.setTimeOut(timeOut);
        booking.setNameID(nameID);
        booking.setPreliminary(isPreliminary);
        booking.setAmountOfDays(amountOfDays);
        booking.setStatus(status);
        booking.setStageValue(stageValue);
        booking.setStageName(stageName);
        booking.setType(type);
        booking.setParentID(parentID);
        booking.setParentName(parentName);
        booking.setHasContact(hasContact);
        booking.setContactID(contactID);
        booking.setContactName(contactName);
        booking.setContactCompanyName(contactCompanyName);
        booking.setContactCompanyID(contactCompanyID);
        booking.setProjectBinderID(projectBinderID);
        booking.setProjectBinderFullPathName(projectBinderFullPathName);
        booking.setBinderNote(projectBinderNote);
        booking.setReadOnly(isReadOnly);
        // This takes the flag as possibly overridden by the 0-to-24 rule above, not the raw tag
        // value.
        booking.setAllDayEvent(isAllDayEvent);
        booking.setIsAdhoc(isAdhoc);
        booking.setCustomFields(customFields);

        booking.setRequestSpecial(isSpecialRequest);
        booking.setRequestSpecial2(isSpecialRequest2);
        booking.setRequestStatus(RequestStatus.convertRequestStatus(requestStatus));
        booking.setRequestUsers(requestUsers);
        booking.setRequestGroups(requestGroups);
        booking.setRequestDays(requestDates);
        booking.setResponseByID(responseByID);
        booking.setResponseByName(responseByName);
        booking.setResponseNote(responseNote);
        booking.setMaxApprovalTime(requestMaxApprovalTime);
        booking.setRequestUserID(requestUserID);
        booking.setRequestUserName(requestUserName);

        booking.setPersonnelTypeName(personnelTypeName);
        booking.setPersonnelTypeNumber(personnelTypeNumber);
        booking.setBinderCustomFields(binderCustomFields);
        return booking;
    }

    /**
     * Reads the involved object's fields, converts objectType with FWObjectTypeHelper, and leaves
     * all other strings raw. Missing times default to 0.0.
     */
    public static BookingInvolved parseBookingInvolvedNode(Element element) {

        final BookingInvolved involved = new BookingInvolved();
        final String bookingLineID = getNodeValue(element, "bookingLineID");
        final String objectType = getNodeValue(element, "objectType");
        final String objectID = getNodeValue(element, "objectID");
        final String name = getNodeValue(element, "name");
        final String objectFrameworkName = getNodeValue(element, "objectFrameworkName");
        final String declinedNote = getNodeValue(element, "declinedNote");
        final String note = getNodeValue(element, "note");
        final String objectClassID = getNodeValue(element, "objectClassID");
        final String objectClassName = getNodeValue(element, "objectClassName");
        final String activityID = getNodeValue(element, "activityID");
        final String activityName = getNodeValue(element, "activityName");
        final String bookingTypeID = getNodeValue(element, "bookingTypeID");

        final double timeIn = FWTypesHelper.getDouble(getNodeValue(element, "timeIn", "0.0"));
        final double timeOut = FWTypesHelper.getDouble(getNodeValue(element, "timeOut", "0.0"));

        involved.setBookingLineID(bookingLineID);
        involved.setObjectType(FWObjectTypeHelper.convertType(objectType));
        involved.setObjectID(objectID);
        involved.setName(name);
        involved.setObjectFrameworkName(objectFrameworkName);
        involved.setDeclinedNote(declinedNote);
        involved.setNote(note);
        involved.setActivityID(activityID);
        involved.setActivityName(activityName);
        involved.setObjectClassID(objectClassID);
        involved.setObjectClassName(objectClassName);
        involved.setTimeIn(timeIn);
        involved.setTimeOut(timeOut);
        involved.setBookingTypeID(bookingTypeID);
        return involved;
    }

    /**
     * Every descendant Division element is parsed, including nested ones, in document order.
     */
    public static List<Division> parseDivisionNodes(Element node) {
        List<Division> result = new ArrayList<Division>();
        final NodeList divisionNodes = node.getElementsByTagName("Division");
        final int divisionLength = divisionNodes.getLength();
        for (int i = 0; i < divisionLength; i++) {
            final Division division = parseDivisionNode((Element) divisionNodes.item(i));
            result.add(division);
        }
        return result;
    }

    /**
     * A missing divisionID or divisionName becomes an empty string.
     */
    public static Division parseDivisionNode(Element node) {
        final String divisionID = XMLHelper.getNodeValue(node, "divisionID");
        final String divisionName = XMLHelper.getNodeValue(node, "divisionName");
        final Division division = new Division();
        division.setID(divisionID);
        division.setName(divisionName);
        return division;
    }

    /**
     * Every descendant DefaultBreak element becomes one TimeReportTimeBreak, in document order.
     */
    public static List<TimeReportTimeBreak> parseDefaultBreaksNodes(Element node) {
        List<TimeReportTimeBreak> result = new ArrayList<TimeReportTimeBreak>();
        final NodeList defaultBreakNodes = node.getElementsByTagName("DefaultBreak");
        final int defaultBreaksLength = defaultBreakNodes.getLength();
        for (int i = 0; i < defaultBreaksLength; i++) {
            final TimeReportTimeBreak tb = parseDefaultBreakNode((Element) defaultBreakNodes.item(i));
            result.add(tb);
        }
        return result;
    }

    public static TimeReportTimeBreak parseDefaultBreakNode(Element node) {
        final String breakName = XMLHelper.getNodeValue(node, "Name");
        // Double.parseDouble gets "" when From or To is missing and throws NumberFormatException,
        // so both tags are required. "12.5" gives 12.5.
        final double fromTime = Double.parseDouble(XMLHelper.getNodeValue(node, "From"));
        final double toTime = Double.parseDouble(XMLHelper.getNodeValue(node, "To"));
        final TimeReportTimeBreak defaultBreak = new TimeReportTimeBreak();
        defaultBreak.setHeader(breakName);
        defaultBreak.setTimeIn(fromTime);
        defaultBreak.setTimeOut(toTime);
        defaultBreak.setHeader(breakName);
        return defaultBreak;
    }

    /**
     * A missing tag becomes an empty string in the resulting object.
     */
    public static BookingNamePredefObject parsePredefObjectNode(Element node) {
        String var = XMLHelper.getNodeValue(node, "var");
        String objectID = XMLHelper.getNodeValue(node, "objectID");
        String name = XMLHelper.getNodeValue(node, "name");
        String activityID = XMLHelper.getNodeValue(node, "activityID");
        String icon = XMLHelper.getNodeValue(node, "icon");
        BookingNamePredefObject po = new BookingNamePredefObject();
        po.setVar(var);
        po.setObjectID(objectID);
        po.setName(name);
        po.setActivityID(activityID);
        po.setIcon(icon);
        return po;
    }

    /**
     * Only PredefObject elements whose direct parent is this exact element are returned, so nested
     * lists belong to their own parents.
     */
    public static List<BookingNamePredefObject> parsePredefObjectNodes(Element node) {
        List<BookingNamePredefObject> result = new ArrayList<BookingNamePredefObject>();
        NodeList poNodes = node.getElementsByTagName("PredefObject");
        int length = poNodes.getLength();
        // get PredefObject nodes for this node only
        for (int j = 0; j < length; j++) {
            Element parent = (Element) ((Element) poNodes.item(j)).getParentNode();
            if (parent != node) {
                continue;
            }
            BookingNamePredefObject po = parsePredefObjectNode((Element) poNodes.item(j));
            result.add(po);
        }
        return result;
    }

    /**
     * Concatenates the direct-child predefined objects of each node in list order.
     */
    public static List<BookingNamePredefObject> parsePredefObjectNodes(NodeList nodes) {
        List<BookingNamePredefObject> result = new ArrayList<BookingNamePredefObject>();
        final int length = nodes.getLength();
        for (int j = 0; j < length; j++) {
            result.addAll(parsePredefObjectNodes((Element) nodes.item(j)));
        }
        return result;
    }

}
