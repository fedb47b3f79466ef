// Stand-in for the PDI job server (Apache Hop server or Pentaho Carte) that 018's PDI callers talk
// to. It knows a set of job names; a run request starts a run that stays "Running" for a given
// time and then turns "Finished". Hop-style JSON under /hop (runWorkflow, workflowStatus, status)
// and Carte-style XML under /kettle (runJob, jobStatus, status). Unknown jobs or runs answer 404.
package local.stubs.pdi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdiServerStandIn {

    /** One run of a job, with the parameters it was started with. */
    public record Run(String id, String name, Map<String, String> parameters, long startedAt, String logDate) {
    }

    private final Set<String> jobs;
    private final long runMillis;
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PdiServerStandIn(int port, Collection<String> jobs, long runMillis) throws IOException {
        this.jobs = Set.copyOf(jobs);
        this.runMillis = runMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hop/runWorkflow", ex -> run(ex, "workflow", false));
        server.createContext("/kettle/runJob", ex -> run(ex, "job", true));
        server.createContext("/hop/workflowStatus", ex -> status(ex, false));
        server.createContext("/kettle/jobStatus", ex -> status(ex, true));
        server.createContext("/hop/status", ex -> list(ex, false));
        server.createContext("/kettle/status", ex -> list(ex, true));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Collection<Run> getRuns() {
        return runs.values();
    }

    private String statusOf(Run run) {
        return System.currentTimeMillis() - run.startedAt() < runMillis ? "Running" : "Finished";
    }

    private void run(HttpExchange ex, String nameParam, boolean xml) throws IOException {
        Map<String, String> q = query(ex);
        String name = q.remove(nameParam);
        if (name == null || !jobs.contains(name)) {
            answer(ex, 404, xml ? "<webresult><result>ERROR</result><message>Unknown job " + esc(name) + "</message></webresult>"
                    : new JSONObject().put("result", "ERROR").put("message", "Unknown workflow " + name).toString(), xml);
            return;
        }
        Run run = new Run(UUID.randomUUID().toString(), name, q, System.currentTimeMillis(), LocalDateTime.now().withNano(0).toString());
        runs.put(run.id(), run);
        answer(ex, 200, xml ? "<webresult><result>OK</result><message>Job started</message><id>" + run.id() + "</id></webresult>"
                : new JSONObject().put("result", "OK").put("message", "Workflow started").put("id", run.id()).toString(), xml);
    }

    private void status(HttpExchange ex, boolean xml) throws IOException {
        Map<String, String> q = query(ex);
        Run run = runs.get(q.getOrDefault("id", ""));
        if (run == null || !run.name().equals(q.get("name"))) {
            answer(ex, 404, xml ? "<webresult><result>ERROR</result><message>Unknown run</message></webresult>"
                    : new JSONObject().put("result", "ERROR").put("message", "Unknown run").toString(), xml);
            return;
        }
        answer(ex, 200, xml ? xml(run) : json(run).toString(), xml);
    }

    private void list(HttpExchange ex, boolean xml) throws IOException {
        List<Run> all = new ArrayList<>(runs.values());
        all.sort((a, b) -> Long.compare(a.startedAt(), b.startedAt()));
        if (xml) {
            StringBuilder sb = new StringBuilder("<serverstatus><jobstatuslist>");
            all.forEach(r -> sb.append(xml(r)));
            answer(ex, 200, sb.append("</jobstatuslist></serverstatus>").toString(), true);
        } else {
            JSONArray list = new JSONArray();
            all.forEach(r -> list.put(json(r)));
            answer(ex, 200, new JSONObject().put("workflowStatusList", list).toString(), false);
        }
    }

    private JSONObject json(Run run) {
        return new JSONObject().put("id", run.id()).put("workflowName", run.name())
                .put("statusDescription", statusOf(run)).put("logDate", run.logDate());
    }

    private String xml(Run run) {
        return "<jobstatus><jobname>" + esc(run.name()) + "</jobname><id>" + run.id() + "</id><status_desc>"
                + statusOf(run) + "</status_desc><log_date>" + run.logDate() + "</log_date></jobstatus>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static void answer(HttpExchange ex, int code, String body, boolean xml) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", xml ? "text/xml" : "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Arguments: port (0 picks a free one), run time of a job in ms, then the job names. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long runMillis = args.length > 1 ? Long.parseLong(args[1]) : 10000;
        List<String> names = args.length > 2 ? List.of(args).subList(2, args.length) : List.of("daily_load");
        PdiServerStandIn server = new PdiServerStandIn(port, names, runMillis);
        server.start();
        System.out.println("PDI server stand-in on 127.0.0.1:" + server.getPort() + ", jobs " + names);
    }
}
