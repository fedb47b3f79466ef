/*
 * Fetches the dashboard layout from the FW server with a GetDashboards request and turns the XML
 * reply into a tree of Dashboard, GraphGroup and FWGraph objects. The fetching method posts the
 * request through FWConnect, parses the reply into a DOM document and walks it once, collecting
 * the error flags and building dashboards as it goes. On success it swaps the new list into a
 * static cache and bumps a version counter, so callers can tell when the list has changed. The
 * no-argument getters read that cache without locking, and rely on the fields being volatile.
 */
package com.elrelix.webclient.server;

import com.elrelix.webclient.shared.Dashboard;
import com.elrelix.webclient.shared.FWChartDataSet;
import com.elrelix.webclient.shared.FWGraph;
import com.elrelix.webclient.shared.FWGraphDataPoints;
import com.elrelix.webclient.shared.GraphGroup;
import com.elrelix.webclient.shared.exceptions.XmlException;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Dashboards {
    private Dashboards() {}

    /**
     * Starts at -1 and grows by one on each successful refresh, so the first successful fetch
     * makes it 0 and a caller holding an older number knows to reload.
     */
    private static volatile int cacheVersion = -1;

    /**
     * Replaced as a whole on each successful refresh rather than changed in place; it stays an
     * empty list until the first refresh succeeds.
     */
    private static volatile List<Dashboard> dashboards = new ArrayList<Dashboard>();

    public static int getCacheVersion() {
        return cacheVersion;
    }

    /**
     * Hands out the cached list itself, so every caller shares the one instance that the last
     * refresh stored.
     */
    public static List<Dashboard> getDashboardList() {
        return dashboards;
    }

    // Escapes XML markup characters so a value cannot alter the request structure
    private static String escapeXml(String value) {
        // The ampersand is replaced first, so the ampersands added for &lt; and &gt; are not
        // escaped a second time; "a<b&c" becomes "a&lt;b&amp;c", and null passes through as null.
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Posts a GetDashboards request for the session, parses the reply and replaces the cached
     * list. Throws XmlException when the reply sets isError.
     */
    public static List<Dashboard> getDashboardList(String sessionId, String authToken)
        throws IOException, SAXException, ParserConfigurationException, XmlException {

        // The three status values are filled in as their elements are met in the walk below; if an
        // element repeats, the last one in document order wins.
        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect(authToken);
        String xml
            = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>GetDashboards</Request>"
                + "<sessionID>" + escapeXml(sessionId) + "</sessionID></Body>";
        String xmlText = connect.post(xml);

        Reader reader = new CharArrayReader(xmlText.toCharArray());
        Document doc = FWConnect.createDoc(reader);

        List<Dashboard> dashboardList = new ArrayList<Dashboard>();

        // The "*" wildcard returns every element at every depth in document order, so one flat
        // loop finds the status elements and each Dashboard wherever they sit; child elements such
        // as Group or Graph also appear here but match no branch and are ignored.
        NodeList list = doc.getElementsByTagName("*");
        int lenght = list.getLength();
        for (int i = 0; i < lenght; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                if (node.getNodeName().equals("isError")) {
                    // The flag text goes through Integer.valueOf, so "1" gives true, "0" gives
                    // false and non-numeric text throws NumberFormatException out of this method.
                    isError = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
                } else if (node.getNodeName().equals("isExpiredSession")) {
                    isExpiredSession = FWTypesHelper.getBoolean(node.getFirstChild().getNodeValue());
                } else if (node.getNodeName().equals("error")) {
                    errorMsg = node.getFirstChild().getNodeValue();
                } else if (node.getNodeName().equals("Dashboard")) {
                    Element element = (Element) node;

                    String dashboardId = XMLHelper.getNodeValue(element, "dashboardId");
                    String dashboardName = XMLHelper.getNodeValue(element, "dashboardName");

                    // getElementsByTagName searches all descendants, so every Group below this
                    // dashboard is included, whatever its depth.
                    NodeList dashboardGroups = element.getElementsByTagName("Group");
                    List<GraphGroup> groups = new ArrayList<GraphGroup>();

                    for (int j = 0; j < dashboardGroups.getLength(); j++) {
                        Element graphGroupElem = (Element) dashboardGroups.item(j);
                        if (null == graphGroupElem)
                            continue;

                        String groupId = XMLHelper.getNodeValue(graphGroupElem, "groupId");
                        // The width text is parsed with Double.valueOf, so "50" gives 50.0 and
                        // non-numeric text throws.
                        double groupWidth = FWTypesHelper.getDouble(XMLHelper.getNodeValue(graphGroupElem, "groupWidth"));

                        NodeList dashboardGraphs = graphGroupElem.getElementsByTagName("Graph");
                        List<FWGraph> graphs = new ArrayList<FWGraph>();

                        for (int k = 0; k < dashboardGraphs.getLength(); k++) {
                            Element graphElem = (Element) dashboardGraphs.item(k);
                            if (null == graphElem)
                                continue;

                            String graphId = XMLHelper.getNodeValue(graphElem, "graphId");
                            String graphName = XMLHelper.getNodeValue(graphElem, "graphName");
                            String graphType = XMLHelper.getNodeValue(graphElem, "graphType");

                            FWGraph graph = new FWGraph();
                            graph.setId(graphId);
                            graph.setName(graphName);
                            graph.setType(graphType);

                            NodeList graphDataPointList = graphElem.getElementsByTagName("GraphDataPoint");
                            NodeList graphDataSetList = graphElem.getElementsByTagName("ChartDataSet");
                            NodeList graphLabelList = graphElem.getElementsByTagName("ChartLabel");

                            // A graph holds either a single series or several: GraphDataPoint
                            // elements take precedence, and ChartDataSet elements are read only
                            // when there are none; a graph with neither is still added, carrying
                            // just its id, name and type.
                            if (graphDataPointList.getLength() != 0) {
                                List<FWGraphDataPoints> graphDataPoints = new ArrayList<FWGraphDataPoints>();

                                for (int l = 0; l < graphDataPointList.getLength(); l++) {
                                    Element graphDataPointElem = (Element) graphDataPointList.item(l);
                                    if (null == graphDataPointElem)
                                        continue;

                                    String label = XMLHelper.getNodeValue(graphDataPointElem, "label");
                                    double value
                                    = FWTypesHelper.getDouble(XMLHelper.getNodeValue(graphDataPointElem, "value"));

                                    FWGraphDataPoints graphDataPoint = new FWGraphDataPoints();
                                    graphDataPoint.setLabel(label);
                                    graphDataPoint.setValue(value);
                                    graphDataPoints.add(graphDataPoint);
                                }
                                graph.setGraphDataPoints(graphDataPoints);
                            } else if (graphDataSetList.getLength() != 0) {
                                List <String> labels = new ArrayList<String>();
                                // Labels are collected from every ChartLabel under the graph, one
                                // label per element, in document order.
                                for (int l = 0; l < graphLabelList.getLength(); l++) {
                                    Element graphLabelsElem = (Element) graphLabelList.item(l);
                                    if (null == graphLabelsElem)
                                        continue;

                                    String label = XMLHelper.getNodeValue(graphLabelsElem, "label");
                                    labels.add(label);
                                }

                                List<FWChartDataSet> chartDataSets = new ArrayList <FWChartDataSet> ();
                                for (int l = 0; l < graphDataSetList.getLength(); l++) {
                                    Element chartDataSetElem = (Element) graphDataSetList.item(l);
                                    if (null == chartDataSetElem)
                                        continue;

                                    String label = XMLHelper.getNodeValue(chartDataSetElem, "label");
                                    NodeList dataNodes = chartDataSetElem.getElementsByTagName("ChartDataSetValues");
                                    List<Double> data = new ArrayList <Double> ();

                                    // Each ChartDataSetValues element adds the text of each of its
                                    // direct child elements as a double, in order; for example two
                                    // children holding 1 and 2.5 add [1.0, 2.5].
                                    for (int m = 0; m < dataNodes.getLength(); m++) {

                                        Element dataElem = (Element) dataNodes.item(m);
                                        if (null == dataElem)
                                            continue;

                                        NodeList children = dataElem.getChildNodes();
                                        for(int n = 0; n < children.getLength(); n++) {
                                            Node child = children.item(n);
                                            // Skipping nodes that are not elements drops the
                                            // whitespace text between the value elements, which
                                            // would otherwise fail to parse as a number.
                                            if(child.getNodeType() == Node.ELEMENT_NODE) {
                                                String val = child.getTextContent();
                                                data.add(FWTypesHelper.getDouble(val));
                                            }
                                        }
                                    }

                                    FWChartDataSet chartDataSet = new FWChartDataSet();
                                    chartDataSet.setLabel(label);
                                    chartDataSet.setData (data);

                                    chartDataSets.add(chartDataSet);
                                }
                                graph.setChartDataSets(chartDataSets);
                                graph.setLabels(labels);
                            }
                            graphs.add(graph);
                        }

                        GraphGroup group = new GraphGroup();
                        group.setId(groupId);
                        group.setWidth(groupWidth);
                        group.setGraphs(graphs);
                        groups.add(group);
                    }

                    Dashboard dashboard = new Dashboard();
                    dashboard.setId(dashboardId);
                    dashboard.setName(dashboardName);
                    dashboard.setGraphGroups(groups);
                    dashboardList.add(dashboard);
                }
            }
        }

        reader.close();

        // An isError flag is a failure even without an error message, and the cache is kept.
        if(isError) {
            throw new XmlException(errorMsg, isExpiredSession);
        }

        // ++ on a volatile field is not atomic, so the class lock stops two refreshes running at
        // once from losing an increment, and it ties the list swap to its version bump.
        synchronized (Dashboards.class) {
            dashboards = dashboardList;
            ++cacheVersion;
        }
        // Returns the same list instance that is now held in the cache.
        return dashboardList;
    }
}
