package org.eclipse.jetty.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlets.FilterUserAgentType;
import org.eclipse.jetty.servlets.FilterUserAgentTypeApplier;
import org.eclipse.jetty.servlets.UserAgentDetector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Jetty 10 server on 127.0.0.1 wired as the README shows: the user-agent applier in front of a
 * handler that answers /ua, then the classpath resource handler.
 */
class ClassPathResourceHandlerTest
{
    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        AbstractHandler ua = new AbstractHandler()
        {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                if (!"/ua".equals(target))
                    return;
                response.getWriter().print(UserAgentDetector.isMobile(request) ? "mobile" : "desktop");
                baseRequest.setHandled(true);
            }
        };
        server.setHandler(new HandlerList(new FilterUserAgentTypeApplier(ua), new ClassPathResourceHandler()));
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    private static HttpResponse<String> get(String path, String userAgent) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (userAgent != null)
            b.header("User-Agent", userAgent);
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesClasspathResourceAndAnswers404ForMissingOne() throws Exception
    {
        HttpResponse<String> found = get("/web/hello.txt", null);
        assertEquals(200, found.statusCode());
        assertEquals("hello from the classpath\n", found.body());
        assertTrue(found.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        assertEquals(404, get("/web/missing.txt", null).statusCode());
        // a directory on the classpath is not served either
        assertEquals(404, get("/web/", null).statusCode());
    }

    @Test
    void tellsMobileFromDesktopUserAgent() throws Exception
    {
        String iphone = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
        String android = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.99 Mobile Safari/537.36";
        String desktop = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:26.0) Gecko/20100101 Firefox/26.0";
        assertEquals("mobile", get("/ua", iphone).body());
        assertEquals("mobile", get("/ua", android).body());
        assertEquals("desktop", get("/ua", desktop).body());
        // no header: the applier still runs the wrapped handler, which sees no user agent
        assertEquals("desktop", get("/ua", null).body());
    }

    @Test
    void passesARequestWithoutUserAgentDownTheFilterChain() throws Exception
    {
        HttpServletRequest noAgent = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
        boolean[] passed = new boolean[1];
        new FilterUserAgentType().doFilter(noAgent, null, (request, response) -> passed[0] = true);
        assertTrue(passed[0]);
    }
}
