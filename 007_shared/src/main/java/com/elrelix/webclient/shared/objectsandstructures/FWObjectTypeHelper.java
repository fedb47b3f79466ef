/*
 * Converts between a fixed set of object type constants and their string names, classifies types
 * as users or resources, and builds ordered type lists for display. convertType and parseType are
 * inverses over the same nineteen names: parseType emits the exact spelling that convertType
 * matches case-insensitively, so OBJECTCLASS becomes "objectClass" and converts back to
 * OBJECTCLASS. The class holds no state, and each list method builds a new ArrayList on every
 * call, so a caller can modify its copy without affecting later calls.
 */
package com.elrelix.webclient.shared.objectsandstructures;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public final class FWObjectTypeHelper implements IsSerializable {
	// define the supported object types
	public enum FWObjectType {
		/**
		 * Each constant needs both a branch in convertType and a case in parseType, or a string
		 * round trip for it ends in null.
		 */
		USER1, USER2, USER3,
		RESOURCE,
		ROOM,
		MACHINE,
		OTHER,
		TIMEUNIT,
		MATERIAL,
		SERVICE,
		EXPENSE,
		GROUP,
		CONTACT,
		VIEW,
		OBJECTCLASS,
		SMARTEVENTSVIEW,
		SHAREDEVENTSVIEW,
		DAYPLAN,
		PROJECT,
	}

	// private constructor to ensure only static members are used
	private FWObjectTypeHelper() {
		// empty
	}
	
	// parse incoming string formats to type
	public static FWObjectType convertType(final String type) {
		// Matching ignores case, so "ROOM", "room" and "Room" all give ROOM; a null argument
		// throws NullPointerException at the first equalsIgnoreCase call.
		FWObjectType result = null;
		if(type.equalsIgnoreCase("user1")) {
			result = FWObjectType.USER1;
		}
		else if(type.equalsIgnoreCase("user2")) {
			result = FWObjectType.USER2;
		}
		else if(type.equalsIgnoreCase("user3")) {
			result = FWObjectType.USER3;
		}
		else if(type.equalsIgnoreCase("resource")) {
			result = FWObjectType.RESOURCE;
		}
		else if(type.equalsIgnoreCase("room")) {
			result = FWObjectType.ROOM;
		}
		else if(type.equalsIgnoreCase("machine")) {
			result = FWObjectType.MACHINE;
		}
		else if(type.equalsIgnoreCase("other")) {
			result = FWObjectType.OTHER;
		}
		else if(type.equalsIgnoreCase("timeunit")) {
			result = FWObjectType.TIMEUNIT;
		}
		else if(type.equalsIgnoreCase("material")) {
			result = FWObjectType.MATERIAL;
		}
		else if(type.equalsIgnoreCase("service")) {
			result = FWObjectType.SERVICE;
		}
		else if(type.equalsIgnoreCase("expense")) {
			result = FWObjectType.EXPENSE;
		}
		else if(type.equalsIgnoreCase("group")) {
			result = FWObjectType.GROUP;
		}
		else if(type.equalsIgnoreCase("contact")) {
			result = FWObjectType.CONTACT;
		}
		else if(type.equalsIgnoreCase("view")) {
			result = FWObjectType.VIEW;
		}
		else if(type.equalsIgnoreCase("objectClass")) {
			result = FWObjectType.OBJECTCLASS;
		}
		else if(type.equalsIgnoreCase("smartEventsView")) {
			result = FWObjectType.SMARTEVENTSVIEW;
		}
		else if(type.equalsIgnoreCase("sharedEventsView")) {
			result = FWObjectType.SHAREDEVENTSVIEW;
		}
		else if(type.equalsIgnoreCase("dayPlan")) {
			result = FWObjectType.DAYPLAN;
		}
		else if(type.equalsIgnoreCase("project")) {
			result = FWObjectType.PROJECT;
		}
		// The assert runs only when assertions are enabled, which the JVM does not do by default,
		// so an unmatched string such as "desk" normally comes back as null and callers must check
		// for it.
		assert(null != result);
		return result;
	}
	
	public static String parseType(final FWObjectType type) {
		// Stays null for a null argument; that case is returned before the switch because
		// switching on a null enum throws NullPointerException.
		String result = null;
		
		if (type == null)
			return result;
		
		switch (type) {
		case USER1:
			result = "user1";
			break;
		case USER2:
			result = "user2";
			break;
		case USER3:
			result = "user3";
			break;
		case RESOURCE:
			result = "resource";
			break;
		case ROOM:
			result = "room";
			break;
		case MACHINE:
			result = "machine";
			break;
		case OTHER:
			result = "other";
			break;
		case TIMEUNIT:
			result = "timeunit";
			break;
		case MATERIAL:
			result = "material";
			break;
		case SERVICE:
			result = "service";
			break;
		case EXPENSE:
			result = "expense";
			break;
		case GROUP:
			result = "group";
			break;
		case CONTACT:
			result = "contact";
			break;
		case VIEW:
			result = "view";
			break;
		case OBJECTCLASS:
			// The mixed-case names here and below match what convertType compares against,
			// although any case would convert back.
			result = "objectClass";
			break;
		case SMARTEVENTSVIEW:
			result = "smartEventsView";
			break;
		case SHAREDEVENTSVIEW:
			result = "sharedEventsView";
			break;
		case DAYPLAN:
			result = "dayPlan";
			break;
		case PROJECT:
			result = "project";
			break;
		// Unreachable while every constant has a case; a constant added without one falls through
		// here and returns null.
		default:
			// nothing to do
			break;
		}
		return result;
	}

	// returns true if the incoming type is a user type
	public static boolean isUser(final FWObjectType type) {
		// Uses only reference comparisons, so a null type gives false instead of throwing.
		return type == FWObjectType.USER1 || type == FWObjectType.USER2 || type == FWObjectType.USER3;
	}

	// returns true if the incoming type is a user or resource
	public static boolean isUserOrResource(final FWObjectType type) {
		// Same test as isUser plus RESOURCE; ROOM, MACHINE and other object types give false.
		return type == FWObjectType.USER1 || type == FWObjectType.USER2 || type == FWObjectType.USER3 
				|| type == FWObjectType.RESOURCE;
	}

	// get the default order of supported types for display in lists etc
	public static List<FWObjectType> getDefaultTypes() {
		// Fifteen entries that leave out MATERIAL, SERVICE, EXPENSE and CONTACT, with GROUP placed
		// last even though it is declared before VIEW.
		List<FWObjectType> defaultTypes = new ArrayList<FWObjectType>();
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER1);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER2);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER3);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.RESOURCE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.ROOM);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.MACHINE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OTHER);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.TIMEUNIT);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.VIEW);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OBJECTCLASS);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.SMARTEVENTSVIEW);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.SHAREDEVENTSVIEW);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.DAYPLAN);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.PROJECT);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.GROUP);
		return defaultTypes;
	}

	// get the order of supported user, object and extra types for display in lists etc
	public static List<FWObjectType> getExtraTypes() {
		// The eight user and object types from getUserAndObjectTypes followed by MATERIAL, SERVICE
		// and EXPENSE, for eleven entries in all.
		List<FWObjectType> defaultTypes = new ArrayList<FWObjectType>();
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER1);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER2);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER3);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.RESOURCE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.ROOM);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.MACHINE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OTHER);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.TIMEUNIT);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.MATERIAL);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.SERVICE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.EXPENSE);
		return defaultTypes;
	}

	// get the order of supported user types for display in lists etc
	public static List<FWObjectType> getUserTypes() {
		// Holds the three user types in declaration order, the same set that isUser accepts.
		List<FWObjectType> defaultTypes = new ArrayList<FWObjectType>();
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER1);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER2);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER3);
		return defaultTypes;
	}

	// get the order of supported user types and object types for display in lists etc
	public static List<FWObjectType> getUserAndObjectTypes() {
		// Eight entries that form the shared prefix of the default, extra and class lists, so a UI
		// switching between them keeps these items first.
		List<FWObjectType> defaultTypes = new ArrayList<FWObjectType>();
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER1);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER2);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER3);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.RESOURCE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.ROOM);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.MACHINE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OTHER);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.TIMEUNIT);
		return defaultTypes;
	}

	// get the order of supported user types, object types and object classes for display in lists etc
	public static List<FWObjectType> getUserAndObjectTypesAndClasses() {
		// The eight entries of getUserAndObjectTypes with OBJECTCLASS appended as the ninth and
		// last.
		List<FWObjectType> defaultTypes = new ArrayList<FWObjectType>();
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER1);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER2);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.USER3);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.RESOURCE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.ROOM);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.MACHINE);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OTHER);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.TIMEUNIT);
		defaultTypes.add(FWObjectTypeHelper.FWObjectType.OBJECTCLASS);
		return defaultTypes;
	}
}
