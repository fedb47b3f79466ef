/*
 * Contract for showing, hiding and messaging a page-side progress monitor and for reading whether
 * it is running.
 */
package com.belnozo.utilities.progressMonitorAngular;

/**
 * This interface allows to start, stop, set message .
 * To be correctly operating it requires, in the angular environment, the following functions: showProgressMonitorByAngular(),
 * hideProgressMonitorByAngular, sendMessageToProgressMonitorByAngular().
 *
 */
public interface AngularProgressMonitorInterface {

	/**
	 * Display the progress monitor.
	 */
	void start();

	/**
	 * Hide the progress monitor.
	 */
	void stop();
	
	/**
	 * Send a message event to the progress bar.
	 * If it is not already visible, it also activate automatically the displaying of the progress bar.
	 */
	void sendMessageToAngular(String message);
	
	/**
	 * Retrieve the current processState of the progress bar 
	 */
	public STATE getProcessState();
	
	/**
	 * FINISHED means hidden or never started, and INPROGRESS means shown since the last start with
	 * no stop since.
	 */
	public enum STATE{
		FINISHED,
		INPROGRESS
	}

}
