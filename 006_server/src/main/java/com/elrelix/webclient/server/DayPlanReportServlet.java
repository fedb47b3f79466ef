/*
 * Serves a day-plan report as a PDF through PDFDataServlet. It reads sessionID, viewID, report and
 * day, plus an optional isAndroid flag, from the request, fetches the report bytes through
 * FWConnect using the caller's auth cookie, and wraps them in PdfData under a readable file name.
 * It returns null, and only logs, when a parameter is missing, when no bytes come back or when the
 * fetch throws.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.PdfReportHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DayPlanReportServlet extends PDFDataServlet {
    private static final long serialVersionUID = -4575471065377508745L;
    private static final String TYPE = "dayPlan";

    @Override
    PdfData generate(HttpServletRequest req, HttpServletResponse res) {
        String sessionID = null;
        String viewID = null;
        String report = null;
        String day = null;
        // Defaults to false; only "true" or "1", in any letter case, switch it on.
        boolean isAndroid = false;

        try {
            sessionID = req.getParameter("sessionID");
            viewID = req.getParameter("viewID");
            report = req.getParameter("report");
            day = req.getParameter("day");
            String androidParam = req.getParameter("isAndroid");

            if (androidParam != null && (androidParam.equalsIgnoreCase("true") || androidParam.equalsIgnoreCase("1"))) {
                isAndroid = true;
            }
        } catch (Exception exception) {
            //above nulls
        }

        // All four parameters are required; if any is null, including after an exception while
        // reading them, the request is only logged at debug level and null is returned.
        if (sessionID != null && viewID != null && report != null && day != null) {
            FWConnect fwConnect = new FWConnect(SessionHelper.getAuthCookie(req));
            byte[] data = null;
            try {
                if (viewID.startsWith("dayplan_")) {
                    // replace removes every occurrence of the prefix, not only a leading one;
                    // "dayplan_42" becomes "42".
                    viewID = viewID.replace("dayplan_", "");
                }
                data = fwConnect.getDayPlanReportData(sessionID, report, TYPE, viewID, day);

                PdfData pdfData = null;
                if(data != null && data.length > 0) {
                    // The file name is the report's display name from PdfReportHelper joined to
                    // the day by an underscore.
                    String humanFileName = PdfReportHelper.getDayPlanReportName(report) + "_" + day;
                    pdfData = new PdfData(humanFileName, data, isAndroid);
                } else {
                    Log.error("Could not generate report, got no byte data back from FW server, parameters:");
                    // The session id is written as a placeholder so it never reaches the log.
                    Log.error("sessionID=[hidden]");
                    Log.error("viewID=" + viewID);
                    Log.error("report=" + report);
                    Log.error("day=" + day);
                }
                // pdfData stays null when the server returned no bytes, and the caller receives
                // that null.
                return pdfData;
            } catch (Exception exc) {
                Log.error("Could not generate report", exc);
            }
        } else {
            Log.debug("At least one parameter is invalid: sessionID=" + (sessionID != null ? "[hidden]" : null) + ", viewID=" + viewID + ", report=" + report + ", day=" + day);
        }

        return null;
    }
}
