package com.telbetix.kokos.pdi.caller.apache;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;
import com.telbetix.kokos.pdi.caller.PDICallerResponse;
import com.telbetix.kokos.pdi.caller.PDIJobStatus;
import com.telbetix.kokos.pdi.utils.PDIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs workflows on a Hop server through its JSON web services: runWorkflow, workflowStatus and
 * status under /hop.
 */
public class HopPDICaller extends AbstractPDICaller {

    private static final String BASE = "/hop";

    @Override
    public PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException {
        HttpAnswer answer = get(BASE + "/runWorkflow/?workflow=" + enc(job) + query(parameters));
        String jobId = null;
        if (answer.code() == 200) {
            jobId = new JSONObject(answer.body()).optString("id", null);
        }
        return new PDICallerResponse(answer.code(), answer.body(), jobId);
    }

    @Override
    public PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException {
        HttpAnswer answer = get(BASE + "/workflowStatus/?name=" + enc(job) + "&id=" + enc(jobId) + "&json=Y");
        if (answer.code() != 200) {
            return null;
        }
        return toStatus(new JSONObject(answer.body()));
    }

    @Override
    public List<PDIJobStatus> getJobList(List<String> names, boolean onlyActive) throws IOException {
        HttpAnswer answer = get(BASE + "/status/?json=Y");
        if (answer.code() != 200) {
            return null;
        }
        JSONArray list = new JSONObject(answer.body()).getJSONArray("workflowStatusList");
        List<PDIJobStatus> jobs = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            jobs.add(toStatus(list.getJSONObject(i)));
        }
        return filter(jobs, names, onlyActive);
    }

    private static PDIJobStatus toStatus(JSONObject json) {
        return new PDIJobStatus(json.getString("id"), json.getString("workflowName"),
                json.getString("statusDescription"), json.optString("logDate", ""));
    }

    /** The page of the server that shows one run of a workflow. */
    public static String getHopProcessUrl(String jobId, String jobName) {
        return PDIUtils.getServerUrl() + BASE + "/workflowStatus/?name=" + enc(jobName) + "&id=" + enc(jobId);
    }
}
