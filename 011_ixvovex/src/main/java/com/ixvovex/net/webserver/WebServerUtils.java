package com.ixvovex.net.webserver;

import com.ixvovex.commons.option.OptionUtils;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers of the web server's servlets.
 */
public final class WebServerUtils {

    private WebServerUtils() {
    }

    /** lhs, or rhs when lhs is null. */
    public static <T> T orElse(T lhs, T rhs) {
        return OptionUtils.orElse(lhs, rhs);
    }

    /**
     * The request's path below the servlet: "/a/b.txt" for /storage/a/b.txt when the servlet is
     * mapped to /storage/*; "" when there is none.
     */
    public static String getPath(HttpServletRequest request) {
        return orElse(request.getPathInfo(), "");
    }

    /** The request headers by name, names matched without regard to case; repeated headers give the first value. */
    public static Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements(); ) {
            String name = names.nextElement();
            if (!headers.containsKey(name)) {
                headers.put(name, request.getHeader(name));
            }
        }
        return headers;
    }
}
