/*
 * Models a binder that may sit under a parent binder and can be offered as a suggest-box entry,
 * showing its name and inserting its ID.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;

public class Binder implements IsSerializable, Suggestion {

	private String name = "";
	private String binderID = "";
	/**
	 * Unlike name and binderID, this starts as null; hasParentBinder treats null and an empty
	 * string alike as having no parent.
	 */
	private String parentBinderID;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBinderID() {
		return binderID;
	}
	public void setBinderID(String binderID) {
		this.binderID = binderID;
	}

	public String getParentBinderID() {
		return parentBinderID;
	}
	public void setParentBinderID(String parentBinderID) {
		this.parentBinderID = parentBinderID;
	}

	public boolean hasParentBinder() {
		return parentBinderID != null && !parentBinderID.equals("");
	}

	@Override
	public String getDisplayString() {
		return name;
	}

	@Override
	public String getReplacementString() {
		return binderID;
	}
}
