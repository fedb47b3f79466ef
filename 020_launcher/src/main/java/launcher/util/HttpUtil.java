/*
 * Small HTTP helpers over URLConnection. One does a GET that returns the body as text. The other
 * does a POST whose fields are URL-encoded and joined as name=value pairs separated by '&'. Both
 * read the reply through Utilities.readToString.
 */
package launcher.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil
{
    static Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * An immutable name/value pair for one form field; p is a short factory suited to static
     * import.
     */
    public static class Pair {
        public final String name, value;
        public Pair(String name, String value) {
            this.name = name;
            this.value = value;
        }
        public static Pair p(String name, String value) {
            return new Pair(name,value);
        }
    }

    public static String doHttpGet(String getUrl) throws IOException
    {
        logger.info("Fetching URL: "+getUrl);

        URL url = new URL(getUrl);
        URLConnection conn = url.openConnection();

        // Get the response
        String response = Utilities.readToString(conn.getInputStream());
        logger.trace("Response: {}", response);
        return response;
    }

    public static String doHttpPost(String postUrl, Pair...params) throws Exception
    {
        String data = buildParamList(params);

        logger.info("POSTing data to "+postUrl+": "+data);

        // Send data
        URL url = new URL(postUrl);
        URLConnection conn = url.openConnection();
        // This must be set before getOutputStream is called, or opening a request body fails.
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        String response;
        // The response is read while the writer is still open, and finally closes the writer even
        // if writing or reading throws.
        try {
            wr.write(data);
            wr.flush();

            // Get the response
            response = Utilities.readToString(conn.getInputStream());
        } finally {
            wr.close();
        }
        logger.trace("Response: {}", response);
        return response;
    }

    /**
     * For example, p("a","x y") and p("b","1") give "a=x+y&b=1", and no pairs give an empty
     * string.
     */
    private static String buildParamList(Pair... params) throws UnsupportedEncodingException {
        // Construct data
        StringBuilder data = new StringBuilder();
        boolean isFirst = true;
        for(Pair p : params) {
            if(isFirst) {
                isFirst = false;
            } else {
                data.append("&");
            }
            data.append(urlencode(p.name))
                .append("=")
                .append(urlencode(p.value));
        }
            
        return data.toString();
    }

    /**
     * Naming UTF-8 explicitly keeps the encoding independent of the platform charset.
     */
    public static String urlencode(String string) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(string, "UTF-8");
    }

}
