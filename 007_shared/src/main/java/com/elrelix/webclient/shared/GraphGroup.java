/*
 * Serializable group of FWGraph entries sharing an id and a width. Width starts at 400.0 and id at
 * an empty string, while the graph list stays null until setGraphs is called, so readers must
 * handle null.
 */
package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class GraphGroup implements IsSerializable {
  private String id = "";
  private double width = 400.0;
  private List<FWGraph> graphs;

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public double getWidth() {
    return width;
  }

  public void setWidth(double groupWidth) {
    this.width = groupWidth;
  }

  public List<FWGraph> getGraphs() {
    return graphs;
  }

  public void setGraphs(List<FWGraph> graphs) {
    this.graphs = graphs;
  }
}
