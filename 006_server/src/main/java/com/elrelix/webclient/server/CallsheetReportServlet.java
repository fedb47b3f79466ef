/*
 * Builds the callsheet PDF for PDFDataServlet: generate reads the sessionID, report, day and
 * isAndroid request parameters, asks FWConnect, authenticated with the request's auth cookie, for
 * the report bytes, and wraps them in PdfData. It returns null when a required parameter is
 * missing, when no bytes come back or when the fetch throws, logging each case.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CallsheetReportServlet extends PDFDataServlet {
      
    private static final long serialVersionUID = -4575471065377508745L;
    private static final String TYPE = "callsheet"; 
    
    @Override
    PdfData generate(HttpServletRequest req, HttpServletResponse res) {
        String sessionID = null;
        String report    = null;
        String day       = null;
        boolean isAndroid = false;
        
        try {
            sessionID = req.getParameter("sessionID");
            report    = req.getParameter("report");
            day       = req.getParameter("day");
            String androidParam = req.getParameter("isAndroid");
            // Only "true" in any case or "1" turns the flag on; an absent or other value leaves it
            // false.
            if(androidParam != null && (androidParam.equalsIgnoreCase("true") || androidParam.equalsIgnoreCase("1"))){
                isAndroid = true;
            }
        } catch(Exception ex) {
            // do nothing we only use the params if they are set
        }

        // All three are required, while isAndroid is optional.
        if(sessionID == null || report == null || day == null) {
            Log.debug( "At least one parameter is invalid: sessionID="+sessionID+", report="+report+", day="+day);
            return null;
        }
        
        FWConnect fwConnect = new FWConnect(SessionHelper.getAuthCookie(req));

            byte[] data = null;
            
            try {
                data = fwConnect.getCallsheetReportData(sessionID, report, TYPE, day);
                PdfData pdfData = null;
                // A null array and an empty one both count as failure, so pdfData stays null and
                // null is returned below.
                if(data != null && data.length > 0) {
                    // The name is the type plus the raw day value, so day "2" gives "callsheet2".
                    String humanFileName = TYPE+day ;
                    
                    pdfData = new PdfData(  humanFileName , data, isAndroid);
                    
                } else {
                    Log.error("Could not generate report, got no byte data back from FW server, parameters:");
                    Log.error("sessionID="+sessionID);
                    Log.error("report="+report);
                    Log.error("day="+day);
                }
                return pdfData;  
            
            } catch (Exception exc){
                Log.error("Could not generate report", exc);  
                return null;
            }            
    }

}
