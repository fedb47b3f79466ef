package legacy.smart.swing.updater;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The proxy that the user sets for the updater, whose server is reached over HTTPS. */
class HttpUtilTest {

    @Test
    void configuredProxyCarriesTheHttpsConnection() throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        try {
            HttpUtil.setProxy("proxy.example", "3128");
            assertTrue(HttpUtil.openURL("https://update-server.example/updates/fileList.xml", null).usingProxy());
        } finally {
            for (String k : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
                if (saved.getProperty(k) == null) {
                    System.clearProperty(k);
                } else {
                    System.setProperty(k, saved.getProperty(k));
                }
            }
        }
    }
}
