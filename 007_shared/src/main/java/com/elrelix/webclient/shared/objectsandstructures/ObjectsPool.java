package com.elrelix.webclient.shared.objectsandstructures;

import com.elrelix.webclient.shared.autobean.IActivity;
import com.elrelix.webclient.shared.autobean.IFWObject;
import com.elrelix.webclient.shared.autobean.IObjectClass;
import com.elrelix.webclient.shared.autobean.IObjectFolder;
import com.elrelix.webclient.shared.autobean.IObjectsPool;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;
import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.elrelix.webclient.shared.user.ProfileProperty;
import com.elrelix.webclient.shared.user.User;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client cache of objects (keyed by id), object classes, folders and the cache timestamp.
 */
public final class ObjectsPool implements IsSerializable, IObjectsPool{
	// object cache containing all objects, classes and folders as well as the cache timestamp
	final public static String ID_MY_EVENTS = "myEvents";
	final public static String ID_MY_RELATED_EVENTS = "myRelatedEvents";
	final public static String ID_ALL_EVENTS = "allEvents";

	public ObjectsPool() {
		// empty
	}
	@Override
	public List<IFWObject> getObjectsList() {
		// Builds a new list on each call. Its order follows the HashMap, not the order in which
		// objects were added.
		return new ArrayList<IFWObject>(objectsMap.values());
	}

	@Override
	public void setObjectsList(final List<IFWObject> list) {
		// Merges into the map rather than replacing it. An object whose id is already present
		// overwrites the earlier entry, and entries not in the list are kept.
		for(IFWObject obj : list) {
			objectsMap.put(obj.getId(), obj);
		}
	}

	@Override
	public List<IObjectClass> getObjectsClassList() {
		return objectsClassList;
	}

	@Override
	public void setObjectsClassList(final List<IObjectClass> list) {
		objectsClassList = list;
	}

	@Override
	public List<IObjectFolder> getObjectsFolderList() {
		return objectFolders;
	}

	@Override
	public void setObjectsFolderList(final List<IObjectFolder> list) {
		objectFolders = list;
	}

	@Override
	public Date getTimeStamp() {
		return cacheTimeStamp;
	}

	@Override
	public void setTimeStamp(final Date timeStamp) {
		cacheTimeStamp = timeStamp;
	}

	private Date cacheTimeStamp = null;	// the cache timestamp
	private Map<String, IFWObject> objectsMap = new HashMap<String, IFWObject>();      	// the objects stored in the cache
	private List<IObjectClass> objectsClassList = new ArrayList<IObjectClass>();    		// the object classes stored in the cache
	private List<IObjectFolder> objectFolders = new ArrayList<IObjectFolder>();    			// the folders of the account

	// get an object from cache by ID 
	public IFWObject getObject(final String objectID) {
		return getObject(objectID, null);
	}

	// get an object from cache by ID and type 
	public IFWObject getObject(final String objectID, final FWObjectType objectType) {
		// A null objectType means any type. Otherwise an object of a different type is treated as
		// absent.
		IFWObject result = objectsMap.get(objectID);
		if (result == null) {
			return null;
		}
		else if (objectType != null && objectType != result.getType()) {
			return null;
		}
		return result;
	}

	// get an object class from cache by ID
	public IObjectClass getObjectClass(final String objectClassID) {
		IObjectClass result = null;
		
		for (IObjectClass objClass : objectsClassList) {
			// Ids are compared ignoring case, and the first match in list order wins.
			if(objClass.getId().equalsIgnoreCase(objectClassID)) {
				result = objClass;
				break;
			}
		}
		return result;
	}

	// get the default icon for a specified object
	public FWIconType getIcon(final String objectID) {
		IFWObject object = getObject(objectID);
		
		if (object == null) {
			return null;
		}
		
		FWObjectType type = object.getType();
		// Assumes a cached object always has a type; switching on a null type throws
		// NullPointerException.
		switch(type) {
		case USER1:
		case USER2:
		case USER3:
		case CONTACT:
		case RESOURCE:
			return FWIconType.USER;
		case OBJECTCLASS:
		case SHAREDEVENTSVIEW:
		case DAYPLAN:
			return FWIconType.LIST;
		case SMARTEVENTSVIEW:
			// The personal event views get the user icon; every other smart view gets the list
			// icon.
			if (object.getId().equalsIgnoreCase(ID_MY_EVENTS) 
					|| object.getId().equalsIgnoreCase(ID_MY_RELATED_EVENTS)) {
				return FWIconType.USER;
			}
			else {
				return FWIconType.LIST;
			}
		case PROJECT:
			return FWIconType.PROECT;
		default:
			return FWIconType.OBJECT;
		}
	}

	// check if an object is viewed as an event sheet and not as a regular object sheet
	// i.e. allEvents views, shared events views or object classes which are not set for creating bookings are shown as an event sheet
	public boolean isEventSheetView(final FWObject object) {
		if (object != null && object.getType() != null) {
			FWObjectType type = object.getType();
			// An object class shows as an event sheet unless its createBookings property is
			// exactly YES.
			boolean classWithoutBookings = type == FWObjectType.OBJECTCLASS && object.getCreateBookings() != ProfileProperty.TypeDef.YES;
			return classWithoutBookings || 
					type == FWObjectType.SHAREDEVENTSVIEW || 
					(type == FWObjectType.SMARTEVENTSVIEW && object.getId().equals(ObjectsPool.ID_ALL_EVENTS));
		}
		return false;
	}

	// get the activities that are available for a object taking extra account of the object class an its selective inheritance property
	public List<IActivity> getObjectActivities(final String objectID, final String objClassID, final User user) {
		IFWObject object = getObject(objectID);
		// The object must be in the cache; its own activities always come first in the result.
		Boolean useSelectiveActivityInheritance = user.getServerSettings().useSelectiveActivityInheritance();
		// generate list output
		List<IActivity> activities = new ArrayList<IActivity>();
		// add object activities to output first
		activities.addAll(object.getActivities());
		// process object class activities if class specified
		if(objClassID != null && !objClassID.isEmpty()) {
			// get object class
			IObjectClass objClass = getObjectClass(objClassID);
			// if objectclass has activities 
			if(null != objClass) {
				if(objClass.getActivities().size() > 0) {
					// With selective inheritance on, a class activity is kept only if its id is
					// among the object's selective inheritance ids. Class order is preserved.
					if(useSelectiveActivityInheritance) {
						// check for each activity if object has selective inheritance
						List<IActivity> classActivities = objClass.getActivities();
						for(int ci = 0; ci < classActivities.size(); ci++) {
							if(object.getSelectiveActivityInheritanceIDs().contains(classActivities.get(ci).getId())){
								activities.add(classActivities.get(ci));
							}
						}
					}
					else { // add all activities
						// No duplicate check, so an activity present on both the object and the
						// class appears twice.
						activities.addAll(objClass.getActivities());
					}
				}
			}
		}
		return activities;
	}
	
	// get the activities that are available for a object taking extra account of the object classes - so no matter what object class is currently selected
	public List<IActivity> getObjectActivitiesAnyClass(final String objectID){
		// Collects activities from every class the object lists, not just the selected one. An
		// unknown object gives an empty list, and duplicates are kept.
		List<IActivity> activities = new ArrayList<IActivity>();
		// get object
		IFWObject object = getObject(objectID);
		// if object exists
		if(object != null) {
			// add object activities to output first
			activities.addAll(object.getActivities());
			// process object classes activities 
			for(String objClassID : object.getObjectClassIDs() ){
				// get object class
				IObjectClass objClass = getObjectClass(objClassID);
				// if objectclass has activities add them to output
				if(null != objClass) {
					if(objClass.getActivities().size() > 0) {
						activities.addAll(objClass.getActivities());
					}
				}
			}
		}
		return activities;
	}

	// get an activity from cache by object and activity ID
	public IActivity getActivity(final String objectID, final String activityID) {
		IActivity objActivity = null;
		// get list of all object activities
		List<IActivity> activities = new ArrayList<IActivity>(getObjectActivitiesAnyClass(objectID));
		// go through activity list
		for (IActivity activity : activities) {
			if(activity.getId().equalsIgnoreCase(activityID)) {
				objActivity = activity;
				break;
			}
		}
		return objActivity;
	}

	// get the default class for an object
	public IObjectClass getObjectDefaultClass(final String objectID) {
		// get object using ID
		IFWObject object = getObject(objectID);
		// get default class if one exists - default class is first in list
		IObjectClass defaultObjClass = null;
		// The object must be cached. The first class id in its list is the default; an empty or
		// null id yields null.
		if (object.getObjectClassIDs().size() > 0) {
			// get objectclass ID
			String objClassId = object.getObjectClassIDs().get(0); // first item is default
			// get object class object
			if(null != objClassId && !objClassId.isEmpty()) {
				defaultObjClass = getObjectClass(objClassId);
			}
		}
		return defaultObjClass;
	}

	// get the first activity of an class
	public IActivity getObjectClassDefaultActivity(final String objectClassID) {
		IObjectClass objectClass = getObjectClass(objectClassID);
		if (objectClass == null) {
			// no input object class
			return null;
		}
		List<IActivity> activities = objectClass.getActivities();
		// Return the first activity in the class
		if (activities != null && !activities.isEmpty()) {
			// The first activity in class order is the default.
			return activities.get(0);
		}
		// return null if class has no activities
		return null;
	}

	// get a list of all the object classes of which the specified object is a member
	public List<IObjectClass> getObjectsClassListForMember(String objectID) {
		List<IObjectClass> result = new ArrayList<IObjectClass>();
		if (objectID != null) {
			for (IObjectClass objClass : objectsClassList) {
				// A class whose own id equals objectID is also included, so passing a class id
				// returns that class.
				if (objClass.getMemberObjectsIDS().contains(objectID) ||
						objClass.getId().equals(objectID) 	){
					result.add(objClass);
				}
			}
		}
		return result;
	}

	// get a the object type for the object - e.g. user1 for a user
	public String getObjectType(final String objectID) {
		// An unknown object gives an empty string rather than null.
		String result = "";
		IFWObject object = getObject(objectID);
		if (object != null) {
			result = FWObjectTypeHelper.parseType(object.getType());
		}
		return result;
	}

	// clear all contents anywhere in the cache
	public void clearAll() {
		// The timestamp is left unchanged; callers that need it cleared must call setTimeStamp.
		objectsMap.clear();
		objectsClassList.clear();
		objectFolders.clear();
	}
	
	/**
	 * Objects are copied into a new map, but the class and folder lists are shared with the source
	 * pool.
	 */
	public static ObjectsPool wrap(final IObjectsPool i) {
		ObjectsPool pool = new ObjectsPool();
		pool.setTimeStamp(i.getTimeStamp());
		pool.setObjectsList(i.getObjectsList());
		pool.setObjectsClassList(i.getObjectsClassList());
		pool.setObjectsFolderList(i.getObjectsFolderList());
		return pool;
	}
}
