/*
 * Bundles the object, object class and folder lists into one serializable snapshot with a
 * timestamp; the factory's objectsPool method wraps instances of it.
 */
package com.elrelix.webclient.shared.autobean;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;
import java.util.List;

public interface IObjectsPool extends IsSerializable {

	List<IFWObject> getObjectsList();

	void setObjectsList(List<IFWObject> objectsList);

	List<IObjectClass> getObjectsClassList();

	void setObjectsClassList(List<IObjectClass> objectsClassList);

	List<IObjectFolder> getObjectsFolderList();

	void setObjectsFolderList(List<IObjectFolder> objectsFolderList);

	Date getTimeStamp();

	void setTimeStamp(Date timestamp);

}
