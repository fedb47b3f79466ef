package com.ixvovex.pro.logback.appender.decorator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

/**
 * Decorating appender: hands every logging event on to the appenders referenced inside it
 * (appender-ref in logback.xml), with a context (MDC) map that the subclass fills in.
 */
public abstract class AbstractLoggingEventAppender extends UnsynchronizedAppenderBase<ILoggingEvent>
        implements AppenderAttachable<ILoggingEvent> {

    private final AppenderAttachableImpl<ILoggingEvent> appenders = new AppenderAttachableImpl<ILoggingEvent>();

    /**
     * Adds entries to the context map of one event; the map starts as a copy of the event's own MDC.
     */
    protected abstract void populateContextMap(Map<String, String> contextMap);

    @Override
    protected void append(ILoggingEvent event) {
        Map<String, String> contextMap = new HashMap<String, String>(event.getMDCPropertyMap());
        populateContextMap(contextMap);
        appenders.appendLoopOnAppenders(decorate(event, contextMap));
    }

    private static ILoggingEvent decorate(final ILoggingEvent event, final Map<String, String> contextMap) {
        // Every call but the two MDC getters goes to the original event.
        return (ILoggingEvent) Proxy.newProxyInstance(ILoggingEvent.class.getClassLoader(),
                new Class<?>[]{ILoggingEvent.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getMDCPropertyMap") || name.equals("getMdc")) {
                        return contextMap;
                    }
                    try {
                        return method.invoke(event, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public void stop() {
        super.stop();
        appenders.detachAndStopAllAppenders();
    }

    @Override
    public void addAppender(Appender<ILoggingEvent> newAppender) {
        appenders.addAppender(newAppender);
    }

    @Override
    public Iterator<Appender<ILoggingEvent>> iteratorForAppenders() {
        return appenders.iteratorForAppenders();
    }

    @Override
    public Appender<ILoggingEvent> getAppender(String name) {
        return appenders.getAppender(name);
    }

    @Override
    public boolean isAttached(Appender<ILoggingEvent> appender) {
        return appenders.isAttached(appender);
    }

    @Override
    public void detachAndStopAllAppenders() {
        appenders.detachAndStopAllAppenders();
    }

    @Override
    public boolean detachAppender(Appender<ILoggingEvent> appender) {
        return appenders.detachAppender(appender);
    }

    @Override
    public boolean detachAppender(String name) {
        return appenders.detachAppender(name);
    }
}
