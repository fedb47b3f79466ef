/*
 * Holds the settings JettyStarter reads to build its connectors; each with-method overrides one
 * default and returns the same instance, so calls can be chained. The fields are protected so that
 * JettyStarter, in the same package, reads them directly.
 */
package com.ixvovex.pro.web.jetty;

public class JettyConfig {

    /**
     * The output buffer defaults to 1 * 1024 * 1024 = 1048576 bytes, and both header limits below
     * default to 16 * 1024 = 16384 bytes.
     */
    protected int outputBufferSize = 1 * 1024 * 1024;
    protected int requestHeaderSize = 16 * 1024;
    protected int responseHeaderSize = 16 * 1024;
    protected int httpPort = 8080;
    protected boolean cookiesWithSpaces = false;
    /**
     * A port of 0 makes JettyStarter skip that connector, as it does for httpPort, so HTTPS stays
     * off unless a port is set.
     */
    protected int httpsPort = 0;
    protected String keyStoreType = "PKCS12";
    protected String keyStoreFile = "";
    protected String keyStorePassword = "";

    public JettyConfig withOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
        return this;
    }

    public JettyConfig withRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
        return this;
    }

    public JettyConfig withResponseHeaderSize(int responseHeaderSize) {
        this.responseHeaderSize = responseHeaderSize;
        return this;
    }

    public JettyConfig withHttpPort(int httpPort) {
        this.httpPort = httpPort;
        return this;
    }

    public JettyConfig withCookiesWithSpaces(boolean cookiesWithSpaces) {
        this.cookiesWithSpaces = cookiesWithSpaces;
        return this;
    }

    public JettyConfig withHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
        return this;
    }

    public JettyConfig withKeyStoreFile(String keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
        return this;
    }

    public JettyConfig withKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        return this;
    }
}
