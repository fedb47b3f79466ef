package org.mule.modules.salesforce.config;

import com.google.gson.JsonObject;
import com.sforce.soap.partner.PartnerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.apache.http._4_4_4.shade.NameValuePair;
import org.apache.http._4_4_4.shade.message.BasicNameValuePair;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.streaming.SessionControl;

/**
 * Connection through the OAuth JWT bearer flow: a token signed (RS256) with the private key of the
 * key store names the connected app (issuer) and the user (subject), and buys an access token.
 */
public class SalesforceOAuthJWTConfig extends AbstractConfig implements SessionControl {

    private static final long ASSERTION_LIFETIME_SECONDS = 300L;

    private boolean disableSessionInvalidation;
    private Object[] lastConnect;

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return disableSessionInvalidation;
    }

    @Override
    public String getSessionId() {
        PartnerConnection connection = getPartnerConnection();
        return connection != null ? connection.getConfig().getSessionId() : null;
    }

    public boolean isConnected() {
        return getSessionId() != null;
    }

    public void connect(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        lastConnect = new Object[] {consumerKey, keyStore, storePassword, principal, tokenEndpoint, disableSessionInvalidation};
        this.disableSessionInvalidation = disableSessionInvalidation;
        verifyApiVersion();
        setUsername(principal);
        NameValuePair[] grant = {
            new BasicNameValuePair("grant_type", grantType()),
            new BasicNameValuePair("assertion", assertion(consumerKey, privateKeyEntry(keyStore, storePassword), principal, tokenEndpoint))};
        try {
            setPartnerConnection(openOAuthSession(tokenEndpoint, grant));
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, String.valueOf(e.getStatusCode()), e.getMessage(), e);
        }
    }

    public void validateConfiguration(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        connect(consumerKey, keyStore, storePassword, principal, tokenEndpoint, disableSessionInvalidation);
        validateOpenSession();
    }

    public void recreateSession() throws ConnectionException {
        if (lastConnect == null) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Not connected yet");
        }
        destroySession();
        Object[] args = lastConnect;
        connect((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4], (Boolean) args[5]);
    }

    protected String grantType() {
        return "urn:ietf:params:oauth:grant-type:jwt-bearer";
    }

    /**
     * @return the signed assertion, Base64url encoded
     */
    protected String assertion(String consumerKey, KeyStore.PrivateKeyEntry key, String principal, String tokenEndpoint) throws ConnectionException {
        long now = System.currentTimeMillis() / 1000L;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", consumerKey);
        claims.addProperty("sub", principal);
        claims.addProperty("aud", audience(tokenEndpoint));
        claims.addProperty("exp", now + ASSERTION_LIFETIME_SECONDS);
        String signingInput = base64Url(header.toString().getBytes(Charset.forName("UTF-8"))) + "." + base64Url(claims.toString().getBytes(Charset.forName("UTF-8")));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivateKey());
            signature.update(signingInput.getBytes(Charset.forName("UTF-8")));
            return signingInput + "." + base64Url(signature.sign());
        } catch (Exception e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Unable to sign the JWT: " + e.getMessage(), e);
        }
    }

    /**
     * @return the origin of the token endpoint, which the assertion names as its audience
     */
    protected static String audience(String tokenEndpoint) {
        URI uri = URI.create(tokenEndpoint);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    protected static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Loads the key store from a file or, failing that, from the class path, and returns its first
     * private key with its certificate.
     */
    protected KeyStore.PrivateKeyEntry privateKeyEntry(String keyStorePath, String storePassword) throws ConnectionException {
        char[] password = storePassword != null ? storePassword.toCharArray() : new char[0];
        try {
            InputStream in = new File(keyStorePath).isFile() ? new FileInputStream(keyStorePath) : getClass().getClassLoader().getResourceAsStream(keyStorePath);
            if (in == null) {
                throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Key store " + keyStorePath + " not found");
            }
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                store.load(in, password);
            } finally {
                in.close();
            }
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Key key = store.getKey(alias, password);
                if (key instanceof PrivateKey) {
                    return new KeyStore.PrivateKeyEntry((PrivateKey) key, new X509Certificate[] {(X509Certificate) store.getCertificate(alias)});
                }
            }
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Key store " + keyStorePath + " holds no private key");
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectionException(ConnectionExceptionCode.INCORRECT_CREDENTIALS, null, "Unable to read key store " + keyStorePath + ": " + e.getMessage(), e);
        }
    }
}
