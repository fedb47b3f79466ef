/*
 * Describes one object in the pool: its type, id, name, class memberships, reminder note, units
 * per hour, nested activities, view and time-report flags, five TypeDef settings and an ID list
 * for selective activity inheritance. Extending Suggestion lets these objects be offered directly
 * in suggest boxes.
 */
package com.elrelix.webclient.shared.autobean;

import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;
import com.elrelix.webclient.shared.user.ProfileProperty.TypeDef;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;

import java.util.List;

public interface IFWObject extends IsSerializable, Suggestion {

	FWObjectType getType();

	void setType(FWObjectType type);

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	/**
	 * Class memberships are stored only as ID strings, not as IObjectClass references.
	 */
	List<String> getObjectClassIDs();

	void setObjectClassIDs(List<String> objectClassIDs);

	String getRemindNote();

	void setRemindNote(String remindNote);

	double getUnitsPerHour();

	void setUnitsPerHour(double unitsPerHour);

	/**
	 * Activities are held as full IActivity beans, unlike the class memberships above.
	 */
	List<IActivity> getActivities();

	void setActivities(List<IActivity> activities);

	boolean isCanView();

	void setCanView(boolean canView);

	boolean isCanBeAddedToTimereport();

	void setCanBeAddedToTimereport(boolean canBeAddedToTimereport);

	TypeDef getCreateTasks();

	void setCreateTasks(TypeDef createTasks);

	TypeDef getCreateBookings();

	void setCreateBookings(TypeDef createBookings);

	TypeDef getCreatePersonnel();

	void setCreatePersonnel(TypeDef createPersonnel);

	TypeDef getCreateMaintenance();

	void setCreateMaintenance(TypeDef createMaintenance);

	TypeDef getCreateRequests();

	void setCreateRequests(TypeDef createRequests);

	List<String> getSelectiveActivityInheritanceIDs();

	void setSelectiveActivityInheritanceIDs(List<String> list);


}
