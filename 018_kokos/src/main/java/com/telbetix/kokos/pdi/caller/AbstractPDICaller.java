package com.telbetix.kokos.pdi.caller;

import com.telbetix.kokos.pdi.utils.PDIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls a PDI server over HTTP to run jobs, read the status of one and list them.
 */
public abstract class AbstractPDICaller {

    public enum PdiType {
        HOP,
        PENTAHO
    }

    /** Starts a job with its parameters; parameters may be empty. */
    public abstract PDICallerResponse runJob(String job, Map<String, String> parameters) throws IOException;

    /** The status of one run of a job, or null when the server does not know it. */
    public abstract PDIJobStatus getRunningJobInfo(String job, String jobId) throws IOException;

    /** The jobs of the server, only those named when names is not null, only running ones when onlyActive. */
    public abstract List<PDIJobStatus> getJobList(List<String> names, boolean onlyActive) throws IOException;

    protected record HttpAnswer(int code, String body) {
    }

    /** A GET on the server, with basic authentication when a user is set. */
    protected HttpAnswer get(String pathAndQuery) throws IOException {
        HttpURLConnection con = (HttpURLConnection) URI.create(PDIUtils.getServerUrl() + pathAndQuery).toURL().openConnection();
        con.setRequestMethod("GET");
        if (PDIUtils.getServerUser() != null) {
            String credentials = PDIUtils.getServerUser() + ":" + PDIUtils.getServerPassword();
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        int code = con.getResponseCode();
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new HttpAnswer(code, body);
    }

    protected static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** "&k1=v1&k2=v2" for the parameters, empty when there are none. */
    protected static String query(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        return parameters.entrySet().stream()
                .map(e -> "&" + enc(e.getKey()) + "=" + enc(e.getValue()))
                .collect(Collectors.joining());
    }

    protected static List<PDIJobStatus> filter(List<PDIJobStatus> jobs, List<String> names, boolean onlyActive) {
        return jobs.stream()
                .filter(j -> names == null || names.contains(j.getJobName()))
                .filter(j -> !onlyActive || j.isActive())
                .collect(Collectors.toList());
    }
}
