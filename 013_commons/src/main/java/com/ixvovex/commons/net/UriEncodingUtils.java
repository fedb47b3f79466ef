package com.ixvovex.commons.net;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriEncodingUtils {

    private static Logger logger = LoggerFactory.getLogger(UriEncodingUtils.class);

    /**
     * @desc: similar to the javascript encodeURIComponent; spaces become %20
     */
    public static String encodeURIComponent(String s){
        try {
            // URLEncoder targets form encoding and writes spaces as '+'; any '+' left afterwards
            // is such a space, since a literal plus is already escaped as %2B.
            return URLEncoder.encode(s, "UTF-8").replaceAll("[+]", "%20");
        } catch (UnsupportedEncodingException ex){
            logger.error("", ex);
        }
        // Only reached if the UTF-8 charset is missing, which every JVM must supply, so callers
        // get an empty string rather than an exception.
        return "";
    }

    private static String decodeURIComponent(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.error("", ex);
            return "";
        }
    }

    private static String encodeListString(String listString, String separator) {
        return encodeListString(listString, separator, new Function<String, String>() {
            public String apply(String component) {
                return encodeURIComponent(component);
            }
        });
    }

    private static String encodeListString(String listString, String separator, Function<String, String> mapping) {
        // split takes a regex, so each separator here must be a literal-safe pattern; trailing
        // empty parts are kept, so "a&b&" joins back as "a&b&".
        List<String> unencoded = Arrays.asList(listString.split(separator, -1));
        List<String> encoded = Lists.transform(unencoded, mapping);
        return Joiner.on(separator).join(encoded);
    }

    public static String encodeURI(String s) throws URISyntaxException {
        // get the java URI object
        URI uri = new URI(s);

        String urlStr = "";

        // scheme and authority are taken over unchanged
        urlStr += uri.getScheme() != null ? uri.getScheme() + ":" : "";
        // getAuthority returns the decoded form, so escapes in user info or host come out decoded
        // here.
        urlStr += uri.getAuthority() != null ? "//" + uri.getAuthority() : "";

        // here's the important bit.  we're going to encode each of the path
        // parts separately and then join them.  some URI may have more than one
        // path part so i've allowed for that.
        String path = uri.getPath() != null ? encodeListString(uri.getPath(), "/") : uri.getRawSchemeSpecificPart();
        urlStr += path;

        // same with the query parameters except we need to split them into
        // key/value pairs and encode each part independently.
        if (uri.getQuery() != null) {
            // Each "key=value" pair is split again on '=' so only keys and values are escaped and
            // the separators survive.
            String query = encodeListString(uri.getRawQuery(), "&", new Function<String, String>() {
                public String apply(String str) {
                    return encodeListString(str, "=", new Function<String, String>() {
                        public String apply(String part) {
                            return encodeURIComponent(decodeURIComponent(part));
                        }
                    });
                }
            });
            urlStr += "?" + query;
        }

        // finally the hash component
        urlStr += uri.getFragment() != null ? "#" + encodeURIComponent(uri.getFragment()) : "";

        logger.debug("encodeURI({}) -> {}", s, urlStr);
        return urlStr;
    }

    public static void main(String [] args) throws URISyntaxException {
        String s = "/Meals%20'r%20Us/1.1/7505d64a54e061b7acd54ccd58b49dc43500b635?com.ixvovex.app.architecture=x86&__utma=56215355.1363192328.1405600930.1405600930.1405600930.1&__utmc=56215355&__utmz=56215355.1405600930.1.1.utmcsr=(direct)%7Cutmccn=(direct)%7Cutmcmd=(none)&JSESSIONID=SESSION_ID_PLACEHOLDER&com.ixvovex.pro.server.uri=tcp://server-1.example:19340&com.ixvovex.pro.ticket=TICKET_PLACEHOLDER&com.ixvovex.user.username=admin&com.ixvovex.user.fullname=admin&";
        System.out.println(s+"\n\n"+encodeURI(s));

    }

}
