package com.elrelix.webclient.server;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.fwserver.FwServer;

/**
 * The web application of this module (src/main/webapp with its web.xml) in Jetty on 127.0.0.1,
 * talking to the FW server stand-in over HTTPS; both on ephemeral ports, started once for all
 * tests. A "browser" is an HTTP client with its own cookie store.
 */
final class WebClientEnv {

    static final String AUTH_COOKIE = "FWAuthToken";
    private static WebClientEnv instance;

    final FwServer fw;
    final Server jetty;
    final String base;

    static synchronized WebClientEnv get() throws Exception {
        if (instance == null) {
            instance = new WebClientEnv();
        }
        return instance;
    }

    private WebClientEnv() throws Exception {
        FwServer.Tls tls = FwServer.Tls.create(new File("target/test-fw"));
        System.setProperty("javax.net.ssl.trustStore", tls.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", FwServer.PASSWORD);
        fw = FwServer.start(0, tls);
        System.setProperty("elrelix.server.address", "127.0.0.1");
        System.setProperty("elrelix.server.port", String.valueOf(fw.getPort()));

        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        webApp.setParentLoaderPriority(true);
        jetty.setHandler(webApp);
        jetty.start();
        base = "http://127.0.0.1:" + ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** A browser: an HTTP client that keeps the cookies the web client sets. */
    static final class Browser {
        final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
        final String base;

        Browser(String base) {
            this.base = base;
        }

        HttpResponse<String> post(String path, String body, String... headers) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
            if (headers.length > 0) {
                b.headers(headers);
            }
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }

        HttpResponse<byte[]> get(String pathAndQuery) throws Exception {
            return http.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Calls a method of the RPC service the way the compiled GWT client does. */
        String rpc(String method, Class<?>[] types, Object... args) throws Exception {
            String payload = GwtRpc.request(base + "/webclient/", method, types, args);
            HttpResponse<String> r = post("/webclient/fwWebService", payload,
                    "Content-Type", "text/x-gwt-rpc; charset=utf-8", "X-GWT-Permutation", GwtRpc.STRONG_NAME,
                    "X-GWT-Module-Base", base + "/webclient/");
            return r.body();
        }

        String authCookie() {
            for (HttpCookie c : cookies.getCookieStore().getCookies()) {
                if (c.getName().equals(AUTH_COOKIE) && !c.getValue().isEmpty()) {
                    return c.getValue();
                }
            }
            return null;
        }

        /** Logs in through the RPC service and returns the FW session id. */
        String login(String user, String password) throws Exception {
            String r = rpc("login", new Class<?>[] {String.class, String.class, String.class, Boolean.class,
                    com.elrelix.webclient.shared.SessionBehavior.class, String.class, String.class},
                    user, password, "en", null, com.elrelix.webclient.shared.SessionBehavior.ALLOW_MULTIPLE_SESSIONS,
                    "test browser", "Europe/Oslo");
            Matcher m = Pattern.compile("\"(S[0-9a-f]{32})\"").matcher(r);
            if (!r.startsWith("//OK") || !m.find()) {
                throw new AssertionError("login failed: " + r);
            }
            return m.group(1);
        }
    }
}
