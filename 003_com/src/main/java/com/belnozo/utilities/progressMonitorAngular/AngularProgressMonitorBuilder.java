/*
 * Collects a frame, an auto-stop timeout and a hasStop flag, with defaults of 60000 ms and false,
 * and turns them into AngularProgressMonitor instances. Setters ignore unusable values instead of
 * failing, so the defaults survive bad input. Each build call returns a new monitor with its own
 * scheduler.
 */
package com.belnozo.utilities.progressMonitorAngular;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * This class allows to configure and create an instance of {@link AngularProgressMonitor}.
 */
public class AngularProgressMonitorBuilder implements AngularProgressMonitorBuilderInterface {

    private static final int DEFAULT_TIMEOUT = 60000;
    private static final Boolean DEFAULT_HAS_STOP = false;

    private final Frame frame;
    private int timeOut;
    private Boolean hasStop;

    public AngularProgressMonitorBuilder(Frame frame) {
        if (frame == null) {
            // A null frame is rejected here, before any monitor tries to run JavaScript on it.
            throw new IllegalArgumentException("Frame cannot be null");
        }

        this.frame = frame;
        this.timeOut = DEFAULT_TIMEOUT;
        this.hasStop = DEFAULT_HAS_STOP;
    }

    @Override
    public AngularProgressMonitorBuilderInterface progressTimeout(int timeout) {
        // Zero or negative values keep the previous timeout, so every monitor built here has
        // auto-stop enabled.
        if (timeout > 0) {
            this.timeOut = timeout;
        }
        return this;
    }

    @Override
    public AngularProgressMonitorBuilderInterface hasStop(Boolean hasStop) {
        // A null argument leaves the current flag unchanged.
        if (hasStop != null) {
            this.hasStop = hasStop;
        }
        return this;
    }

    @Override
    public AngularProgressMonitor build() {
        return new AngularProgressMonitor(frame, timeOut, hasStop);
    }

    
    /**
     * Targets another window property; build() keeps the monitor's "headerComponent" default.
     */
    public AngularProgressMonitor build(String component) {
        return new AngularProgressMonitor(frame, timeOut, hasStop,component);
    }
    
    protected Frame getFrame() {
        return frame;
    }

    protected int getTimeout() {
        return timeOut;
    }

    protected Boolean getHasStop() {
        return hasStop;
    }
}
