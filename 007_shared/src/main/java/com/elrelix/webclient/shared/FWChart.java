package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart as the server defines it: its labels with either single data points or whole data sets.
 */
public class FWChart implements IsSerializable {

	private String id = "";
	private String chartName = "";
	private String chartType = "";
	private List<String> labels = new ArrayList<String>();
	private List<FWChartData> chartDataPoints = new ArrayList<FWChartData>();
	private List<FWChartDataSet> chartDataSets = new ArrayList<FWChartDataSet>();

	public FWChart() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChartName() {
		return chartName;
	}

	public void setChartName(String chartName) {
		this.chartName = chartName;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<FWChartData> getChartDataPoints() {
		return chartDataPoints;
	}

	public void setChartDataPoints(List<FWChartData> chartDataPoints) {
		this.chartDataPoints = chartDataPoints;
	}

	public List<FWChartDataSet> getChartDataSets() {
		return chartDataSets;
	}

	public void setChartDataSets(List<FWChartDataSet> chartDataSets) {
		this.chartDataSets = chartDataSets;
	}
}
