/*
 * Fetches the user's objects and structures from the remote service and returns them as JSON,
 * reusing the cached JSON when the service reports the cache is current. getObjects sends a
 * GetObjectsAndStructures request with the session ID, a 0/1 project flag and the pool's last
 * timestamp, then walks every element of the reply in document order. Status elements fill local
 * flags, while Object, ObjectClass and top-level ObjectFolder elements become AutoBean-wrapped
 * beans. After the walk, an error flag throws XmlException; otherwise the new lists replace the
 * user's pool, which is encoded, stored on the user and pushed to SessionsPool. parseActivities
 * and the recursive getObjectFolders turn nested XML into activity and folder beans.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.autobean.FWBeanFactory;
import com.elrelix.webclient.shared.autobean.IActivity;
import com.elrelix.webclient.shared.autobean.IFWObject;
import com.elrelix.webclient.shared.autobean.IObjectClass;
import com.elrelix.webclient.shared.autobean.IObjectFolder;
import com.elrelix.webclient.shared.autobean.IObjectsPool;
import com.elrelix.webclient.shared.exceptions.XmlException;
import com.elrelix.webclient.shared.objectsandstructures.FWObject;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.objectsandstructures.ObjectClass;
import com.elrelix.webclient.shared.objectsandstructures.ObjectFolder;
import com.elrelix.webclient.shared.objectsandstructures.ObjectsPool;
import com.elrelix.webclient.shared.user.ProfileProperty;
import com.elrelix.webclient.shared.user.User;
import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ObjectsParser {

	private ObjectsParser() {}

	public static String getObjects(User user, boolean includeProjects) throws IOException, SAXException, ParserConfigurationException, XmlException, ParseException {
		boolean isError = false;
		boolean isExpiredSession = false;
		String errorMsg = null;
		boolean cacheIsUpdated = false;
		DateTime cacheTimeStamp = null;

		// Without a stored pool timestamp the literal text "null" is sent as the cache timestamp.
		String timeStamp = "null";
		
		if(user.getObjects().getTimeStamp() != null) {
			timeStamp = FWTypesHelper.getTimeStampFormatter().format(user.getObjects().getTimeStamp());
		}
		
		FWConnect connect = new FWConnect(user.getAuthToken());
		
		// The service takes the flag as a number, so true is sent as 1 and false as 0.
		int includeProjectsInt = 0;
		
		if(includeProjects) {
			includeProjectsInt = 1;
		}
		
		String xml = XMLHelper.createRequest("GetObjectsAndStructures",
				"<sessionID>" + user.getSessionID() + "</sessionID>" +
				"<includeProjects>" + includeProjectsInt + "</includeProjects>" +
				"<cacheTimeStamp>" + timeStamp + "</cacheTimeStamp>");
		
			String xmlText = null;
			xmlText = connect.post(xml);
		
		Reader reader = new CharArrayReader(xmlText.toCharArray());
		Document doc = FWConnect.createDoc(reader);

		// One factory per call wraps every parsed object, class, folder and activity, so the lists
		// hold AutoBean views and not the raw objects.
		FWBeanFactory factory = AutoBeanFactorySource.create(FWBeanFactory.class);

		ObjectsPool objectsPool = user.getObjects();
		List<IFWObject> newObjectList = new ArrayList<IFWObject>();
		List<IObjectClass> newObjectClassList = new ArrayList<IObjectClass>();
		List<IObjectFolder> newObjectFolders = new ArrayList<IObjectFolder>();
		
		Node parentNode = null;
		
		//traverses entire XML DOM
		NodeList list = doc.getElementsByTagName("*");
		
    	int length = list.getLength();
    	for(int i=0;i<length;i++) {
    		Node node = list.item(i);
    		
    		if(parentNode == null) {
    			parentNode = node;
    		}
    		
    		if(node.getNodeType() == Node.ELEMENT_NODE) {
    			if(node.getNodeName() == "isError" && node.getFirstChild() != null) {
        			// getFirstChild() is null for an empty element, so an empty status tag is
        			// skipped.
        			isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
        		} else if(node.getNodeName() == "isExpiredSession" && node.getFirstChild() != null) {
        			isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
        		} else if(node.getNodeName() == "error" && node.getFirstChild() != null) {
        			errorMsg = node.getFirstChild().getNodeValue();
        		} else if(node.getNodeName() == "timeStamp" && node.getFirstChild() != null) {
        			// The walk reaches elements at any depth, so a timeStamp element anywhere in
        			// the reply sets this value, and the last one read wins.
        			cacheTimeStamp = FWTypesHelper.getDateTime(node.getFirstChild().getNodeValue());
        		} else if(node.getNodeName() == "cacheIsUpToDate" && node.getFirstChild() != null) {
        			cacheIsUpdated = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
    			} else if(node.getNodeName() == "Object") {
    				Element element = (Element)node;
    				String type = XMLHelper.getNodeValue(element, "type");
    				String objectID = XMLHelper.getNodeValue(element, "objectID");
    				String name = XMLHelper.getNodeValue(element, "name");
                    boolean canView = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(element, "canView"));
        			ProfileProperty.TypeDef createTasks = ProfileProperty.convertType(XMLHelper.getNodeValue(element, "createTasks"));
        			ProfileProperty.TypeDef createBookings = ProfileProperty.convertType(XMLHelper.getNodeValue(element, "createBookings"));
        			ProfileProperty.TypeDef createPersonnel = ProfileProperty.convertType(XMLHelper.getNodeValue(element, "createPersonnel"));
        			ProfileProperty.TypeDef createMaintenance = ProfileProperty.convertType(XMLHelper.getNodeValue(element, "createMaintenance"));
        			boolean canBeAddedToTimereport = FWTypesHelper.getBoolean(XMLHelper.getNodeValue(element, "canBeAddedToTimereport"));
        			ProfileProperty.TypeDef createRequests = ProfileProperty.convertType(XMLHelper.getNodeValue(element, "createRequests"));
	    			// Every objectClassID descendant, however deeply nested, is collected, and
	    			// each must have a child node because its first child's value is read
	    			// directly.
	    			List<String> objectClassIDs = new ArrayList<String>();
	    			NodeList objectClassIDNodes = element.getElementsByTagName("objectClassID");
	    			int classLength = objectClassIDNodes.getLength();
	    			for(int j=0;j<classLength;j++) {
	    				objectClassIDs.add(objectClassIDNodes.item(j).getFirstChild().getNodeValue());
	    			}
    				String remindNote = XMLHelper.getNodeValue(element, "remindNote");
    				// parseActivities takes Activity elements at any depth below this Object.
    				List<IActivity> activities = parseActivities(element, factory);
    				List<String> selectiveActivityInheritanceIds = new ArrayList<String>();
        			NodeList selectiveActivitiesInheritanceNodes = element.getElementsByTagName("selectiveActivityInheritanceId");
        			int slength = selectiveActivitiesInheritanceNodes.getLength();
        			for(int sj=0;sj<slength;sj++) {
        				String selectiveActivityInheritanceId = selectiveActivitiesInheritanceNodes.item(sj).getFirstChild().getNodeValue();
        				selectiveActivityInheritanceIds.add(selectiveActivityInheritanceId);
        			}
    				double unitsPerHour = Double.valueOf(XMLHelper.getNodeValue(element, "unitsPerHour", "1"));//1 is always a fallback
    				
    				IFWObject object = new FWObject();
    				FWObjectTypeHelper.FWObjectType fwType = FWObjectTypeHelper.convertType(type);
    				object.setType(fwType);
    				object.setId(objectID);
    				object.setName(name);
    				object.setObjectClassIDs(objectClassIDs);
    				object.setActivities(activities);
    				object.setSelectiveActivityInheritanceIDs(selectiveActivityInheritanceIds);
    				object.setRemindNote(remindNote);
    				object.setUnitsPerHour(unitsPerHour);
                    object.setCanView(canView);
    				object.setCreateTasks(createTasks);
    				object.setCreateBookings(createBookings);
    				object.setCreatePersonnel(createPersonnel);
    				object.setCreateMaintenance(createMaintenance);
    				object.setCanBeAddedToTimereport(canBeAddedToTimereport);
    				object.setCreateRequests(createRequests);

    				// The list holds the factory's bean view of the populated FWObject, which is
    				// what gets encoded later.
    				newObjectList.add(factory.fwObject(object).as());
    			} else if(node.getNodeName() == "ObjectClass") {
    				Element element = (Element)node;
    				String objectClassID = XMLHelper.getNodeValue(element, "objectClassID");
                    String name = XMLHelper.getNodeValue(element, "name");
    				List<String> memberObjectIDs = new ArrayList<String>();
	    			// As with objectClassID, each memberObjectID element must have a child node
	    			// whose value is read.
	    			NodeList memberObjectIDNodes = element.getElementsByTagName("memberObjectID");
	    			int memberLength = memberObjectIDNodes.getLength();
	    			for(int j=0;j<memberLength;j++) {
	    				memberObjectIDs.add(memberObjectIDNodes.item(j).getFirstChild().getNodeValue());
	    			}
    				List<IActivity> activities = parseActivities(element, factory);
                    
    				IObjectClass objectClass = new ObjectClass();
    				objectClass.setId(objectClassID);
                    objectClass.setName(name);
    				objectClass.setActivities(activities);
    				objectClass.setMemberObjectsIDS(memberObjectIDs);
    				
    				newObjectClassList.add(factory.objectClass(objectClass).as());
    			} else if(node.getNodeName() == "ObjectFolder" && node.getParentNode().equals(parentNode)) {
    				for(IObjectFolder objFolder : getObjectFolders(node)) {
    					newObjectFolders.add(factory.objectFolder(objFolder).as());
    				}
    			}
    		}
    	}
		
    	reader.close();
		
		// An error is raised whenever isError is set, even when the reply carries no error
		// message.
		if(isError) {
			throw new XmlException(errorMsg, isExpiredSession);
		}
		
		String json;
		// A false or missing cacheIsUpToDate rebuilds the pool; only an explicit true reuses the
		// stored JSON.
		if(!cacheIsUpdated) {
			if(cacheTimeStamp != null) {
				// The pool timestamp changes only when the reply carried one, and the next call
				// sends it back as cacheTimeStamp.
				user.getObjects().setTimeStamp(cacheTimeStamp.toDate());
			}
			System.out.println("Found " + newObjectList.size() + " objects, " + newObjectClassList.size() + " object classes, " + newObjectFolders.size() + " object folders");
			// objectsPool is the object returned by user.getObjects(), so these setters replace
			// the user's lists in place.
			objectsPool.setObjectsList(newObjectList);
			objectsPool.setObjectsClassList(newObjectClassList);
			objectsPool.setObjectsFolderList(newObjectFolders);
	
			AutoBean<IObjectsPool> bean = factory.objectsPool(objectsPool);
			json = AutoBeanCodex.encode(bean).getPayload();
			
			user.setObjectsPoolJson(json);
			user.clearPool();
			SessionsPool.updateUser(user);
		} else {
			// When the cache is current, none of the beans parsed above are used.
			json = user.getObjectsPoolJson();
		}
		
		return json;
	}

	/**
	 * Converts every Activity descendant of the element, at any depth, through
	 * XMLHelper.getActivity and returns the factory-wrapped beans in document order; an element
	 * with no activities gives an empty list.
	 */
	private static List<IActivity> parseActivities(Element element,
			FWBeanFactory factory) {
		List<IActivity> activities = new ArrayList<IActivity>();
		NodeList activityNodes = element.getElementsByTagName("Activity");
		int length = activityNodes.getLength();
		for(int j=0;j<length;j++) {
			IActivity activity = XMLHelper.getActivity((Element)activityNodes.item(j));
			activities.add(factory.activity(activity).as());
		}
		return activities;
	}

	/**
	 * Builds one folder from an ObjectFolder element by scanning all of its descendants in
	 * document order. Direct children supply type, name and the ObjectFolderMembers container, and
	 * that container's own children supply member objectIDs and subfolders, which are built by
	 * recursion. Elements deeper than that are left to the recursive calls. For example, a folder
	 * with name A and members holding objectID 1 and one nested ObjectFolder yields folder A with
	 * member ID 1 and one subfolder. The returned list always has exactly one entry.
	 */
	private static List<IObjectFolder> getObjectFolders(Node node) {
		
		// A folder without a type or name child keeps the empty string.
		String type = "";
		String name = "";
		List<String> memberIDs = new ArrayList<String>();
		List<IObjectFolder> subFolders = new ArrayList<IObjectFolder>();
		// Until ObjectFolderMembers has been seen this stays null, so no element yet counts as a
		// member; document order puts the container before its children.
		Node parentNode = null;
		List<IObjectFolder> objectFolders = new ArrayList<IObjectFolder>();
		Element element = (Element)node;
		NodeList list = element.getElementsByTagName("*");
    	int length = list.getLength();
    	for(int i=0;i<length;i++) {
    		element = (Element)list.item(i);
    		Node nodeItem = list.item(i);
    		if(nodeItem.getNodeType() == Node.ELEMENT_NODE) {
    			if(nodeItem.getParentNode().equals(node)) {
    				if(nodeItem.getNodeName() == "type" && nodeItem.getFirstChild() != null) {
    					type = nodeItem.getFirstChild().getNodeValue();
    				} else if(nodeItem.getNodeName() == "name" && nodeItem.getFirstChild() != null) {
    					name = nodeItem.getFirstChild().getNodeValue();
    				} else if(nodeItem.getNodeName() == "ObjectFolderMembers") {
    					parentNode = nodeItem;
    				}
    			} else if(nodeItem.getParentNode().equals(parentNode)) {
    				if(nodeItem.getNodeName() == "objectID" && nodeItem.getFirstChild() != null) {
        				String id = nodeItem.getFirstChild().getNodeValue();
        				memberIDs.add(id);
        			} else if(nodeItem.getNodeName() == "ObjectFolder") {
        				subFolders.addAll(getObjectFolders(nodeItem));
        			}
    			}
    		}
    	}
    	IObjectFolder folder = new ObjectFolder();
    	folder.setType(FWObjectTypeHelper.convertType(type));
    	folder.setName(name);
    	folder.setSubFolders(subFolders);
    	folder.setMemberIDs(memberIDs);
    	
    	objectFolders.add(folder);
    	
		return objectFolders;
	}
}
