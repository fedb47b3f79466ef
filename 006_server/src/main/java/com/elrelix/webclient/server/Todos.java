package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.ToDo;
import com.elrelix.webclient.shared.TodoStructure;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.util.DateUtils;
import com.google.common.collect.Ordering;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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
 * Todos class contains static methods that exchange todo information with
 * the server
 *
 */
public final class Todos {
    
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private Todos() { }
    
    /**
     * Gets the todo list from the server
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @return Returns the todo list sorted by date
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XmlException
     * @throws ParseException 
     */
    public static List<ToDo> getTodosList(String sessionId, String authToken) 
            throws IOException, SAXException, ParserConfigurationException, 
                   XmlException, ParseException {
        
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;
        int includeRecent = 1;
        
        // A new connection object is made from the auth token on each call, and nothing is kept
        // between calls.
        FWConnect connect = new FWConnect(authToken);
        
        // The session ID goes through escapeXml because this body is joined as a string. A null
        // session ID comes back null from escapeXml, and string concatenation then writes the four
        // letters null into the element.
        String xml = 
                XMLHelper.createRequest("GetTodos", 
                                        "<sessionID>" + escapeXml(sessionId) + "</sessionID>"
                                        + "<includeRecent>" 
                                        + includeRecent + "</includeRecent>");

        // Blocking round trip; the whole reply is held as one string before parsing.
        String xmlText = connect.post(xml);

        // Wraps the reply text in a Reader for FWConnect.createDoc. It is closed only after the
        // scan, once the document is fully built.
        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);

        List<ToDo> todoList = new ArrayList<>();
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0, length = list.getLength(); i < length; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Status elements are read from their first child node, so each one is expected to
                // carry text. A later element with the same name overwrites the value taken from
                // an earlier one.
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                        getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                        getFirstChild().getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName() == "Todo") {
                    Element element = (Element)node;
                    ToDo.TodoType type = 
                            ToDo.convertType(XMLHelper.getNodeValue(
                            element, "type"));
                    String id = XMLHelper.getNodeValue(element, "todoID");
                    String title = 
                            XMLHelper.getNodeValue(element, "title");
                    String note = 
                                XMLHelper.getNodeValue(element, "note");
                    DateTime creationDate = FWTypesHelper.getDateTime(
                            XMLHelper.getNodeValue(element, "sortDate"));
                    // The flags pass "0" as the third argument of getNodeValue, and
                    // alarmMinutesBefore below passes "-1", while the plain text fields use the
                    // two-argument form.
                    boolean isRecent = FWTypesHelper.getBoolean(
                            XMLHelper.getNodeValue(element, "recent", "0"));
                    boolean isDone = FWTypesHelper.getBoolean(
                            XMLHelper.getNodeValue(element, "done", "0"));
                    boolean isDeclined = FWTypesHelper.getBoolean(
                            XMLHelper.getNodeValue(element, "declined", "0"));
                    String replyNote = 
                                    XMLHelper.getNodeValue(element, "replyNote");
                    boolean isPrioritary = FWTypesHelper.getBoolean(
                        XMLHelper.getNodeValue(element, "priority", "0"));
                    int alarmMinutesBefore = FWTypesHelper.getInteger(
                            XMLHelper.getNodeValue(element, 
                            "alarmMinutesBefore", "-1"));
                    String projectName =
                            XMLHelper.getNodeValue(element, "projectName");
                    String projectID =
                            XMLHelper.getNodeValue(element, "projectID");
                    // The list reply names the people and the linked contact with addedBy, addedTo
                    // and contact tags. These map onto the same assigned and linkedTo setters that
                    // getTodo fills from tags with other names.
                    String addedByUserName =
                            XMLHelper.getNodeValue(element, "addedByUserName");
                    String addedByUserID =
                            XMLHelper.getNodeValue(element, "addedByUserID");
                    String addedToUserID =
                            XMLHelper.getNodeValue(element, "addedToUserID");
                    String addedToUserName =
                            XMLHelper.getNodeValue(element, "addedToUserName");
                    String contactID = 
                            XMLHelper.getNodeValue(element, "contactID");
                    String contactName = 
                            XMLHelper.getNodeValue(element, "contactName");
                    String contactCompanyName = 
                            XMLHelper.getNodeValue(element, 
                                                   "contactCompanyName");
                    boolean isReadOnly = FWTypesHelper.getBoolean(
                            XMLHelper.getNodeValue(element, "isReadonly", "0")); 
                    
                    ToDo todo = new ToDo();
                    todo.setId(id);
                    todo.setTitle(title);
                    todo.setAssignedByName(addedByUserName);
                    todo.setAddedByUserID(addedByUserID);
                    todo.setAssignedToID(addedToUserID);
                    todo.setAssignedToName(addedToUserName);
                    todo.setNote(note);
                    todo.setRecent(isRecent);
                    todo.setType(type);
                    todo.setCreationDate(creationDate.toDate());
                    todo.setDone(isDone);
                    todo.setDeclined(isDeclined);
                    todo.setReplyNote(replyNote);
                    todo.setPriority(isPrioritary);
                    todo.setAlarmMinutesBefore(alarmMinutesBefore);
                    todo.setProjectName(projectName);
                    todo.setProjectID(projectID);
                    todo.setLinkedToID(contactID);
                    todo.setLinkedToName(contactName);
                    todo.setLinkedToCompanyName(contactCompanyName);
                    todo.setReadOnly(isReadOnly);
                    
                    String dateAndTime = XMLHelper.getNodeValue(
                        element, "forDateAndTime");
                    if (!dateAndTime.isEmpty()) {
                        todo.setForDateAndTime(dateAndTime);
                    }

                    String date = XMLHelper.getNodeValue(element, "forDate");
                    if (!date.isEmpty()) {
                        // A value that ends in 00:00:00 is cut to its first ten characters, so a
                        // due date at midnight is kept without its time part. A value with any
                        // other time is stored unchanged.
                        if (date.endsWith("00:00:00")) {
                            date = date.substring(0, 10);
                        }
                        todo.setForDate(date);
                    }

                    todoList.add(todo);          
                }
            }
        }
        
        // Closing the CharArrayReader only releases its buffer; the document was already built
        // from it.
        reader.close();
        
        if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
        }

        final Comparator<ToDo> byRunningDay = new Comparator<ToDo>() {
            @Override
            public int compare(com.elrelix.webclient.shared.ToDo t1, 
                               com.elrelix.webclient.shared.ToDo t2) {
                return getSortDate(t1).compareTo(getSortDate(t2));
            }
        };

        return Ordering.from(byRunningDay).sortedCopy(todoList);
    }
    
    /**
     * Gets the information for a specific todo from the server
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @param todo Todo item that should be retrieved
     * @return Returns the todo item
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XmlException 
     * @throws ParseException
     */
    public static ToDo getTodo(String sessionId, String authToken, ToDo todo) 
            throws IOException, SAXException, ParserConfigurationException, 
                   XmlException, ParseException {

        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        ToDo newTodo = new ToDo();

        FWConnect connect = new FWConnect(authToken);

        String requestData = "<sessionID>" + escapeXml(sessionId) + "</sessionID>"
                             + "<type>" + escapeXml(ToDo.parse(todo.getType())) + "</type>"
                             + "<todoID>" + escapeXml(todo.getId()) + "</todoID>";
        if (todo.getType() == ToDo.TodoType.FORANOTHERBYME) {
            requestData += "<addedToUserID>" + escapeXml(todo.getAssignedToID())
                           + "</addedToUserID>";
        } else if (todo.getType() == ToDo.TodoType.CONTACTFORME ||
            todo.getType() == ToDo.TodoType.CONTACTFORMEBYANOTHER ||
            todo.getType() == ToDo.TodoType.CONTACTFORANOTHERBYME) {
            requestData += "<contactID>" + escapeXml(todo.getLinkedToID()) + "</contactID>";
        }

        String xml = XMLHelper.createRequest("GetTodo", requestData);

        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);

        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0, length = list.getLength(); i < length; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName() == "Todo") {
                    Element element = (Element)node;
                    String id = XMLHelper.getNodeValue(element, "todoID");
                    ToDo.TodoType type = 
                        ToDo.convertType(XMLHelper.getNodeValue(
                        element, "type"));
                    String title = XMLHelper.getNodeValue(element, "title");
                    String note = 
                        XMLHelper.getNodeValue(element, "note");
                    DateTime created = FWTypesHelper.getDateTime(
                        XMLHelper.getNodeValue(element, "created"));
                    // Done state is read from isDone here, where the list reply uses done.
                    boolean isDone = FWTypesHelper.getBoolean(
                        XMLHelper.getNodeValue(element, "isDone", "0"));
                    boolean isPrioritary = FWTypesHelper.getBoolean(
                        XMLHelper.getNodeValue(element, "priority", "0"));
                    boolean isDeclined = FWTypesHelper.getBoolean(
                        XMLHelper.getNodeValue(element, "declined", "0"));
                    String replyNote = 
                        XMLHelper.getNodeValue(element, "replyNote");
                    String projectName =
                        XMLHelper.getNodeValue(element, "projectName");
                    String projectID =
                        XMLHelper.getNodeValue(element, "projectID");
                    String dateAndTime = XMLHelper.getNodeValue(
                        element, "forDateAndTime");

                    if (!dateAndTime.isEmpty()) {
                        newTodo.setForDateAndTime(dateAndTime);
                    }

                    String date = XMLHelper.getNodeValue(element, "forDate");
                    if (!date.isEmpty()) {
                        // Same trimming as in getTodosList: a value ending in 00:00:00 keeps only
                        // its first ten characters.
                        if (date.endsWith("00:00:00")) {
                            date = date.substring(0, 10);
                        }
                        newTodo.setForDate(date);
                    }
                    int alarmMinutesBefore = FWTypesHelper.getInteger(
                        XMLHelper.getNodeValue(element, "alarmMinutesBefore", "-1"));
                    String assignedByID = 
                        XMLHelper.getNodeValue(element, "assignedByID");
                    String assignedByName = 
                        XMLHelper.getNodeValue(element, "assignedByName");
                    String assignedToID = 
                        XMLHelper.getNodeValue(element, "assignedToID");
                    String assignedToName = 
                            XMLHelper.getNodeValue(element, "assignedToName");
                    String linkedToID = 
                        XMLHelper.getNodeValue(element, "linkedToID");
                    String linkedToName = 
                        XMLHelper.getNodeValue(element, "linkedToName");
                    String linkedToCompanyName = 
                        XMLHelper.getNodeValue(element, "linkedToCompanyName");
                    boolean isReadOnly = FWTypesHelper.getBoolean(
                        XMLHelper.getNodeValue(element, "isReadonly", "0"));

                    newTodo.setId(id);
                    // Creation date comes from the created field, converted from Joda DateTime to
                    // java.util.Date.
                    newTodo.setCreationDate(created.toDate());
                    newTodo.setTitle(title);
                    newTodo.setAssignedByName(assignedByName);
                    newTodo.setAddedByUserID(assignedByID);
                    newTodo.setAssignedToID(assignedToID);
                    newTodo.setAssignedToName(assignedToName);
                    newTodo.setNote(note);
                    newTodo.setType(type);
                    newTodo.setDone(isDone);
                    newTodo.setDeclined(isDeclined);
                    newTodo.setReplyNote(replyNote);
                    newTodo.setPriority(isPrioritary);
                    newTodo.setAlarmMinutesBefore(alarmMinutesBefore);
                    newTodo.setProjectName(projectName);
                    newTodo.setProjectID(projectID);
                    newTodo.setLinkedToID(linkedToID);
                    newTodo.setLinkedToName(linkedToName);
                    newTodo.setLinkedToCompanyName(linkedToCompanyName);
                    newTodo.setReadOnly(isReadOnly);
                }
            }
        }

        reader.close();

        // The error is checked after the scan, so when it throws, the partly filled newTodo is
        // dropped.
        if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
        }

        return newTodo;
    }
    
    /**
     * Gets the todo structure from the server
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @return Returns the todo structure
     * @throws XmlException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException 
     */
    public static TodoStructure getTodoStructure(String sessionId, 
                                                 String authToken) 
                throws XmlException, IOException, SAXException, 
                ParserConfigurationException {

        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);

        // Unlike the other read requests, this body is written out in full, with its own XML
        // declaration, instead of going through XMLHelper.createRequest. Only the session ID is
        // escaped.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                     "<Body><Request>GetTodoStructures</Request>" +
                     "<sessionID>" + escapeXml(sessionId) + "</sessionID></Body>";

        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
        
        // Titles are gathered in a separate list and attached to the structure only after the
        // error check, so a failing reply never yields a half-filled structure.
        TodoStructure todoStructure = new TodoStructure();
        List<String> todoTitles = new ArrayList<>();

        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0, length = list.getLength(); i < length; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.
                        getFirstChild().getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                        getFirstChild().getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName() == "Title") {
                    // Each Title element adds the text of its title child, in reply order.
                    // Duplicates are kept.
                    Element element = (Element)node;
                    String title = 
                            XMLHelper.getNodeValue(element, "title");
                    todoTitles.add(title);
                }
            }
        }

        reader.close();

        if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
        }
        
        // Reached only when no error was thrown. With no Title elements in the reply, the
        // structure gets an empty list, not null.
        todoStructure.setTodoTitles(todoTitles);
        
        return todoStructure;
    }

    /**
     * Save a todo to the server
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @param todo Todo item that should be saved.
     *        If a todo item with id "new" is sent a new todo will be created.
     *        Otherwise an existing todo item will be updated
     * @return ID of the saved todo or null if the response contains none
     * @throws com.elrelix.webclient.shared.exceptions.XmlException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static String commitTodo(String sessionId, String authToken, ToDo todo) 
        throws XmlException, IOException, ParserConfigurationException, 
               SAXException {
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        // This request is built as a DOM tree and then serialized, so the values go in through
        // setTextContent rather than through escapeXml.
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        requestElement.setTextContent("CommitObject");
        rootElement.appendChild(requestElement);
        
        Element sessionElement = document.createElement("sessionID");
        sessionElement.setTextContent(sessionId);
        rootElement.appendChild(sessionElement);
        
        Element objectElement = document.createElement("Object");
        Element todoElement = document.createElement("Todo");
        
        Element todoIDElement = document.createElement("todoID");
        todoIDElement.setTextContent(todo.getId());
        todoElement.appendChild(todoIDElement);
        
        if (!todo.getId().equalsIgnoreCase("new")) {
            Element typeElement = document.createElement("type");
            typeElement.setTextContent(ToDo.parse(todo.getType()));
            todoElement.appendChild(typeElement);
        }

        Element titleElement = document.createElement("title");
        // Title, note and reply note are always sent, even when empty.
        titleElement.setTextContent(todo.getTitle());
        todoElement.appendChild(titleElement);
        
        Element noteElement = document.createElement("note");
        noteElement.setTextContent(todo.getNote());
        todoElement.appendChild(noteElement);
        
        Element replyNoteElement = document.createElement("replyNote");
        replyNoteElement.setTextContent(todo.getReplyNote());
        todoElement.appendChild(replyNoteElement);

        // Assignee, linked contact, previous assignee, previous contact and project are each sent
        // only when non-empty. The isEmpty calls need their getters to return a non-null string.
        if (!todo.getAssignedToID().isEmpty()) {
            Element assignedToElement = document.createElement("assignedToID");
            assignedToElement.setTextContent(todo.getAssignedToID());
            todoElement.appendChild(assignedToElement);
        }

        if (!todo.getLinkedToID().isEmpty()) {
            Element linkedToElement = document.createElement("linkedToID");
            linkedToElement.setTextContent(todo.getLinkedToID());
            todoElement.appendChild(linkedToElement);
        }
        
        Element todoDoneElement = document.createElement("isDone");
        // Flags are converted by FWTypesHelper.toBoolean and written with String.valueOf. Done,
        // priority, declined and hide are always present in the request.
        todoDoneElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(todo.isDone())));
        todoElement.appendChild(todoDoneElement);
        
        Element todoPriorityElement = document.createElement("priority");
        todoPriorityElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(todo.isPriority())));
        todoElement.appendChild(todoPriorityElement);

        if (!todo.getWasAssignedToID().isEmpty()) {
            Element wasAssignedToIDElement = document.createElement("wasAssignedToID");
            wasAssignedToIDElement.setTextContent(todo.getWasAssignedToID());
            todoElement.appendChild(wasAssignedToIDElement);
        }

        if (!todo.getWasLinkedToID().isEmpty()) {
            Element wasLinkedToIDElement = document.createElement("wasLinkedToID");
            wasLinkedToIDElement.setTextContent(todo.getWasLinkedToID());
            todoElement.appendChild(wasLinkedToIDElement);
        }
        
        Element todoDeclinedElement = document.createElement("declined");
        todoDeclinedElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(todo.isDeclined())));
        todoElement.appendChild(todoDeclinedElement);

        Element hideElement = document.createElement("hide");
        hideElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(todo.isHide())));
        todoElement.appendChild(hideElement);

        // Only one of the "forDate" and "forDateAndTime" fields is sent

        // If the forDate value is not null ...
        if (todo.getForDate() != null) {
            // ... send the date value
            Element forDateElement = document.createElement("forDate");
            forDateElement.setTextContent(todo.getForDate());
            todoElement.appendChild(forDateElement);
        // otherwise if the forDateAndTime value is not null...
        } else if (todo.getForDateAndTime() != null) {
            // ... send the date- and time-value
            Element forDateAndTimeElement = document.createElement("forDateAndTime");
            forDateAndTimeElement.setTextContent(todo.getForDateAndTime());
            todoElement.appendChild(forDateAndTimeElement);            
        }

        Element alarmMinutesBeforeElement = document.createElement("alarmMinutesBefore");
        // Always sent as a decimal string, negative values included.
        alarmMinutesBeforeElement.setTextContent(String.valueOf(todo.getAlarmMinutesBefore()));
        todoElement.appendChild(alarmMinutesBeforeElement);
        
        if (!todo.getProjectID().isEmpty()) {
            Element projectIDElement = document.createElement("projectID");
            projectIDElement.setTextContent(todo.getProjectID());
            todoElement.appendChild(projectIDElement);
        }

        objectElement.appendChild(todoElement);
        
        rootElement.appendChild(objectElement);
        
        // Body becomes the document root only once it is complete, and serialization happens after
        // that.
        document.appendChild(rootElement);
        String xml;
        try {
            // A serialization failure is rethrown as XmlException with the expired-session flag
            // false, so callers get the same exception type as for a server error.
            xml = XMLHelper.transformDOMDocument(document); 
        } catch (TransformerException e) {
            throw new XmlException(e.getMessage(), false);
        }
        
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
        
        String todoID = null;
        
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0, length = list.getLength(); i < length; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName() == "todoID") {
                    todoID = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName() == "type" ||
                           node.getNodeName() == "assignedToID" ||
                           node.getNodeName() == "linkedToID") { }
            }
        }

        reader.close();

        if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
        }

        return todoID;
    }
    
    /**
     * Marks a todo as done or not done
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @param todo Information about the todo
     * @param isDone State for the todo
     * @return True if there was no error
     * @throws XmlException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException 
     */
    public static Boolean setTodoIsDone(String sessionId, String authToken,
            ToDo todo, boolean isDone) 
            throws XmlException, ParserConfigurationException, IOException, 
                   SAXException {

        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        requestElement.setTextContent("SetTodoIsDone");
        rootElement.appendChild(requestElement);
        Element sessionElement = document.createElement("sessionID");
        sessionElement.setTextContent(sessionId);
        rootElement.appendChild(sessionElement);
        Element todoIDElement = document.createElement("todoID");
        todoIDElement.setTextContent(todo.getId());
        rootElement.appendChild(todoIDElement);
        Element todoDoneElement = document.createElement("isDone");
        todoDoneElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(isDone)));
        rootElement.appendChild(todoDoneElement);
        Element assignedToElement = document.createElement("assignedToID");
        // Assignee and linked contact IDs are always sent here, even when empty, whereas
        // commitTodo leaves out empty ones.
        assignedToElement.setTextContent(todo.getAssignedToID());
        rootElement.appendChild(assignedToElement);
        Element linkedToElement = document.createElement("linkedToID");
        linkedToElement.setTextContent(todo.getLinkedToID());
        rootElement.appendChild(linkedToElement);
        document.appendChild(rootElement);
        String xml;
        try {
            xml = XMLHelper.transformDOMDocument(document); 
        } catch (TransformerException e) {
            throw new XmlException(e.getMessage(), false);
        }
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
 
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                }
            }
        }

       // Throws when the error flag and a message are both present. The method returns false only
       // when the flag is set but no error element came, and true otherwise.
       if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
       }

       return !isError;
    }
    
    /**
     * Marks a todo as declined or not declined
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @param todo Information about the todo
     * @param isDeclined State for the todo
     * @return True if there was no error
     * @throws XmlException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException 
     */
    public static Boolean setTodoIsDeclined(String sessionId, 
                                            String authToken,
                                            ToDo todo, 
                                            boolean isDeclined) 
            throws XmlException, ParserConfigurationException, IOException, 
            SAXException {
        
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        // Same flat layout and always-sent linking IDs as setTodoIsDone. Only the request name and
        // the flag element differ.
        requestElement.setTextContent("SetTodoIsDeclined");
        rootElement.appendChild(requestElement);
        Element sessionElement = document.createElement("sessionID");
        sessionElement.setTextContent(sessionId);
        rootElement.appendChild(sessionElement);
        Element todoIDElement = document.createElement("todoID");
        todoIDElement.setTextContent(todo.getId());
        rootElement.appendChild(todoIDElement);
        // The state is sent under isDeclined, whereas commitTodo writes the same state under
        // declined.
        Element todoDeclinedElement = document.createElement("isDeclined");
        todoDeclinedElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(isDeclined)));
        rootElement.appendChild(todoDeclinedElement);
        Element assignedToElement = document.createElement("assignedToID");
        assignedToElement.setTextContent(todo.getAssignedToID());
        rootElement.appendChild(assignedToElement);
        Element linkedToElement = document.createElement("linkedToID");
        linkedToElement.setTextContent(todo.getLinkedToID());
        rootElement.appendChild(linkedToElement);
        document.appendChild(rootElement);
        String xml;
        try {
            xml = XMLHelper.transformDOMDocument(document); 
        } catch (TransformerException e) {
            throw new XmlException(e.getMessage(), false);
        }
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
 
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                }
            }
        }

       // Same outcome rules as setTodoIsDone: it throws on a flagged error with a message, returns
       // false on a bare flag and returns true otherwise.
       if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
       }

       return !isError;
    }
    
    /**
     * Hides a todo from the todo list or unhides a hidden todo
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @param todo Information about the todo
     * @param isHidden State for the todo
     * @return True if there was no error
     * @throws XmlException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException 
     */
    public static Boolean setTodoIsHidden(String sessionId, 
                                          String authToken,
                                          ToDo todo, 
                                          boolean isHidden) 
            throws XmlException, ParserConfigurationException, IOException, 
            SAXException {
        
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        // Same flat request shape as setTodoIsDone, under the request name SetTodoIsHidden.
        requestElement.setTextContent("SetTodoIsHidden");
        rootElement.appendChild(requestElement);
        Element sessionElement = document.createElement("sessionID");
        sessionElement.setTextContent(sessionId);
        rootElement.appendChild(sessionElement);
        Element todoIDElement = document.createElement("todoID");
        todoIDElement.setTextContent(todo.getId());
        rootElement.appendChild(todoIDElement);
        // The state is sent under isHidden, whereas commitTodo writes it under hide.
        Element todoHideElement = document.createElement("isHidden");
        todoHideElement.setTextContent(String.
                valueOf(FWTypesHelper.toBoolean(isHidden)));
        rootElement.appendChild(todoHideElement);
        Element assignedToElement = document.createElement("assignedToID");
        assignedToElement.setTextContent(todo.getAssignedToID());
        rootElement.appendChild(assignedToElement);
        Element linkedToElement = document.createElement("linkedToID");
        linkedToElement.setTextContent(todo.getLinkedToID());
        rootElement.appendChild(linkedToElement);
        document.appendChild(rootElement);
        String xml;
        try {
            xml = XMLHelper.transformDOMDocument(document); 
        } catch (TransformerException e) {
            throw new XmlException(e.getMessage(), false);
        }
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
 
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                }
            }
        }

       // Throws on a flagged error with a message, returns false on a bare flag and returns true
       // otherwise.
       if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
       }

       return !isError;
    }
    
    /**
     * Deletes a todo item
     * 
     * @param sessionId Session ID for current User
     * @param authToken Token used for the server connection
     * @param todo Information about the todo
     * @return True if there was no error
     * @throws XmlException
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException 
     */
    public static Boolean deleteTodo(String sessionId, 
                                     String authToken, 
                                     ToDo todo) 
            throws XmlException, ParserConfigurationException, IOException, 
                   SAXException {
        
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();
        Element rootElement = document.createElement("Body");
        Element requestElement = document.createElement("Request");
        requestElement.setTextContent("DeleteTodo");
        rootElement.appendChild(requestElement);
        Element sessionElement = document.createElement("sessionID");
        sessionElement.setTextContent(sessionId);
        rootElement.appendChild(sessionElement);
        Element todoIDElement = document.createElement("todoID");
        todoIDElement.setTextContent(todo.getId());
        rootElement.appendChild(todoIDElement);
        Element assignedToElement = document.createElement("assignedToID");
        assignedToElement.setTextContent(todo.getAssignedToID());
        rootElement.appendChild(assignedToElement);
        Element linkedToElement = document.createElement("linkedToID");
        linkedToElement.setTextContent(todo.getLinkedToID());
        rootElement.appendChild(linkedToElement);
        document.appendChild(rootElement);
        String xml;
        try {
            xml = XMLHelper.transformDOMDocument(document); 
        } catch (TransformerException e) {
            throw new XmlException(e.getMessage(), false);
        }
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);
 
        NodeList list = doc.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName() == "isError") {
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "isExpiredSession") {
                    isExpiredSession = FWTypesHelper.getBoolean(node.
                                                       getFirstChild().
                                                       getNodeValue());
                } else if (node.getNodeName() == "error") {
                    errorMsg = node.getFirstChild().getNodeValue();
                }
            }
        }

       // Same outcome rules as the other flat requests: it throws, returns false on a bare error
       // flag, or returns true.
       if (isError && errorMsg != null) {
            throw new XmlException(errorMsg, isExpiredSession);
       }

       return !isError;
    }
    
    /**
     * Gets the total number of todos to be done by current user
     * 
     * @param sessionId Session ID for current user
     * @param authToken Token used for the server connection
     * @return Number of todos as Integer
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XmlException
     * @throws ParseException 
     */
    public static Integer getTodosTotal(String sessionId, String authToken) 
            throws IOException, SAXException, ParserConfigurationException, 
                   XmlException, ParseException {

        List<ToDo> todoList = getTodosList(sessionId, authToken);
        
        return getTodosTotal(todoList);
    }
    
    
    private static Date getSortDate(ToDo todo) {
        // The default is taken when the method starts. It is returned when neither due field is
        // set or when parsing fails.
        Date sortDate = new Date();
        try {
            // forDateAndTime is checked first, so it decides when both fields are set. forDate is
            // parsed with getDate instead of getDateTime.
            if (todo.getForDateAndTime() != null) {
                sortDate = FWTypesHelper.
                               getDateTime(todo.getForDateAndTime()).toDate();
            } else if (todo.getForDate() != null) {
                sortDate = FWTypesHelper.
                               getDate(todo.getForDate()).toDate();
            }
        } catch (Exception e) {
            // lets assume that the sortDate is today when a parse error occurs
        }

        return sortDate;
    }

    private static int getTodosTotal(List<ToDo> todoList) {
        int total = 0;
        
        if (todoList == null) {
            return total;
        }

        Date today = new Date();
        for (ToDo todo : todoList) {
            if (!todo.isRecent() && todo.isForMe()) {
                Date sortDate = getSortDate(todo);
                // At DAY precision only the calendar day counts. A result of 0, the same day, is
                // counted together with the negative results.
                int relativeDay = DateUtils.compareDates(
                        sortDate, today, DateUtils.COMPARE_PRECISION.DAY);
                if (relativeDay <= 0) {
                    ++total;
                }
            }
        }

        return total;
    }

    // Escapes markup characters of values inserted into hand-built request XML
    private static String escapeXml(String value) {
        // Null passes through unchanged. Joining it into a request string then writes the text
        // null.
        if (value == null) {
            return null;
        }
        // & is replaced first, so the ampersands in &lt; and &gt; are not escaped a second time.
        // For example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
