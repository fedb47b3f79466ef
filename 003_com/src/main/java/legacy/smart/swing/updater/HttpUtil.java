/*
 * Sends HTTPS requests for the updater and turns the replies into a string or a file. postRequest
 * form-encodes a map into a request body. openURL takes a proxy from the default ProxySelector,
 * opens the connection and writes the body when there is one, and getText reads the reply.
 * prepareSaveFile opens a download and a target file and returns both streams, unwrapping gzip
 * when the server used it; saveFile is the copy loop over them. setProxy writes JVM-wide proxy
 * system properties and may install a process-wide Authenticator, so it affects every later
 * connection.
 */
package legacy.smart.swing.updater;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public class HttpUtil {

    private static final String CLASS_NAME = HttpUtil.class.getSimpleName();
    /**
     * Prefix of every POST body; each variable is appended as "&name=value", so with this empty
     * prefix the map {directory=resource} gives the body "&directory=resource".
     */
    private static String baseReq = "";

    /**
     * Any failure, including one already wrapped by getText, is replaced by a SmartException whose
     * message names the configured update host rather than the host of the URL.
     */
    public static StringBuffer postRequest(String url, HashMap vars) throws Exception {
        try {
            HttpURLConnection conn = null;
            String data = baseReq;
            if (vars != null) {
                for (String varName : (Set<String>) vars.keySet()) {
                    data += "&" + URLEncoder.encode(varName, "UTF-8") + "="
                            + URLEncoder.encode((String) vars.get(varName), "UTF-8");
                }
            } else {
                // A null map means no body, so openURL writes nothing and the request goes out as
                // a GET.
                data = null;
            }
            conn = openURL(url, data);
            StringBuffer text = getText(conn);
            return text;
        } catch (Exception ex) {
            MessageFormat mf = new MessageFormat(LRes.getString("HTTP_SEARCH_ERROR"));
            AppPreference pref = AppPreference.get();
            String host = pref.getProperty("http_AladdinServer", "update-server.example");
            Object[] objArray = {host};
            String errMsg = mf.format(objArray);
            throw new SmartException(errMsg);
        }
    }

    /**
     * readLine drops line terminators and they are not added back, so a reply of "a\nb" comes back
     * as "ab". The reader decodes with the platform default charset.
     */
    public static StringBuffer getText(HttpURLConnection conn) throws Exception {
        try {
            StringBuffer resp = new StringBuffer();
            InputStream inStream = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
            try {
                String line;
                while ((line = rd.readLine()) != null) {
                    resp.append(line);
                }
            } finally {
                rd.close();
            }
            return resp;
        } catch (Exception ex) {
            MessageFormat mf = new MessageFormat(LRes.getString("HTTP_SEARCH_ERROR"));
            Object[] objArray = {conn.getURL().getHost().toString()};
            String errMsg = mf.format(objArray);
            throw new SmartException(errMsg);
        }
    }

    /**
     * Copies the download opened by prepareSaveFile in 128-byte chunks; try-with-resources closes
     * both streams even when a read or write throws.
     */
    public static void saveFile(String url, String downloadFileName, String saveFileName) throws Exception {
        Vector v = prepareSaveFile(url, downloadFileName, saveFileName);
        try (InputStream is = (InputStream) v.get(0);
             FileOutputStream os = (FileOutputStream) v.get(1)) {
            byte[] bytes = new byte[128];
            int count;
            while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, count);
            }
        }
    }
    
    /**
     * Builds the address from the updateServer resource and downloadFileName, and creates
     * saveFileName along with any missing parent folders. Returns a two-element Vector: index 0 is
     * the response stream and index 1 is the open file stream. The caller must close both.
     */
    public static Vector prepareSaveFile(String url, String downloadFileName, String saveFileName) throws Exception {
        String serverUrl = "https://" + ARes.getString("updateServer");
        String directUrl = serverUrl + "/" + downloadFileName;
        // Only spaces are escaped, so "a b.zip" becomes "a%20b.zip"; other reserved characters
        // pass through unchanged.
        directUrl = directUrl.replace(" ", "%20");
        
        Log.debug(CLASS_NAME, "Using direct URL for package: " + directUrl);
        HttpsURLConnection conn = openURL(directUrl, null);
        // Logging the certificates first calls getResponseCode, which connects, so the headers
        // read next are already in place.
        printHttpsCert(conn);
        String contentEncoding = conn.getContentEncoding();
        
        Log.info(CLASS_NAME, "conn:" + conn);
        
        InputStream is = conn.getInputStream();
        File fileNameF = new File(saveFileName);
        if(!fileNameF.exists()) {
            File parentF = fileNameF.getParentFile();
            if (parentF != null) {
                parentF.mkdirs();
            }
        }
        // The file is opened before the gzip header is checked, so when that check fails both
        // streams are closed here before rethrowing.
        FileOutputStream os = new FileOutputStream(saveFileName);
        if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
            try {
                is = new GZIPInputStream(is);
            } catch (IOException e) {
                os.close();
                is.close();
                throw e;
            }
        }
        
        Vector v = new Vector();
        v.add(0, is);
        v.add(1, os);
        
        return v;
    }

    /**
     * A null argument leaves its properties untouched, while an empty string is stored as given.
     * Both the http and the https keys are written.
     */
    public static void setProxy(String host, String port) {
        Properties systemProperties = System.getProperties();
        if (host != null) {
            systemProperties.setProperty("http.proxyHost", host);
            systemProperties.setProperty("https.proxyHost", host);
        }
        if (port != null) {
            systemProperties.setProperty("http.proxyPort", port);
            systemProperties.setProperty("https.proxyPort", port);
        }
    }

    /**
     * The Authenticator is replaced only when a non-empty user is given; an empty user keeps
     * whatever was set before.
     */
    public static void setProxy(String host, String port, String user, String pass) {
        setProxy(host, port);
        if (StringUtils.isNotEmpty(user)) {
            Authenticator.setDefault(
                    new SimpleAuthenticator(user, pass));
        }
    }

    public static Proxy getProxy(String urlName) throws Exception {
        // With this property set, the default ProxySelector uses the operating system's proxy
        // settings when it first loads.
        System.setProperty("java.net.useSystemProxies", "true");
        List lp = (List) ProxySelector.getDefault().select(new URI(urlName));
        // Only the first proxy the selector proposes is used, and it may be Proxy.NO_PROXY, which
        // means a direct connection. null comes back only for an empty list.
        for (Iterator iterator = lp.iterator(); iterator.hasNext();) {
            Proxy proxy = (Proxy) iterator.next();
            return proxy;
        }
        return null;
    }

    /**
     * The connection is cast to HttpsURLConnection, so urlName must use the https scheme. Without
     * data the connection is returned unconnected, and the caller's first read or status call
     * opens it.
     */
    public static HttpsURLConnection openURL(String urlName, String data) throws Exception {
        Log.debug(CLASS_NAME, "debug: openURL: " + urlName);
        Log.debug(CLASS_NAME, "debug: data: " + data);
        URL url = new URL(urlName);
        Proxy proxy = getProxy(urlName);
        Log.debug(CLASS_NAME, "debug: proxy: " + proxy);

        HttpsURLConnection conn;
        if (proxy != null) {
            conn = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpsURLConnection) url.openConnection();
        }

        Log.debug(CLASS_NAME, "debug: conn: " + conn.toString());
        if (data != null) {
            // setDoOutput has to come before getOutputStream. Writing the body makes the request a
            // POST, and the writer uses the platform default charset.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();
        }

        return conn;
    }
    
    public static class SimpleAuthenticator extends Authenticator {

        /**
         * User name
         */
        private String username;
        /**
         * Password
         */
        private String password;

        public SimpleAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }

    }
    
    /**
     * Certificate and I/O errors are printed and swallowed, so this logging never stops a
     * download. getServerCertificates needs an open connection, which the getResponseCode call
     * before it provides.
     */
    private static void printHttpsCert(HttpsURLConnection con){
        if(con!=null){
            try {
                Log.debug(CLASS_NAME, "Response Code : " + con.getResponseCode());
                Certificate[] certs = con.getServerCertificates();
                for(Certificate cert : certs){
                   if (cert instanceof X509Certificate) {
                       final X509Certificate x509Cert = (X509Certificate) cert;
                       Log.debug(CLASS_NAME, "Version: " + x509Cert.getVersion());
                       Log.debug(CLASS_NAME, "Serial Number: " + x509Cert.getSerialNumber().toString(16));
                       Log.debug(CLASS_NAME, "Signature Algorithm: " + x509Cert.getSigAlgName());
                       Log.debug(CLASS_NAME, "Issuer: " + x509Cert.getIssuerX500Principal().getName());
                       Log.debug(CLASS_NAME, "Not Before: " + x509Cert.getNotBefore());
                       Log.debug(CLASS_NAME, "Not After: " + x509Cert.getNotAfter());
                       Log.debug(CLASS_NAME, "Subject: " + x509Cert.getSubjectX500Principal().getName());
                       Log.debug(CLASS_NAME, "Subject Public Key Algorithm: " + x509Cert.getPublicKey().getAlgorithm());
                       Log.debug(CLASS_NAME, "----------------------------------------------------");
                   }
                }
            } catch (SSLPeerUnverifiedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Manual check: sets a proxy with credentials, sends a request with no variables (so a GET),
     * and logs either the reply or the error message.
     */
    public static void main(String[] args) {
        HashMap xMap = new HashMap();
        xMap.put("directory", "resource");
        try {
            setProxy("10.0.0.1", "3128", "PROXY_USER", "PROXY_PASSWORD");
            StringBuffer resp = HttpUtil.postRequest("http://www.java.net/", null);
            Log.info(CLASS_NAME, "Response: " + resp);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }
}
