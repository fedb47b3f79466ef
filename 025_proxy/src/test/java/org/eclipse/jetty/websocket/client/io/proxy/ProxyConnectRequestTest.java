package org.eclipse.jetty.websocket.client.io.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A WebSocket client's CONNECT through an HTTP proxy stand-in on 127.0.0.1 that asks for Basic
 * proxy authentication: the first attempt gets the challenge, the second carries the header.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProxyConnectRequestTest
{
    private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.ISO_8859_1));

    /** The client's side: Basic authentication as an application supplies it. */
    static class BasicAuthentication implements Authentication
    {
        @Override
        public boolean handles(String challenge)
        {
            return true;
        }

        @Override
        public boolean setChallenge(String challenge)
        {
            return true;
        }

        @Override
        public void apply(ProxyConnectRequest request)
        {
            request.setHeader(PROXY_AUTHORIZATION_HEADER, CREDENTIALS);
        }
    }

    /** Sends the request on a new connection and returns the proxy's status line and headers. */
    private static List<String> send(int proxyPort, ProxyConnectRequest request) throws Exception
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort))
        {
            OutputStream out = s.getOutputStream();
            out.write(request.generate().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            List<String> head = new ArrayList<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                head.add(line);
            return head;
        }
    }

    private static String header(List<String> head, String name)
    {
        for (String line : head)
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    @Test
    void connectIsRetriedWithTheProxyAuthorizationHeader() throws Exception
    {
        List<List<String>> seen = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            Thread t = new Thread(() -> {
                try
                {
                    for (int n = 0; n < 2; n++)
                    {
                        try (Socket c = proxy.accept())
                        {
                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                            List<String> head = new ArrayList<>();
                            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                                head.add(line);
                            seen.add(head);
                            String answer = CREDENTIALS.equals(header(head, "Proxy-Authorization"))
                                    ? "HTTP/1.1 200 Connection established\r\n\r\n"
                                    : "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"lab\"\r\nContent-Length: 0\r\n\r\n";
                            c.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                }
                catch (Exception ignored)
                {
                    // the test fails on the client side
                }
            });
            t.start();

            URI ws = URI.create("ws://localhost/chat");
            List<String> first = send(proxy.getLocalPort(), new ProxyConnectRequest(ws));
            assertEquals("HTTP/1.1 407 Proxy Authentication Required", first.get(0));
            assertEquals("Basic realm=\"lab\"", header(first, Authentication.PROXY_AUTHENTICATION_HEADER));

            ProxyConnectRequest retry = new ProxyConnectRequest(ws);
            new BasicAuthentication().apply(retry);
            assertEquals("HTTP/1.1 200 Connection established", send(proxy.getLocalPort(), retry).get(0));
            t.join(5000);
        }

        assertEquals("CONNECT localhost:80 HTTP/1.1", seen.get(0).get(0));
        assertNull(header(seen.get(0), "Proxy-Authorization"));
        assertEquals(List.of("CONNECT localhost:80 HTTP/1.1", "Host: localhost:80", "Proxy-Authorization: " + CREDENTIALS), seen.get(1));
    }

    @Test
    void tunnelTargetAndHeaders()
    {
        assertEquals("localhost:443", new ProxyConnectRequest(URI.create("wss://localhost/x")).getAuthority());
        assertEquals("localhost:8443", new ProxyConnectRequest(URI.create("wss://localhost:8443/x")).getAuthority());
        ProxyConnectRequest r = new ProxyConnectRequest(URI.create("ws://localhost:8080/"));
        r.setHeader("proxy-authorization", "Basic a");
        r.setHeader(Authentication.PROXY_AUTHORIZATION_HEADER, "Basic b");
        assertEquals("CONNECT localhost:8080 HTTP/1.1\r\nHost: localhost:8080\r\nproxy-authorization: Basic b\r\n\r\n", r.generate());
    }
}
