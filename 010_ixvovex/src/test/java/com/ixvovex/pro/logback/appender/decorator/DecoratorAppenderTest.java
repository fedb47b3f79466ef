package com.ixvovex.pro.logback.appender.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.Test;

/** Both decorators, configured from logback.xml text, chained in front of a list appender. */
class DecoratorAppenderTest {

    private static final String CONFIG = "<configuration>\n"
            + "  <appender name=\"LIST\" class=\"ch.qos.logback.core.read.ListAppender\"/>\n"
            + "  <appender name=\"THREAD\" class=\"com.ixvovex.pro.logback.appender.decorator.DecorateWithThreadLocalAppender\">\n"
            + "    <appender-ref ref=\"LIST\"/>\n"
            + "  </appender>\n"
            + "  <appender name=\"PROPS\" class=\"com.ixvovex.pro.logback.appender.decorator.DecorateWithPropertyAppender\">\n"
            + "    <properties>\n"
            + "      <mdcProperty><name>host</name><value>node-1</value></mdcProperty>\n"
            + "      <mdcProperty><name>user</name><value>first</value></mdcProperty>\n"
            + "      <mdcProperty><name>user</name><value>service</value></mdcProperty>\n"
            + "    </properties>\n"
            + "    <appender-ref ref=\"THREAD\"/>\n"
            + "  </appender>\n"
            + "  <root level=\"INFO\"><appender-ref ref=\"PROPS\"/></root>\n"
            + "</configuration>\n";

    @Test
    @SuppressWarnings("unchecked")
    void addsPropertiesAndThreadLocalValuesToTheLogLine() throws Exception {
        LoggerContext context = new LoggerContext();
        context.setMDCAdapter(new LogbackMDCAdapter());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        AbstractLoggingEventAppender props = (AbstractLoggingEventAppender) root.getAppender("PROPS");
        ListAppender<ILoggingEvent> list = (ListAppender<ILoggingEvent>)
                ((AbstractLoggingEventAppender) props.getAppender("THREAD")).getAppender("LIST");

        context.getMDCAdapter().put("request", "r-7");
        context.getMDCAdapter().put("user", "from-mdc");
        LoggingThreadLocalHolder.reset();
        LoggingThreadLocalHolder.put("job", "42");
        try {
            context.getLogger("test").info("job {} done", 42);
        } finally {
            LoggingThreadLocalHolder.reset();
            context.stop();
        }

        assertEquals(1, list.list.size());
        ILoggingEvent event = list.list.get(0);
        assertEquals("job 42 done", event.getFormattedMessage());
        assertEquals(Map.of("request", "r-7", "user", "service", "host", "node-1", "job", "42"),
                event.getMDCPropertyMap());
    }
}
