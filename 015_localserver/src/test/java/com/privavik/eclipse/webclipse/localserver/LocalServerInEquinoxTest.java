package com.privavik.eclipse.webclipse.localserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

class LocalServerInEquinoxTest {

	@TempDir
	Path dir;

	private final HttpClient http = HttpClient.newHttpClient();

	private HttpResponse<String> get(int port, String path, String origin) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (origin != null)
			request.header("Origin", origin);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void pluginStartsTheServerOnAFreePortAndStoresIt() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir, 0)) {
			assertEquals(Bundle.ACTIVE, host.localServer.getState());
			int port = (int) host.controller("getPort");
			assertTrue(port > 0);
			assertTrue(Files.readString(host.prefsFile()).contains("wsPort=" + port));
			// the bundle holds no keystore, so there is no https connector
			assertEquals(0, (int) host.controller("getSecurePort"));
		}
	}

	@Test
	void contributorsServletResourceContentAndWebSocketAnswer() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir, null)) {
			int port = (int) host.controller("getPort");
			assertEquals("hello x", get(port, "/example/hello?name=x", null).body());
			assertEquals("hello from a static file", get(port, "/example/static/hello.txt", null).body().trim());
			HttpResponse<String> content = get(port, "/example/status.json", null);
			assertEquals("{\"running\":true}", content.body());
			assertTrue(content.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
			assertEquals(404, get(port, "/nothing", null).statusCode());

			CompletableFuture<String> reply = new CompletableFuture<>();
			WebSocket ws = http.newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + "/example/echo"), new WebSocket.Listener() {
						@Override
						public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
							reply.complete(data.toString());
							return null;
						}
					}).get(5, TimeUnit.SECONDS);
			ws.sendText("ping", true);
			assertEquals("echo: ping", reply.get(5, TimeUnit.SECONDS));
			ws.abort();
		}
	}

	@Test
	void crossOriginHeadersOnlyWhereAsked() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir, null)) {
			int port = (int) host.controller("getPort");
			String origin = "http://localhost:3000";
			assertEquals(origin, get(port, "/example/hello", origin).headers()
					.firstValue("Access-Control-Allow-Origin").orElse(null));
			assertNull(get(port, "/closed/hello", origin).headers().firstValue("Access-Control-Allow-Origin")
					.orElse(null));
		}
	}

	@Test
	void stoppingTheServersAndTheBundleShutsItDown() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir, null)) {
			int port = (int) host.controller("getPort");
			host.controller("stopWebSocketServers");
			assertThrows(ConnectException.class, () -> get(port, "/example/hello", null));

			int again = (int) host.controller("getPort");
			assertEquals(200, get(again, "/example/hello", null).statusCode());
			host.localServer.stop();
			assertThrows(ConnectException.class, () -> get(again, "/example/hello", null));
		}
	}

	@Test
	void aTakenPortIsRetriedOnAFreeOne() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				EquinoxHost host = new EquinoxHost(dir, taken.getLocalPort())) {
			int port = (int) host.controller("getPort");
			assertNotEquals(taken.getLocalPort(), port);
			assertEquals(200, get(port, "/example/hello", null).statusCode());
			assertTrue(Files.readString(host.prefsFile()).contains("wsPort=" + port));
		}
	}
}
