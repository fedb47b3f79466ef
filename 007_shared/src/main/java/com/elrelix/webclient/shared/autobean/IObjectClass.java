/*
 * Describes an object class with id, name, member object IDs and its attached activities; the
 * overridden getId also fulfils the Preview interface it extends.
 */
package com.elrelix.webclient.shared.autobean;

import com.elrelix.webclient.shared.Preview;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public interface IObjectClass extends Preview, IsSerializable {

	@Override
	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	List<String> getMemberObjectsIDS();

	void setMemberObjectsIDS(List<String> members);

	List<IActivity> getActivities();

	void setActivities(List<IActivity> activities);

}
