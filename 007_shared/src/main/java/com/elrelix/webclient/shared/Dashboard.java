package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard of the user: a name and the graph groups shown on it.
 */
public class Dashboard implements IsSerializable {

	private String id = "";
	private String name = "";
	private List<GraphGroup> graphGroups = new ArrayList<GraphGroup>();

	public Dashboard() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<GraphGroup> getGraphGroups() {
		return graphGroups;
	}

	public void setGraphGroups(List<GraphGroup> graphGroups) {
		this.graphGroups = graphGroups;
	}
}
