/*
 * Produces the PDF bytes and file name for a user report, for the base servlet's generate step. It
 * reads the session, report, object, year, month, day range, report type and Android flag from the
 * request, asks FWConnect for the report data using the request's auth cookie, and names the file
 * by day range or by month. It returns null on any missing or invalid parameter, on empty data or
 * on an exception, which the base servlet answers with a bad-request error.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.elrelix.webclient.shared.PdfReportHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PMUserReportServlet extends PDFDataServlet {
	
	private static final long serialVersionUID = 2876173295065731489L;
	
	@Override
	PdfData generate(HttpServletRequest req, HttpServletResponse res) {

		String sessionID = null;
		String report = null;
		String objectID = null;
		int year = -1;
		int month = -1;
		int reportType = -1;
		String dayFrom = "";
		String dayTo = "";
		boolean isAndroid = false;
		
		// Parsing stops at the first failure, so later values keep their defaults; for example, a
		// non-numeric year leaves month at -1, and the check below rejects the request.
		try {
			sessionID = req.getParameter("sessionID");
			report = req.getParameter("report");
			objectID = req.getParameter("objectID");
			year = Integer.parseInt(req.getParameter("year"));
			month = Integer.parseInt(req.getParameter("month"));
			dayFrom = req.getParameter("dayFrom");
			dayTo = req.getParameter("dayTo");
			reportType = Integer.parseInt(req.getParameter("reportType"));
			String androidParam = req.getParameter("isAndroid");
			// The Android flag is set only by "true" or "1", in any letter case.
			if(androidParam != null &&
			       (androidParam.equalsIgnoreCase("true") || androidParam.equalsIgnoreCase("1"))) {
			    isAndroid = true;
			}
		} catch(Exception e) {
			//fall through and return
		}
		
		// dayFrom and dayTo are not part of this check.
		if(sessionID == null || report == null || objectID == null || year == -1 || month == -1 || reportType == -1) {
			Log.debug("At least one parameter is invalid: sessionID="+(sessionID == null ? null : "***") +", report="+report + ", objectID="+objectID + ", year="+year + ", month="+month + ", dayFrom="+dayFrom + ", dayTo="+dayTo + ", reportType="+reportType);
		} else {

			String authCookie = SessionHelper.getAuthCookie(req);
			FWConnect fwConnect = new FWConnect(authCookie);

			byte[] data = null;
			try {
				Log.info("Generating a new report of type: " + report);
				data = fwConnect.getPMUserReportData(sessionID,
						objectID, report, year, month, dayFrom, dayTo, reportType);
				PdfData pdfData = null;
				
				if(data != null && data.length > 0) {
					//report over a day range
					if(reportType == 1) {
						String humanFileName = PdfReportHelper.getPMUserReportName(report)+"_"+dayFrom+"_"+dayTo;
						pdfData = new PdfData(humanFileName, data, isAndroid);
					} else {
						String date = FWTypesHelper.getDateFormat("yyyy_MMM").format(getDate(year, month));
						String humanFileName = PdfReportHelper.getPMUserReportName(report)+"_"+date;
						pdfData = new PdfData(humanFileName, data, isAndroid);
					}
				} else {
					Log.error("Could not generate report, got no byte data back from FW server, parameters:");
					Log.error("sessionID=***");
					Log.error("report="+report);
					Log.error("objectID="+objectID);
					Log.error("year="+year + ", month="+month);
					Log.error("dayFrom="+dayFrom + ", dayTo="+dayTo);
				}
				
				// pdfData stays null when the service returned no bytes.
				return pdfData;
			} catch(Exception exc) {
				Log.error("Could not generate report", exc);
				return null;
			}
		}
		return null;
	}

}
