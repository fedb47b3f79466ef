/*
 * Describes an activity with id, name, reminder note, a default flag and the IDs of the object
 * classes it applies to; as a Suggestion it also supplies suggest-box text.
 */
package com.elrelix.webclient.shared.autobean;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;

import java.util.List;

public interface IActivity extends Suggestion, IsSerializable {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getRemindNote();

	void setRemindNote(String remindNote);

	boolean isDefault();

	void setIsDefault(Boolean defaultActivity);

	List<String> getObjectClassIDs();

	void setObjectClassIDs(List<String> objectClassIDs);

}
