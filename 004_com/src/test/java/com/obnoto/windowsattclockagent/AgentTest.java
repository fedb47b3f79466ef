package com.obnoto.windowsattclockagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the agent's Main on a free loopback port against the stand-in reader, and drives it over
 * its REST and WebSocket endpoints as the browser client does.
 */
@Timeout(120)
class AgentTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final List<JsonNode> MESSAGES = new CopyOnWriteArrayList<>();

	@TempDir
	static Path readers;
	private static int port;
	private static WebSocket webSocket;

	@BeforeAll
	static void startAgent() throws Exception {
		port = freePort();
		System.setProperty("agent.port", String.valueOf(port));
		System.setProperty("uareu.readers", readers.toString());
		Thread agent = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		agent.setDaemon(true);
		agent.start();
		long deadline = System.currentTimeMillis() + 20_000;
		while (true) {
			try {
				if (get("devices").statusCode() == 200) break;
			} catch (IOException ex) {
				if (System.currentTimeMillis() > deadline) throw ex;
			}
			Thread.sleep(100);
		}
		webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), new WebSocket.Listener() {
			private final StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					try {
						MESSAGES.add(JSON.readTree(text.toString()));
					} catch (IOException ex) {
						throw new RuntimeException(ex);
					}
					text.setLength(0);
				}
				socket.request(1);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@AfterAll
	static void closeSocket() {
		webSocket.abort();
	}

	@Test
	void pluggingAndUnpluggingAReaderIsPushed() throws Exception {
		String deviceId = "plug-" + UUID.randomUUID();
		Path reader = Files.createDirectory(readers.resolve(deviceId));
		JsonNode connected = awaitPush("fingerprintDeviceConnected", deviceId);
		assertEquals(deviceId, connected.at("/data/id").asText());
		assertEquals(0x05BA, connected.at("/data/vendorId").asInt());
		assertEquals(0x000A, connected.at("/data/productId").asInt());
		assertTrue(get("devices").body().contains(deviceId));

		Files.delete(reader);
		awaitPush("fingerprintDeviceDisconnected", deviceId);
		assertFalse(get("devices").body().contains(deviceId));
	}

	@Test
	void unpluggingAReaderDisposesItsDriverBeforeTheDisconnectPush() throws Exception {
		String deviceId = connectReaderWithDriver();

		Files.delete(readers.resolve(deviceId));

		JsonNode disconnected = awaitPush("fingerprintDeviceDisconnected", deviceId);
		JsonNode disposed = await(message -> "fingerprintDriverDisposed".equals(message.path("endpoint").asText()) && deviceId.equals(message.path("data").asText()));
		assertTrue(MESSAGES.indexOf(disposed) < MESSAGES.indexOf(disconnected));
		assertEquals("Driver for device ID '" + deviceId + "' not found", scan(deviceId).at("/data/message").asText());
	}

	@Test
	void aScanOfTheDriverReturnsThePngImage() throws Exception {
		String deviceId = connectReaderWithDriver();
		putFinger(deviceId, SyntheticFingers.scan(1, 0, 0, 0, 1));

		JsonNode response = request("fingerprint/driver/scanFingerprint", Map.of("deviceId", deviceId, "includeImageData", true));

		assertTrue(response.get("success").asBoolean(), response.toString());
		String imageData = response.at("/data/imageData").asText();
		assertTrue(imageData.startsWith("data:image/png;base64,"));
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imageData.substring(imageData.indexOf(',') + 1))));
		assertEquals(320, png.getWidth());
		assertEquals(360, png.getHeight());
		assertEquals(320, response.at("/data/imageWidth").asInt());
		assertFalse(response.at("/data/id").asText().isEmpty());
	}

	@Test
	void threeScansEnrollAFingerThatTheGalleryThenIdentifies() throws Exception {
		String deviceId = connectReaderWithDriver();
		String fingerprint = enroll(deviceId, 7, 10);
		assertTrue(fingerprint.startsWith("fingerprintiso:"));
		assertEquals("true", post("gallery/add", fingerprint).body());

		assertEquals(fingerprint, identify(deviceId, 7, 20));
		assertNull(identify(deviceId, 8, 21));
	}

	@Test
	void theGalleryJobsChangeWhatAFreshScanIdentifies() throws Exception {
		String deviceId = connectReaderWithDriver();
		String first = enroll(deviceId, 31, 30), second = enroll(deviceId, 32, 40), secondAgain = enroll(deviceId, 32, 50);

		assertEquals(204, send(HttpRequest.newBuilder(api("gallery")).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(List.of(first, second))))).statusCode());
		assertEquals(first, identify(deviceId, 31, 60));
		assertEquals("true", post("gallery/remove", first).body());
		assertNull(identify(deviceId, 31, 61));
		assertEquals("true", post("gallery/add", first).body());
		assertEquals(first, identify(deviceId, 31, 62));
		assertEquals("true", post("gallery/removeMatching", secondAgain).body());
		assertNull(identify(deviceId, 32, 63));
		assertEquals("true", delete("gallery").body());
		assertNull(identify(deviceId, 31, 64));
	}

	@Test
	void anAbortedScanLeavesTheReaderReadyForTheNextFinger() throws Exception {
		String deviceId = connectReaderWithDriver();
		String scanRequestId = startRequest("fingerprint/driver/scanFingerprint", Map.of("deviceId", deviceId));
		Thread.sleep(500);	// the scan now waits for a finger

		startRequest("abortRequest", scanRequestId);

		assertEquals("CANCELED", response(scanRequestId).at("/data/code").asText());
		putFinger(deviceId, SyntheticFingers.scan(1, 0, 0, 0, 2));
		JsonNode next = scan(deviceId);
		assertTrue(next.get("success").asBoolean(), next.toString());
	}

	@Test
	void aDuplicateRequestIdLeavesTheRunningScanAbortable() throws Exception {
		String deviceId = connectReaderWithDriver();
		String scanRequestId = startRequest("fingerprint/driver/scanFingerprint", Map.of("deviceId", deviceId));
		Thread.sleep(500);	// the scan now waits for a finger

		webSocket.sendText(JSON.writeValueAsString(Map.of("id", scanRequestId, "endpoint", "fingerprint/driver/scanFingerprint",
				"data", Map.of("deviceId", deviceId))), true).get(5, TimeUnit.SECONDS);
		assertEquals("Duplicate request with ID '" + scanRequestId + "'", response(scanRequestId).at("/data/message").asText());
		startRequest("abortRequest", scanRequestId);

		await(message -> scanRequestId.equals(message.path("requestId").asText()) && "CANCELED".equals(message.at("/data/code").asText()));
	}

	@Test
	void lifecycleEventsAndDeletingTheDriverReleaseIt() throws Exception {
		String deviceId = connectReaderWithDriver();
		String driver = "devices/" + deviceId + "/driver", noDriver = "Driver for device ID '" + deviceId + "' not found";
		assertEquals(204, delete(driver).statusCode());
		assertEquals(noDriver, scan(deviceId).at("/data/message").asText());
		assertEquals(noDriver, JSON.readTree(delete(driver).body()).get("message").asText());

		for (String type : List.of("start", "stop")) {
			assertEquals(200, post(driver, "").statusCode());
			putFinger(deviceId, SyntheticFingers.scan(1, 0, 0, 0, 3));
			String scanResultId = scan(deviceId).at("/data/id").asText();
			String enrollmentId = JSON.readTree(post("enrollments", "").body()).get("id").asText();

			assertEquals(204, send(HttpRequest.newBuilder(api("lifecycle")).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"" + type + "\"}"))).statusCode());

			assertEquals(noDriver, scan(deviceId).at("/data/message").asText());
			assertEquals(400, get("scanResults/" + scanResultId).statusCode());
			assertEquals("Enroller with ID '" + enrollmentId + "' not found",
					JSON.readTree(post("enrollments/" + enrollmentId + "/scanResults", scanResultId).body()).get("message").asText());
		}
	}

	@Test
	void aScanWithoutAFingerFailsTheQualityCheck() throws Exception {
		String deviceId = connectReaderWithDriver();
		putFinger(deviceId, SyntheticFingers.blank());

		JsonNode response = scan(deviceId);

		assertFalse(response.get("success").asBoolean());
		assertEquals("NO_FINGER", response.at("/data/code").asText());
		assertEquals("Failed to scan fingerprint: NO_FINGER", response.at("/data/message").asText());
	}

	@Test
	void badRequestsGetTheErrorReply() throws Exception {
		JsonNode unknownEndpoint = request("fingerprint/nothing", Map.of());
		assertFalse(unknownEndpoint.get("success").asBoolean());
		assertEquals("No request handler for endpoint 'fingerprint/nothing' found", unknownEndpoint.at("/data/message").asText());
		assertTrue(unknownEndpoint.at("/data/code").isMissingNode());

		JsonNode noDriver = request("fingerprint/driver/scanFingerprint", Map.of("deviceId", "nobody"));
		assertEquals("Driver for device ID 'nobody' not found", noDriver.at("/data/message").asText());

		HttpResponse<String> noDevice = post("devices/nobody/driver", "");
		assertEquals(400, noDevice.statusCode());
		assertEquals("No fingerprint device with ID 'nobody' found", JSON.readTree(noDevice.body()).get("message").asText());

		HttpResponse<String> noEnrollment = post("enrollments/nobody/scanResults", "nothing");
		assertEquals(400, noEnrollment.statusCode());
		assertEquals("Enroller with ID 'nobody' not found", JSON.readTree(noEnrollment.body()).get("message").asText());
		String enrollmentId = JSON.readTree(post("enrollments", "").body()).get("id").asText();
		assertEquals(400, post("enrollments/" + enrollmentId + "/scanResults", "nothing").statusCode());
		delete("enrollments/" + enrollmentId);

		HttpResponse<String> noType = send(HttpRequest.newBuilder(api("lifecycle")).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")));
		assertEquals(400, noType.statusCode());
		assertEquals("Lifecycle event has no type", JSON.readTree(noType.body()).get("message").asText());
	}

	@Test
	void aSecondAgentOnTheBusyPortExitsWithCode1(@TempDir Path logs) throws Exception {
		Path log = logs.resolve("agent.log");
		try (ServerSocket busy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
			Process agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "-Dagent.port=" + busy.getLocalPort(),
					"-Duareu.readers=" + readers, Main.class.getName())
					.redirectErrorStream(true).redirectOutput(log.toFile()).start();
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, agent.exitValue());
			assertTrue(Files.readString(log).contains("Address already in use"));
		}
	}

	private static String connectReaderWithDriver() throws Exception {
		String deviceId = "reader-" + UUID.randomUUID();
		Files.createDirectory(readers.resolve(deviceId));
		awaitPush("fingerprintDeviceConnected", deviceId);
		HttpResponse<String> created = post("devices/" + deviceId + "/driver", "");
		assertEquals(200, created.statusCode(), created.body());
		return deviceId;
	}

	/** Lays the finger on the reader: an image file, dated back so the reader takes it at once. */
	private static void putFinger(String deviceId, BufferedImage image) throws IOException {
		Path file = readers.resolve(deviceId).resolve("finger-" + UUID.randomUUID() + ".png");
		ImageIO.write(image, "png", file.toFile());
		Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 1000));
	}

	/** Enrolls the finger from three scans and returns its fingerprint ID. */
	private static String enroll(String deviceId, long finger, long noise) throws Exception {
		String enrollmentId = JSON.readTree(post("enrollments", "").body()).get("id").asText();
		JsonNode enrolled = null;
		double[][] placements = { { 0, 0, 0 }, { 8, -6, 4 }, { -7, 5, -3 } };
		for (int i = 0; i < placements.length; i++) {
			putFinger(deviceId, SyntheticFingers.scan(finger, placements[i][0], placements[i][1], placements[i][2], noise + i));
			String scanResultId = scan(deviceId).at("/data/id").asText();
			enrolled = JSON.readTree(post("enrollments/" + enrollmentId + "/scanResults", scanResultId).body());
			assertEquals(i == placements.length - 1, enrolled.get("finished").asBoolean(), enrolled.toString());
		}
		assertEquals(204, delete("enrollments/" + enrollmentId).statusCode());
		return enrolled.get("fingerprint").asText();
	}

	/** A fresh scan of the finger: the gallery's fingerprint it was identified as, or null. */
	private static String identify(String deviceId, long finger, long noise) throws Exception {
		putFinger(deviceId, SyntheticFingers.scan(finger, -4, 9, 2, noise));
		JsonNode scanResult = JSON.readTree(get("scanResults/" + scan(deviceId).at("/data/id").asText()).body());
		return scanResult.get("identifiedFingerprint").textValue();
	}

	private static JsonNode scan(String deviceId) throws Exception {
		return request("fingerprint/driver/scanFingerprint", Map.of("deviceId", deviceId));
	}

	private static JsonNode request(String endpoint, Object data) throws Exception {
		return response(startRequest(endpoint, data));
	}

	private static String startRequest(String endpoint, Object data) throws Exception {
		String id = UUID.randomUUID().toString();
		webSocket.sendText(JSON.writeValueAsString(Map.of("id", id, "endpoint", endpoint, "data", data)), true).get(5, TimeUnit.SECONDS);
		return id;
	}

	private static JsonNode response(String id) throws Exception {
		return await(message -> "response".equals(message.path("type").asText()) && id.equals(message.path("requestId").asText()));
	}

	private static JsonNode awaitPush(String endpoint, String deviceId) throws Exception {
		return await(message -> "push".equals(message.path("type").asText()) && endpoint.equals(message.path("endpoint").asText())
				&& deviceId.equals(message.at("/data/deviceId").asText()));
	}

	private static JsonNode await(Predicate<JsonNode> predicate) throws Exception {
		long deadline = System.currentTimeMillis() + 15_000;
		while (System.currentTimeMillis() < deadline) {
			for (JsonNode message : MESSAGES) {
				if (predicate.test(message)) return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No such message; got " + MESSAGES);
	}

	private static URI api(String path) {
		return URI.create("http://127.0.0.1:" + port + "/api/" + path);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return send(HttpRequest.newBuilder(api(path)).GET());
	}

	private static HttpResponse<String> post(String path, String text) throws Exception {
		return send(HttpRequest.newBuilder(api(path)).header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(text)));
	}

	private static HttpResponse<String> delete(String path) throws Exception {
		return send(HttpRequest.newBuilder(api(path)).DELETE());
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
