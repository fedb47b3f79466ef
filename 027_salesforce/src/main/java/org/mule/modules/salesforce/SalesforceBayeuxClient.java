package org.mule.modules.salesforce;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.modules.salesforce.exception.SalesforceRuntimeException;

/**
 * CometD client of the org's streaming endpoint. Each request carries the config's current
 * session id as a bearer token; handshakes wait for the server's answer.
 */
public class SalesforceBayeuxClient extends BayeuxClient {

    private static final long HANDSHAKE_TIMEOUT = 30000L;

    private final HttpClient httpClient;

    public SalesforceBayeuxClient(final Config config, String url, ProxyDTO proxy) throws MalformedURLException {
        this(config, new URL(url).toString(), newHttpClient(config, proxy));
    }

    private SalesforceBayeuxClient(final Config config, String url, HttpClient httpClient) {
        super(url, new LongPollingTransport(new HashMap<String, Object>(), httpClient) {
            @Override
            protected void customize(Request request) {
                super.customize(request);
                request.header("Authorization", "Bearer " + config.getSessionId());
            }
        });
        this.httpClient = httpClient;
    }

    private static HttpClient newHttpClient(Config config, ProxyDTO proxy) {
        HttpClient httpClient = new HttpClient(new SslContextFactory.Client());
        if (proxy != null && proxy.getHost() != null) {
            httpClient.getProxyConfiguration().getProxies().add(new HttpProxy(proxy.getHost(), proxy.getPort()));
        }
        if (config.getConnectionTimeout() != null) {
            httpClient.setConnectTimeout(config.getConnectionTimeout());
        }
        try {
            httpClient.start();
        } catch (Exception e) {
            throw new SalesforceRuntimeException("Unable to start the streaming HTTP client", e);
        }
        return httpClient;
    }

    /**
     * Handshakes and waits until the server accepted it.
     */
    @Override
    public void handshake() {
        State state = handshake(HANDSHAKE_TIMEOUT);
        if (!isHandshook()) {
            throw new SalesforceRuntimeException("Streaming handshake failed, client state " + state);
        }
    }

    public void subscribe(String topic, ClientSessionChannel.MessageListener listener) {
        getChannel(topic).subscribe(listener);
    }

    /**
     * Disconnects, waits up to five seconds for the server's answer, and stops the HTTP client.
     */
    @Override
    public void disconnect() {
        try {
            super.disconnect();
            waitFor(TimeUnit.SECONDS.toMillis(5), State.DISCONNECTED);
        } finally {
            try {
                httpClient.stop();
            } catch (Exception e) {
                // the client is going away anyway
            }
        }
    }
}
