package com.ixvovex.armi.core;

import com.ixvovex.armi.ISkeletonObject;

import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps numeric ids and optional names to hosted skeleton objects. All public and package entry
 * points are synchronized on the registry.
 */
public class ObjectRegistry
{
	private static Logger logger = LoggerFactory.getLogger(ObjectRegistry.class);

	private int m_UniqueID;
	private HashMap <String, Integer> m_mapName2ID;
	private HashMap <Integer, ISkeletonObject> m_mapID2Skeleton;
	private Engine m_Core;

	ObjectRegistry(Engine theEngine)
	{
		m_Core = theEngine;

		m_mapID2Skeleton = new HashMap<Integer, ISkeletonObject>();
		m_mapName2ID = new HashMap<String, Integer>();
	}

	synchronized void terminate()
	{
		// Objects still registered at shutdown are only logged by id and then dropped. Their ids
		// are not reset.
		if (!m_mapID2Skeleton.isEmpty())
		{
			logger.warn("while terminating the following {} HostedObjects(s) were active:", m_mapID2Skeleton.size());
			for (Integer i : m_mapID2Skeleton.keySet())
			{
				logger.warn("still active: '{}'", i);
			}
			m_mapID2Skeleton.clear();
			m_mapName2ID.clear();
		}
	}

	public synchronized ISkeletonObject getHostedObject(int objectID)
	{
		return m_mapID2Skeleton.get(objectID);
	}

	private int computeID(ISkeletonObject skelObj)
	{
		// Ids start at 1 and grow for each new object, so 0 never names an object;
		// getNamedObjectId uses 0 for "unknown". The argument is not used.
		return ++m_UniqueID;
	}

	synchronized void register(ISkeletonObject skelObj, String strName)
	{
		register(skelObj);
		logger.debug("register '" + strName + "' <-> " + skelObj.getLocalObjectId());
		// The name maps to the id assigned in the call above. Registering a name again replaces
		// its old id.
		m_mapName2ID.put(strName, skelObj.getLocalObjectId());
	}

	synchronized void register(ISkeletonObject skelObj)
	{
		if (!skelObj.hasValidObjectID())
		{
			// new object
			int newObjID = computeID(skelObj);
			register(newObjID, skelObj);
		}
		else
		{
			// An object that already has an id must be the one stored under that id. If that id is
			// no longer registered (unregistered, or set by another core), the object gets a new id,
			// so it cannot take an id this registry hands out later.
			ISkeletonObject found = getHostedObject(skelObj.getLocalObjectId());
			if (found == null)
			{
				register(computeID(skelObj), skelObj);
			}
			else if (!found.equals(skelObj))
			{
				// this indicates an error
				throw new RuntimeException("id of skeleton object does not correspond with registered object");
			}
		}
	}

	synchronized void register(int objectID, ISkeletonObject skelObj)
	{
		logger.debug("register " + objectID);
		m_mapID2Skeleton.put(objectID, skelObj);
		skelObj.setLocalObjectId(objectID, m_Core);
	}

	synchronized void unregister(ISkeletonObject skelObj)
	{
		logger.trace(String.format("unregister 0x%08x", skelObj.getLocalObjectId()));
		// The id entry and any name that points to this id are removed.
		m_mapID2Skeleton.remove(Integer.valueOf(skelObj.getLocalObjectId()));
		m_mapName2ID.values().removeAll(Collections.singleton(Integer.valueOf(skelObj.getLocalObjectId())));
	}

	synchronized int getNamedObjectId(String objectName)
	{
		logger.info("getNamedObjectId '" + objectName + "'");
		if (m_mapName2ID.containsKey(objectName))
		{
			return m_mapName2ID.get(objectName);
		}
		return 0;
	}
}
