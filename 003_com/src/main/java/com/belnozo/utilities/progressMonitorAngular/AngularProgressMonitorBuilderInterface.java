/*
 * Fluent contract: each setter returns the builder so calls chain, and build yields the configured
 * monitor.
 */
package com.belnozo.utilities.progressMonitorAngular;

/**
 * This interface allows to configure and create an instance of {@link AngularProgressMonitor}.
 */
public interface AngularProgressMonitorBuilderInterface {
    AngularProgressMonitorBuilderInterface progressTimeout(int timeout);
    AngularProgressMonitorBuilderInterface hasStop(Boolean hasStop);
    AngularProgressMonitor build();
}
