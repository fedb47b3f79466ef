package com.ixvovex.armi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The handshake messages as one side reads and writes them. */
class ConnectionHandshakeBaseTest {

    /** Records what the base class reports. */
    static class Recorder extends ConnectionHandshakeBase {
        final List<ResourceResult> results = new ArrayList<>();
        final List<String> requests = new ArrayList<>();

        @Override
        protected void onSendResultComplete() {
        }

        @Override
        protected void onHandleResult(ResourceResult r) {
            results.add(r);
        }

        @Override
        protected void onHandleRequest(String strResource, List<String> listEncodings) {
            requests.add(strResource + " " + listEncodings);
        }

        void receive(String message) throws Exception {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            // in two pieces, as a network read may deliver it
            onRead(Channels.newChannel(new java.io.ByteArrayInputStream(bytes, 0, bytes.length / 2)));
            onRead(Channels.newChannel(new java.io.ByteArrayInputStream(bytes, bytes.length / 2, bytes.length)));
        }

        String sent() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (hasDataToWrite()) {
                onWrite(Channels.newChannel(out));
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** One handshake object reads one message, as on a real channel. */
    private static Recorder receiving(String message) throws Exception {
        Recorder side = new Recorder();
        side.receive(message);
        return side;
    }

    @Test
    void readsEachVerbAndRefusesAnotherVersion() throws Exception {
        Recorder request = receiving("{\"armi\":\"1.5\",\"request\":{\"resource\":\"/api\",\"encoding\":[\"json\",\"bin\"]}}");
        assertEquals(List.of("/api [json, bin]"), request.requests);
        assertTrue(request.results.isEmpty());

        assertResult(receiving("{\"armi\":\"1.5\",\"result\":{\"encoding\":\"json\"}}"), 0, "json", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"redirect\":\"tcp://127.0.0.1:2/x\"}"), 1, "tcp://127.0.0.1:2/x", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"error\":{\"code\":5,\"message\":\"no such resource\"}}"), -10, "no such resource", 5);
        assertResult(receiving("{\"armi\":\"1.4\",\"result\":{\"encoding\":\"json\"}}"), -7, "Versions do not match", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"provide\":{}}"), -6, "provided services are no longer supported", 0);
    }

    @Test
    void reportsABadMemberOnlyAndHandlesNothingElse() throws Exception {
        assertResult(receiving("{\"armi\":\"1.5\",\"result\":{}}"), -6, "member 'encoding' does not exist or is not a string", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"redirect\":5}"), -6, "member 'redirect' does not exist or is not a string", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"error\":{\"message\":\"m\"}}"), -6, "member 'code' does not exist or is not an integer", 0);
        assertResult(receiving("{\"armi\":\"1.5\",\"error\":{\"code\":5}}"), -6, "member 'message' does not exist or is not a string", 0);
        for (String request : new String[]{"{\"encoding\":[\"json\"]}", "{\"resource\":\"/api\",\"encoding\":[\"json\",1]}"}) {
            Recorder side = receiving("{\"armi\":\"1.5\",\"request\":" + request + "}");
            assertEquals(-6, side.results.get(0).resultCode, request);
            assertEquals(List.of(), side.requests, request);
        }
    }

    @Test
    void readsACharacterThatTwoReadsCutInHalf() throws Exception {
        String message = "{\"armi\":\"1.5\",\"request\":{\"resource\":\"/z\u00e4hler\",\"encoding\":[\"json\"]}}";
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        int cut = message.indexOf('\u00e4') + 1;
        Recorder side = new Recorder();
        side.onRead(Channels.newChannel(new java.io.ByteArrayInputStream(bytes, 0, cut)));
        side.onRead(Channels.newChannel(new java.io.ByteArrayInputStream(bytes, cut, bytes.length - cut)));
        assertEquals(List.of("/z\u00e4hler [json]"), side.requests);
    }

    @Test
    void writesRequestsAndResults() throws Exception {
        Recorder side = new Recorder();
        side.sendRequest("/api", List.of("json"));
        JSONObject request = new JSONObject(side.sent());
        assertEquals("1.5", request.getString("armi"));
        assertEquals("/api", request.getJSONObject("request").getString("resource"));
        assertEquals("json", request.getJSONObject("request").getJSONArray("encoding").getString(0));

        side.sendResult(new ResourceResult(-10, "refused", 5));
        JSONObject error = new JSONObject(side.sent()).getJSONObject("error");
        assertEquals(5, error.getInt("code"));
        assertEquals("refused", error.getString("message"));

        side.sendResult(new ResourceResult(1, "tcp://127.0.0.1:2/x"));
        assertEquals("tcp://127.0.0.1:2/x", new JSONObject(side.sent()).getString("redirect"));
        assertTrue(!side.hasDataToWrite());
    }

    private static void assertResult(Recorder side, int code, String data, int remote) {
        assertEquals(1, side.results.size());
        ResourceResult r = side.results.get(0);
        assertEquals(code, r.resultCode);
        assertEquals(data, r.strData);
        assertEquals(remote, r.remoteCode);
    }
}
