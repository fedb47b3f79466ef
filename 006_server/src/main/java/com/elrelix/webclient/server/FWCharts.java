/*
 * Builds a flat list of FWChart objects from the same GetDashboards reply that the dashboard fetch
 * uses, and caches it under a version counter. The fetching method posts the request, parses and
 * logs the DOM, then walks every element once, collecting the error flags and turning each Chart
 * element into a chart with either single data points or several labelled data sets. Unlike the
 * dashboard cache, the fields here are plain and all access goes through the class monitor: the
 * static getters are synchronized, and the refresh swaps the list inside a block that locks the
 * class.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.FWChart;
import com.elrelix.webclient.shared.FWChartData;
import com.elrelix.webclient.shared.FWChartDataSet;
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

public final class FWCharts {
    private FWCharts() {}

    /**
     * Starts at -1 and goes up by one on each successful refresh, so the first success makes it 0.
     */
    private static int cacheVersion = -1;

    private static List<FWChart> chartList = new ArrayList <FWChart> ();

    /**
     * Synchronized on the class, the same monitor as the refresh block, so a reader sees the
     * latest list and version without the fields being volatile.
     */
    public static synchronized int getCacheVersion() {
        return cacheVersion;
    }

    public static synchronized List<FWChart> getChartList() {
        return chartList;
    }

    // Escapes XML markup characters so a value cannot alter the request structure
    private static String escapeXml(String value) {
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sends the same GetDashboards request as the dashboard fetch and builds flat FWChart objects
     * from the Chart elements in the reply. Throws XmlException when isError is set.
     */
    public static List<FWChart> getChartList(String sessionId, String authToken)
        throws IOException, SAXException, ParserConfigurationException, XmlException {

        boolean isError = false;
        boolean isExpiredSession = false;
        String errorMsg = null;

        FWConnect connect = new FWConnect (authToken);
        String xml
            = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>GetDashboards</Request>"
                + "<sessionID>" + escapeXml(sessionId) + "</sessionID></Body>";
        String xmlText = connect.post (xml);

        Reader reader = new CharArrayReader (xmlText.toCharArray () );
        Document doc = FWConnect.createDoc (reader);
        // Logs the whole parsed reply through XMLHelper before any charts are built.
        XMLHelper.log (doc);

        List<FWChart> chartList = new ArrayList <FWChart> ();

        Log.info("Building Charts!");

        NodeList list = doc.getElementsByTagName ("*");
        int lenght = list.getLength ();
        for (int i = 0; i < lenght; i++) {
            Node node = list.item (i);
            if (node.getNodeType () == Node.ELEMENT_NODE) {

                if (node.getNodeName ().equals ("isError") ) {
                    isError = FWTypesHelper.getBoolean (node.getFirstChild ().getNodeValue () );
                } else if (node.getNodeName ().equals ("isExpiredSession") ) {
                    isExpiredSession = FWTypesHelper.getBoolean (node.getFirstChild ().getNodeValue () );
                } else if (node.getNodeName ().equals ("error") ) {
                    errorMsg = node.getFirstChild ().getNodeValue ();
                } else if (node.getNodeName ().equals ("Chart") ) {


                    Element element = (Element) node;

                    String chartId = XMLHelper.getNodeValue (element, "chartId");
                    String chartName = XMLHelper.getNodeValue (element, "chartName");
                    String chartType = XMLHelper.getNodeValue (element, "chartType");

                    // These three lists decide the chart's shape below: ChartDataPoint elements
                    // make a single series, and ChartDataSet elements make a multi-series chart
                    // with ChartLabel labels.
                    NodeList chartDataNodes     = element.getElementsByTagName ("ChartDataPoint");
                    NodeList chartDataSetNodes  = element.getElementsByTagName ("ChartDataSet");
                    NodeList chartLabelsNodes   = element.getElementsByTagName ("ChartLabel");

                    FWChart chart = new FWChart();
                    chart.setId (chartId);
                    chart.setChartName(chartName);
                    chart.setChartType (chartType);

                    System.out.printf ("Data Nodes length: %s%n",chartDataNodes.getLength ());
                    System.out.printf ("DataSET Nodes length: %s", chartDataSetNodes.getLength ());


                    // A chart is added to the result only in one of these two branches, so a Chart
                    // with neither data points nor data sets is left out of the list.
                    if(chartDataNodes.getLength () != 0) {
                        List <FWChartData> chartDataPoints = new ArrayList <FWChartData> ();

                        for(int j = 0; j < chartDataNodes.getLength (); j++) {

                            Element chartDataElem = (Element) chartDataNodes.item (j);
                            if(null == chartDataElem)
                                continue;

                            String label = XMLHelper.getNodeValue (chartDataElem, "label");
                            double value = FWTypesHelper.getDouble (XMLHelper.getNodeValue (chartDataElem, "value") );

                            FWChartData chartDataPoint = new FWChartData ();
                            chartDataPoint.setLabel (label);
                            chartDataPoint.setValue (value);

                            chartDataPoints.add (chartDataPoint);
                        }

                        chart.setChartDataPoints (chartDataPoints);
                        chartList.add (chart);

                    } else if(chartDataSetNodes.getLength () != 0){
                        //Loop for labels
                        for(int j = 0; j < chartLabelsNodes.getLength (); j++){
                            Element chartLabelsElem = (Element) chartLabelsNodes.item (j);
                            if(null == chartLabelsElem)
                                continue;

                            NodeList labelNodes = chartLabelsElem.getElementsByTagName ("label");
                            List<String> labels = new ArrayList <String> ();

                            for(int k = 0; k < labelNodes.getLength (); k++){
                                Element labelElem = (Element) labelNodes.item (k);
                                if(null == labelElem)
                                    continue;

                                // Takes the text directly inside each label element, in document
                                // order.
                                labels.add (labelElem.getFirstChild ().getNodeValue ());
                            }
                            chart.setLabels (labels);
                        }

                        List<FWChartDataSet> chartDataSets = new ArrayList <FWChartDataSet> ();

                        //Loop over data set nodes and create list
                        for(int j = 0; j < chartDataSetNodes.getLength (); j++) {
                            Element chartDataSetElem = (Element) chartDataSetNodes.item (j);
                            if(null == chartDataSetElem)
                                continue;

                            String label = XMLHelper.getNodeValue (chartDataSetElem, "label");
                            NodeList dataNodes = chartDataSetElem.getElementsByTagName ("ChartDataSetValues");
                            List<Double> data = new ArrayList <Double> ();

                            // Here each ChartDataSetValues element is itself one value, read from
                            // its first child's text; for example
                            // <ChartDataSetValues>3</ChartDataSetValues> adds 3.0.
                            for(int k = 0; k < dataNodes.getLength (); k++){
                                Element dataElem = (Element) dataNodes.item (k);

                                if(null == dataElem)
                                    continue;

                                data.add (FWTypesHelper.getDouble (dataElem.getFirstChild ().getNodeValue ()));
                            }

                            FWChartDataSet chartDataSet = new FWChartDataSet ();
                            chartDataSet.setLabel (label);
                            chartDataSet.setData ( data);

                            chartDataSets.add(chartDataSet);
                        }
                        chart.setChartDataSets (chartDataSets);
                        chartList.add (chart);
                    }
                }
            }
        }
        reader.close ();

        // An error reply throws before the swap below, so the cache and its version keep their
        // previous values.
        if(isError) {
            throw new XmlException (errorMsg, isExpiredSession);
        }

        synchronized (FWCharts.class) {
            // The class name is needed because the local chartList hides the static field of the
            // same name.
            FWCharts.chartList = chartList;
            ++cacheVersion;
        }
        return chartList;
    }
}
