package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One labelled value of a dashboard graph.
 */
public class FWGraphDataPoints implements IsSerializable {

	private String label = "";
	private double value;

	public FWGraphDataPoints() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
