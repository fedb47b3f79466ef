package org.mule.modules.salesforce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http._4_4_4.shade.NameValuePair;

/**
 * Plain HTTP calls to the org outside the SOAP and Bulk clients (identity URLs, OAuth token
 * endpoint, Apex resources), through the configured proxy and timeouts.
 */
public class HttpClientService {

    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final Integer connectionTimeout;
    private final Integer readTimeout;

    public HttpClientService(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword, Integer connectionTimeout, Integer readTimeout) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * POSTs the form parameters (or the body when there are none) and returns the response body,
     * unpacked when the server compressed it. A status of 400 or more throws an IOException that
     * holds the response body.
     */
    public InputStream sendPost(String url, NameValuePair[] parameters, Map<String, String> headers, String body) throws IOException {
        return send("POST", url, parameters, headers, body);
    }

    public InputStream sendGet(String url, Map<String, String> headers) throws IOException {
        return send("GET", url, null, headers, null);
    }

    private InputStream send(String method, String url, NameValuePair[] parameters, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy());
        connection.setRequestMethod(method);
        if (connectionTimeout != null) {
            connection.setConnectTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
            connection.setReadTimeout(readTimeout);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        String payload = parameters != null && parameters.length > 0 ? encode(parameters) : body;
        if (payload != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload.getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] response = readAll(unpack(in, connection.getContentEncoding()));
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url + ": " + new String(response, Charset.forName("UTF-8")));
        }
        return new ByteArrayInputStream(response);
    }

    private Proxy proxy() {
        if (proxyHost == null) {
            return Proxy.NO_PROXY;
        }
        if (proxyUsername != null && proxyPassword != null) {
            java.net.Authenticator.setDefault(new ProxyAuthenticator(proxyUsername, proxyPassword));
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    private static String encode(NameValuePair[] parameters) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : parameters) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            if (pair.getValue() != null) {
                form.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static InputStream unpack(InputStream in, String encoding) throws IOException {
        if (in == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(in);
        }
        if ("deflate".equalsIgnoreCase(encoding)) {
            return new InflaterInputStream(in);
        }
        return in;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
