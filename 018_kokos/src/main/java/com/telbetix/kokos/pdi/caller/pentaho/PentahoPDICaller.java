package com.telbetix.kokos.pdi.caller.pentaho;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;
import com.telbetix.kokos.pdi.caller.PDICallerResponse;
import com.telbetix.kokos.pdi.caller.PDIJobStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Runs jobs on a Pentaho Carte server through its XML web services: runJob, jobStatus and status
 * under /kettle.
 */
public class PentahoPDICaller extends AbstractPDICaller {

    private static final String BASE = "/kettle";

    @Override
    public PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException {
        HttpAnswer answer = get(BASE + "/runJob/?job=" + enc(job) + query(parameters));
        String jobId = null;
        if (answer.code() == 200) {
            JSONObject result = XML.toJSONObject(answer.body(), true).getJSONObject("webresult");
            jobId = "OK".equals(result.optString("result")) ? result.optString("id", null) : null;
        }
        return new PDICallerResponse(answer.code(), answer.body(), jobId);
    }

    @Override
    public PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException {
        HttpAnswer answer = get(BASE + "/jobStatus/?name=" + enc(job) + "&id=" + enc(jobId) + "&xml=Y");
        if (answer.code() != 200) {
            return null;
        }
        return toStatus(XML.toJSONObject(answer.body(), true).getJSONObject("jobstatus"));
    }

    @Override
    public List<PDIJobStatus> getJobList(List<String> names, boolean onlyActive) throws IOException {
        HttpAnswer answer = get(BASE + "/status/?xml=Y");
        if (answer.code() != 200) {
            return null;
        }
        JSONObject list = XML.toJSONObject(answer.body(), true).getJSONObject("serverstatus").optJSONObject("jobstatuslist");
        List<PDIJobStatus> jobs = new ArrayList<>();
        if (list != null) {
            // A single job comes as an object, more jobs as an array.
            JSONArray items = list.optJSONArray("jobstatus");
            if (items == null) {
                items = new JSONArray().put(list.getJSONObject("jobstatus"));
            }
            for (int i = 0; i < items.length(); i++) {
                jobs.add(toStatus(items.getJSONObject(i)));
            }
        }
        return filter(jobs, names, onlyActive);
    }

    private static PDIJobStatus toStatus(JSONObject xml) {
        return new PDIJobStatus(xml.get("id").toString(), xml.get("jobname").toString(),
                xml.get("status_desc").toString(), xml.optString("log_date", ""));
    }
}
