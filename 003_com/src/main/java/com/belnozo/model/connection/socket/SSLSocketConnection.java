/*
 * A scanner's Ethernet link over TLS 1.3, with the I/O of HHRSocket. Connection.get tries it first
 * on every ETHERNET line (with a 500 ms and then the default timeout, falling back to HHRSocket on
 * SSLException or SocketTimeoutException).
 *
 * The scanners present self-signed certificates, so by default any server certificate is
 * accepted (its SHA-256 fingerprint is logged). A JKS/PKCS12 trust store named by the system
 * property aladdin.device.truststore (password aladdin.device.truststore.password) makes the
 * check strict.
 */
package com.belnozo.model.connection.socket;

import com.belnozo.utilities.Log;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.SmartUtil;

/** TLS 1.3 variant of HHRSocket. */
public class SSLSocketConnection extends HHRSocket {
    private static final String CLASS_NAME = SSLSocketConnection.class.getSimpleName();

    /** Same as the two-argument form with a 5000 ms timeout. */
    public static SSLSocketConnection getSSLSocketConnection(String connectionLine) throws Exception {
        return getSSLSocketConnection(connectionLine, 5000);
    }

    /**
     * Opens a TLS 1.3 connection for the line (connect and handshake within timeoutMs) and
     * registers it in HHRSocket's cache of open connections. SSLException when the device does not
     * speak TLS 1.3, SocketTimeoutException when it does not answer in time.
     */
    @SuppressWarnings("unchecked")
    public static SSLSocketConnection getSSLSocketConnection(String connectionLine, int timeoutMs) throws Exception {
        SSLSocketConnection c = new SSLSocketConnection(connectionLine);
        c.setTimeout(timeoutMs);
        c.open();
        connectionInUse.put(connectionLine, c);
        return c;
    }

    public SSLSocketConnection(String connectionLine) throws Exception {
        super(connectionLine);
    }

    @Override
    public void open() throws Exception {
        if (isOpen()) {
            return;
        }
        String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        ip = param[1];
        portS = param[2];
        Log.info(CLASS_NAME, "open TLS 1.3 " + ip + ":" + portS + ", timeout " + timeout);
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        ctx.init(null, trustManagers(), null);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
        try {
            s.connect(new InetSocketAddress(ip, Integer.parseInt(portS)), timeout);
            s.setEnabledProtocols(new String[] {"TLSv1.3"});
            int before = s.getSoTimeout();
            s.setSoTimeout(timeout);
            s.startHandshake();
            s.setSoTimeout(before);
        } catch (Exception e) {
            s.close();
            throw e;
        }
        socket = s;
        inputStream = s.getInputStream();
        outputStream = s.getOutputStream();
        Thread.sleep(500);
        while (inputStream.available() > 0) {
            inputStream.read();
        }
    }

    /** An SSL socket cannot half-close, so it is closed whole. */
    @Override
    public void close() throws Exception {
        Log.info(CLASS_NAME, "close " + connectionLine + " " + socket);
        if (socket != null) {
            connectionInUse.remove(connectionLine);
            try {
                socket.close();
            } finally {
                socket = null;
                inputStream = null;
                outputStream = null;
            }
        }
    }

    private static TrustManager[] trustManagers() throws Exception {
        String store = System.getProperty("aladdin.device.truststore");
        if (store != null && !store.isEmpty()) {
            char[] pw = System.getProperty("aladdin.device.truststore.password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(store.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pw);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf.getTrustManagers();
        }
        return new TrustManager[] {new DeviceTrustManager()};
    }

    /** Accepts the device's (self-signed) certificate and logs its fingerprint. */
    private static final class DeviceTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // client authentication is not used
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            if (chain != null && chain.length > 0) {
                Log.info(CLASS_NAME, "device certificate " + chain[0].getSubjectX500Principal() + " sha256="
                        + fingerprint(chain[0]));
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        private static String fingerprint(Certificate c) {
            try {
                return SmartUtil.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
            } catch (Exception e) {
                return "?";
            }
        }
    }
}
