package org.eclipse.jetty.websocket.client.io.proxy;

/**
 * A {@link Authentication} implements an authentication protocol with a
 * proxy server, to issue requests that contain an authentication header,
 * and to reply to authentication challenges from the server.
 */
public interface Authentication
{
    /**
     * Name of the header carrying the authentication challenge sent by the proxy.
     */
    String PROXY_AUTHENTICATION_HEADER = "Proxy-Authenticate";

    /**
     * Name of the header carrying the authorization sent to the proxy.
     */
    String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";

    /**
     * <p>Returns true if this authentication interface can handle the given challenge type.</p>
     *
     * @param challenge The full challenge header value as a string
     * @return True if this handler supports the given type of authentication in a challenge.
     */
    boolean handles(String challenge);

    /**
     * <p>Sets the authentication challenge received from the proxy.</p>
     *
     * @param challenge The challenge header sent by the remote peer
     * @return {@code true} if the {@code challenge} was parsed by this {@link Authentication}
     */
    boolean setChallenge(String challenge);

    /**
     * <p>Applies the authentication response to the given request.</p>
     *
     * @param request The {@link ProxyConnectRequest } to apply authentication to
     */
    void apply(ProxyConnectRequest request);
}
