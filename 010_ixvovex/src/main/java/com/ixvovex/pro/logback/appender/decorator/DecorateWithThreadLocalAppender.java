package com.ixvovex.pro.logback.appender.decorator;

import java.util.Map;

/**
 * Log appender that adds the variables from the logging thread local to
 * every log message.
 *
 */
public class DecorateWithThreadLocalAppender extends AbstractLoggingEventAppender {

    @Override
    protected void populateContextMap(Map<String, String> contextMap) {
        // Values from this thread's holder overwrite any entries already in the map under the same
        // keys.
        contextMap.putAll(LoggingThreadLocalHolder.get());
    }

}
