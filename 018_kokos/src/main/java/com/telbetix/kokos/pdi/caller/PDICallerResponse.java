package com.telbetix.kokos.pdi.caller;

/**
 * The answer of the PDI server to a run request: HTTP code, raw response text and the id it gave
 * the job.
 */
public class PDICallerResponse {

    private final int responseCode;
    private final String response;
    private final String jobId;

    public PDICallerResponse(int responseCode, String response, String jobId) {
        this.responseCode = responseCode;
        this.response = response;
        this.jobId = jobId;
    }

    public int getResponseCode() { return responseCode; }
    public String getResponse() { return response; }
    public String getJobId() { return jobId; }
}
