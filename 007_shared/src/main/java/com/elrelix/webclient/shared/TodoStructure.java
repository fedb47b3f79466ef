/*
 * Serializable holder for a list of to-do titles. It starts empty, and the setter stores the
 * caller's list itself, including null.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TodoStructure implements IsSerializable {

	private List<String> todoTitles = new ArrayList<String>();

	public void setTodoTitles(List<String> todonames) {
		this.todoTitles = todonames;
	}

	public List<String> getTodoTitles() {
		return todoTitles;
	}
	
}
