package com.telbetix.iotspi.kepman;

import static org.junit.jupiter.api.Assertions.*;

import com.telbetix.iotspi.kepman.exception.KepwareException;
import com.telbetix.iotspi.kepman.listener.KepManEvent;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import local.stubs.iotgateway.IotGatewayStandIn;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KepManTest {

    private IotGatewayStandIn gateway;
    private KepMan kepMan;

    @BeforeEach
    void start() throws Exception {
        gateway = new IotGatewayStandIn(0, "/iotgateway/read", "/iotgateway/write");
        gateway.start();
        kepMan = new KepMan();
        HashMap<String, String> cfg = new HashMap<>();
        cfg.put("Indirizzo", "127.0.0.1");
        cfg.put("PortaOut", String.valueOf(gateway.getPort()));
        cfg.put("timeout", "2000");
        assertTrue(kepMan.init(cfg));
    }

    @AfterEach
    void stop() {
        gateway.stop();
    }

    @Test
    void readsTagsFromTheGateway() throws Exception {
        gateway.put("Line1.Temp", 21.5);
        gateway.put("Line1.Speed <max>", "fast");
        Hashtable<String, KepVar> values = kepMan.getValues(new ArrayList<>(List.of("Line1.Temp", "Line1.Speed <max>")));
        assertEquals("21.5", values.get("Line1.Temp").getValore());
        assertEquals("fast", values.get("Line1.Speed <max>").getValore());
        assertTrue(values.get("Line1.Temp").getTimeout() > 0);
        assertTrue(kepMan.getValues(new ArrayList<>()).isEmpty());
    }

    @Test
    void writesTagsToTheGateway() throws Exception {
        HashMap<String, String> toWrite = new HashMap<>();
        toWrite.put("Line1.Setpoint", "42");
        toWrite.put("Line1.Note", "say \"hi\"");
        HashMap<String, String> result = kepMan.setValues(toWrite);
        assertEquals(Map.of("Line1.Setpoint", "true", "Line1.Note", "true"), result);
        assertEquals("42", gateway.get("Line1.Setpoint"));
        assertEquals("say \"hi\"", gateway.get("Line1.Note"));
    }

    @Test
    void readErrorsAndInitRules() throws Exception {
        // an address that already has a port ignores PortaOut; a bad PortaOut fails init
        HashMap<String, String> cfg = new HashMap<>();
        cfg.put("Indirizzo", "http://127.0.0.1:" + gateway.getPort());
        cfg.put("PortaOut", "x");
        KepMan other = new KepMan();
        assertTrue(other.init(cfg));
        gateway.put("A", 1);
        assertEquals("1", other.getValues(new ArrayList<>(List.of("A"))).get("A").getValore());
        cfg.put("Indirizzo", "127.0.0.1");
        assertFalse(other.init(cfg));

        // a gateway that is gone gives a KepwareException
        gateway.stop();
        assertThrows(KepwareException.class, () -> kepMan.getValues(new ArrayList<>(List.of("A"))));
    }

    @Test
    void pushedValuesReachTheListeners() throws Exception {
        List<KepManEvent> events = new ArrayList<>();
        kepMan.addKepwareManagerListener(events::add);
        // the servlet host's part: each pushed request goes to manageRequest
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    kepMan.manageRequest(req, resp);
                } catch (KepwareException e) {
                    resp.sendError(500, e.getMessage());
                }
            }
        }), "/push");
        server.setHandler(context);
        server.start();
        try {
            URI uri = URI.create("http://127.0.0.1:" + connector.getLocalPort() + "/push");
            HttpClient client = HttpClient.newHttpClient();
            String body = "{\"values\":[{\"id\":\"T1\",\"v\":12,\"q\":true,\"t\":1700000000000},"
                    + "{\"id\":\"T2\",\"v\":\"off\",\"q\":false,\"t\":1700000000001}]}";
            HttpResponse<String> ok = client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, ok.statusCode());
            assertEquals(1, events.size());
            Map<String, HashMap<String, String>> buffer = events.get(0).getBuffer();
            assertEquals(List.of("T1", "T2"), new ArrayList<>(buffer.keySet()));
            assertEquals(Map.of("value", "12", "quality", "1", "timestamp", "1700000000000"), buffer.get("T1"));
            assertEquals("0", buffer.get("T2").get("quality"));
            // the debug page of a later request lists what was pushed
            HttpResponse<String> debug = client.send(HttpRequest.newBuilder(URI.create(uri + "?mode=debug"))
                    .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(debug.body().contains("<tr><td>{T1={"), debug.body());

            // an element without "v" is refused and reaches no listener
            HttpResponse<String> bad = client.send(HttpRequest.newBuilder(uri)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"values\":[{\"id\":\"T1\",\"q\":true,\"t\":1}]}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(500, bad.statusCode());
            assertEquals(1, events.size());
        } finally {
            server.stop();
        }
    }
}
