package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a day plan tree; it holds child nodes and the events placed on it.
 */
public class DayPlanNode implements IsSerializable {

	private String nodeID = "";
	private String nodeName = "";
	private DayPlanNodeType nodeType;
	private Integer position;
	private List<DayPlanNode> dayPlanNodes = new ArrayList<DayPlanNode>();
	private List<EventObject> events = new ArrayList<EventObject>();

	public DayPlanNode() {
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public DayPlanNodeType getNodeType() {
		return nodeType;
	}

	public void setNodeType(DayPlanNodeType nodeType) {
		this.nodeType = nodeType;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public List<DayPlanNode> getDayPlanNodes() {
		return dayPlanNodes;
	}

	public void setDayPlanNodes(List<DayPlanNode> dayPlanNodes) {
		this.dayPlanNodes = dayPlanNodes;
	}

	public List<EventObject> getEvents() {
		return events;
	}

	public void setEvents(List<EventObject> events) {
		this.events = events;
	}

	public void addDayPlanNode(DayPlanNode dayPlanNode) {
		dayPlanNodes.add(dayPlanNode);
	}

	public void addEvent(EventObject event) {
		events.add(event);
	}
}
