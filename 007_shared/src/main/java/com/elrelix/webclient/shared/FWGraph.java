package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A graph of a dashboard graph group: its labels with either single data points or whole data sets.
 */
public class FWGraph implements IsSerializable {

	private String id = "";
	private String name = "";
	private String type = "";
	private List<String> labels = new ArrayList<String>();
	private List<FWGraphDataPoints> graphDataPoints = new ArrayList<FWGraphDataPoints>();
	private List<FWChartDataSet> chartDataSets = new ArrayList<FWChartDataSet>();

	public FWGraph() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<FWGraphDataPoints> getGraphDataPoints() {
		return graphDataPoints;
	}

	public void setGraphDataPoints(List<FWGraphDataPoints> graphDataPoints) {
		this.graphDataPoints = graphDataPoints;
	}

	public List<FWChartDataSet> getChartDataSets() {
		return chartDataSets;
	}

	public void setChartDataSets(List<FWChartDataSet> chartDataSets) {
		this.chartDataSets = chartDataSets;
	}
}
