package com.ixvovex.pro.logback.appender.decorator;

import java.util.HashMap;
import java.util.Map;

/**
 * Application specific class for a map based thread local, to be used for logging.
 * This class makes it possible to set/get key/value pairs for logging.
 * This thread local can then subsequently be used by a log appender, to add those pairs to every log message.
 */
@SuppressWarnings("WeakerAccess")
public class LoggingThreadLocalHolder {

    private static final ThreadLocal<Map<String, String>> context = new ThreadLocal<Map<String, String>>();

    /**
     * Replaces the map with an empty one, dropping every pair set earlier on this thread.
     */
    public static void reset() {
        context.set(new HashMap<String, String>());
    }

    public static void put(String key, String value) {
        // Goes through get so the first put on a thread creates the map.
        Map<String, String> contextmap = get();
        contextmap.put(key, value);
    }

    public static Map<String, String> get() {
        final Map<String, String> contextMap;
        // The map is created lazily, so get never returns null and put works without a prior
        // reset.
        if (context.get() == null) {
            contextMap = new HashMap<String, String>();
            context.set(contextMap);
        }

        return context.get();
    }

}
