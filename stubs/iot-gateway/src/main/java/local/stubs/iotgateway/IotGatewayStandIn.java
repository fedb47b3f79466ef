// Stand-in for the industrial IoT gateway's REST interface that KepMan talks to: a tag store on
// 127.0.0.1 that answers GET <readPath>?ids=..&ids=.. with {"readResults":[..]} and
// POST <writePath> [{"id":..,"v":..}] with {"writeResults":[..]}. Tags are created by writes or
// given as id=value arguments at start.
package local.stubs.iotgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IotGatewayStandIn {

    private final Map<String, Object> tags = new ConcurrentHashMap<>();
    private final Map<String, Long> times = new ConcurrentHashMap<>();
    private final List<String> readIds = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public IotGatewayStandIn(int port, String readPath, String writePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(readPath, this::read);
        server.createContext(writePath, this::write);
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

    public void put(String id, Object value) {
        tags.put(id, value);
        times.put(id, System.currentTimeMillis());
    }

    public Object get(String id) {
        return tags.get(id);
    }

    /** The ids asked for by read requests so far, in order. */
    public List<String> getReadIds() {
        return readIds;
    }

    private void read(HttpExchange ex) throws IOException {
        JSONArray results = new JSONArray();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.startsWith("ids=")) continue;
                String id = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                readIds.add(id);
                JSONObject r = new JSONObject().put("id", id);
                if (tags.containsKey(id)) {
                    r.put("s", true).put("r", "").put("v", tags.get(id)).put("t", times.get(id));
                } else {
                    r.put("s", false).put("r", "Unknown item").put("v", "").put("t", 0);
                }
                results.put(r);
            }
        }
        answer(ex, 200, new JSONObject().put("readResults", results).toString());
    }

    private void write(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "");
            return;
        }
        JSONArray results = new JSONArray();
        try {
            JSONArray items = new JSONArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                put(item.getString("id"), item.get("v"));
                results.put(new JSONObject().put("id", item.getString("id")).put("s", true).put("r", ""));
            }
        } catch (RuntimeException e) {
            answer(ex, 400, new JSONObject().put("error", e.getMessage()).toString());
            return;
        }
        answer(ex, 200, new JSONObject().put("writeResults", results).toString());
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Arguments: port (0 picks a free one), then any number of id=value tags to start with. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 39511;
        IotGatewayStandIn gw = new IotGatewayStandIn(port, "/iotgateway/read", "/iotgateway/write");
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            gw.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        gw.start();
        System.out.println("IoT gateway stand-in on 127.0.0.1:" + gw.getPort());
    }
}
