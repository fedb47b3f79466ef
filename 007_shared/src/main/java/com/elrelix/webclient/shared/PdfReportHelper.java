/*
 * Static string helpers for PDF reports: two strip a known type marker from a report name, and
 * createRequest builds a servlet URL with query parameters.
 */
package com.elrelix.webclient.shared;

import java.util.Map;

public class PdfReportHelper {
  private PdfReportHelper() {
  }

  public static String getPMUserReportName(String reportTypeAndName) {
    String name = reportTypeAndName;
    // Only the first matching marker of the three is removed; replace drops every occurrence, not
    // just a leading one, before trim, e.g. "PM_User_Report_ Q1" gives "Q1".
    if (name.contains("PM_User_Report_")) {
      name = name.replace("PM_User_Report_", "").trim();
    } else if (reportTypeAndName.contains("User_Events_Report_")) {
      name = name.replace("User_Events_Report_", "").trim();
    } else if (name.contains("report_newte_totals_")) {
      name = name.replace("report_newte_totals_", "").trim();
    }
    return name;
  }

  public static String getDayPlanReportName(String reportTypeAndName) {
    String name = reportTypeAndName;
    if (name.contains("Dayplan_Report_")) {
      name = name.replace("Dayplan_Report_", "").trim();
    }
    return name;
  }
  
  public static String createRequest(int type, String fwServletEndPoint, Map<String, String> paramsMap){
    String params = "";
    // Each pair gets a leading "&" so it chains after "?type=N", in the map's iteration order;
    // e.g. {a=1} with type 3 and "/pdf" gives "/pdf?type=3&a=1&uuid=…".
    for (String key : paramsMap.keySet()) { 
      String value = paramsMap.get(key); 
      params = params + "&" + key + "="+ value;
    }
    // The uuid is the current milliseconds followed by a random non-negative long.
    String uuid = "" + System.currentTimeMillis() + (long)(Math.random() * Long.MAX_VALUE);
    params = params + "&uuid="+ uuid;
    return fwServletEndPoint + "?type=" + type + params;
  }

}
