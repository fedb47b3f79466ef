package org.eclipse.jetty.websocket.client.io.proxy;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * The HTTP {@code CONNECT} request that opens a tunnel through a proxy to the host of a WebSocket
 * URI; an {@link Authentication} adds its header to it before it is sent.
 */
public class ProxyConnectRequest
{
    private final URI requestURI;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param requestURI The {@code ws://} or {@code wss://} URI the client connects to
     */
    public ProxyConnectRequest(URI requestURI)
    {
        this.requestURI = requestURI;
    }

    public URI getRequestURI()
    {
        return requestURI;
    }

    /**
     * @return {@code host:port} of the WebSocket URI, the port defaulting to 443 for {@code wss}
     * and {@code https}, else 80
     */
    public String getAuthority()
    {
        int port = requestURI.getPort();
        if (port < 0)
        {
            String scheme = requestURI.getScheme();
            port = ("wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ? 443 : 80;
        }
        return requestURI.getHost() + ":" + port;
    }

    /**
     * Sets a header, replacing any value of the same name (names are case-insensitive).
     */
    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    /**
     * @return the request head as sent to the proxy, ending with the empty line
     */
    public String generate()
    {
        String authority = getAuthority();
        StringBuilder sb = new StringBuilder("CONNECT ").append(authority).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(authority).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet())
        {
            if (!"Host".equalsIgnoreCase(h.getKey()))
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        return sb.append("\r\n").toString();
    }
}
