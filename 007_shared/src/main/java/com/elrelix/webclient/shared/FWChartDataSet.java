package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One labelled series of a chart, a value for each chart label.
 */
public class FWChartDataSet implements IsSerializable {

	private String label = "";
	private List<Double> data = new ArrayList<Double>();

	public FWChartDataSet() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Double> getData() {
		return data;
	}

	public void setData(List<Double> data) {
		this.data = data;
	}
}
