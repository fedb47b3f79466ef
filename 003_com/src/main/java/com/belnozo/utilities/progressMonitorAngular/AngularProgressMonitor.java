/*
 * Drives a progress monitor drawn by an Angular component inside a JxBrowser frame by running
 * JavaScript that calls show, hide and send-message functions on window.<component>, each inside
 * the component's zone. The Java side owns processState, and construction installs a
 * getProcessState function on window so the page can read it back. start shows the monitor, marks
 * it INPROGRESS and, when timeOut is positive, schedules a single-thread timer that calls stop
 * after timeOut milliseconds. stop cancels that timer and hides the monitor, and
 * sendMessageToAngular starts the monitor first when it is FINISHED. dispose stops the monitor and
 * shuts the scheduler down, and a later start recreates the scheduler.
 */
package com.belnozo.utilities.progressMonitorAngular;

import com.belnozo.utilities.Log;
import com.belnozo.utilities.notification.AngularNotification;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class allows to start, stop, set message and test the processState of an Angular progress monitor.
 * To be correctly operating it requires
 * to have in the angular environment the followings functions: showProgressMonitorByAngular,
 * hideProgressMonitorByAngular, sendMessageToProgressMonitorByAngular
 *
 */
public class AngularProgressMonitor implements AngularProgressMonitorInterface {

	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String CLASS_NAME = AngularProgressMonitor.class.getSimpleName();

	private Frame frame = null;
	/**
	 * Name of the window property that holds the Angular component; only the four-argument
	 * constructor replaces this default.
	 */
	private String component = "headerComponent";

	/**
	 * FINISHED after construction; read from the caller's thread, the scheduler thread and the
	 * page callback.
	 */
	private volatile STATE processState = null;
	/**
	 * Auto-stop delay in milliseconds; zero or less means start schedules no timer.
	 */
	private int timeOut = 0;
	private Boolean hasStop = null;
	/**
	 * Single-thread pool for the auto-stop task; it is null after dispose until
	 * ensureSchedulerRunning rebuilds it.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * The pending auto-stop task; at most one is kept live, because each new schedule cancels the
	 * previous one.
	 */
	private ScheduledFuture<?> timerHandle;
	/**
	 * Incremented on each schedule; a timer task acts only while it still holds the latest value.
	 */
	private long timerGeneration = 0;


	/**
	 * component is assigned before initializeFunction, so it overrides the field default.
	 */
	public AngularProgressMonitor(Frame frame, int timeOut, Boolean hasStop,String component) {
		this.component = component;
		initializeFunction(frame, timeOut, hasStop);
	} 

	public AngularProgressMonitor(Frame frame, int timeOut, Boolean hasStop) {
		initializeFunction(frame, timeOut, hasStop);
	}

	private void initializeFunction(Frame frame, int timeOut, Boolean hasStop) {
		
		this.frame = frame;
		this.timeOut = timeOut;
		this.hasStop = hasStop;

		scheduler = Executors.newScheduledThreadPool(1);
		
		processState = STATE.FINISHED;

		// When the frame returns no window object, no callback is installed, and the state can
		// then be read only from Java.
		JsObject window = (JsObject)frame.executeJavaScript("window");
		
		if (window != null) {
		
			// The callback reads processState when the page calls it, so it returns the current
			// name, for example "INPROGRESS" right after start.
			window.putProperty("getProcessState", new JsFunctionCallback() {
				@Override
				public Object invoke(Object... args) {
					String response; 
					
					response = processState.toString();
		
					return response;
				}
			});
		}

	}
	
	/** 
	 * ensure scheduler is instantiated 
	 */
	private synchronized void ensureSchedulerRunning() {
		
		// Covers both a scheduler nulled by dispose and one shut down elsewhere; the method is
		// synchronized so two callers cannot each build a pool.
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
	}

	
	@Override
	public synchronized void start() {
		
		ensureSchedulerRunning();
		
		String cmd = "";
		
		// hasStop true passes true to showProgressMonitorByAngular and false passes false.
		if (hasStop == false){
	
			cmd = "window." + component + ".zone.run(() => {window." +component+".showProgressMonitorByAngular(false)});";
			
		}else{
	
			cmd = "window." + component + ".zone.run(() => {window." +component+".showProgressMonitorByAngular(true)});";
			
		}
		frame.executeJavaScript(cmd);

		// set processing state
		processState = STATE.INPROGRESS;

		// schedule a delayed task to stop the monitor
		if(timeOut > 0) {
			// With the builder default of 60000, the monitor stops itself one minute after the
			// latest start unless stop runs earlier.
			startTimer();
		}

		try {
			// Blocks the calling thread for 500 ms; on interrupt it logs, restores the interrupt
			// flag and finishes normally.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Log.info(CLASS_NAME, ex.toString());
			Thread.currentThread().interrupt();
		}
		Log.info(CLASS_NAME, "Start progressing bar");
		
	}

	// Method to (re)start the timer
	private synchronized void startTimer() {
		try {
			// Cancelling first makes repeated starts restart the countdown: with a 60 s timeout,
			// starts at 0 s and 30 s give one stop at 90 s.
			if (timerHandle != null && !timerHandle.isDone()) {
				timerHandle.cancel(true);
			}

			// The task calls stop only while INPROGRESS and still the latest timer, so it does
			// nothing after a manual stop or a restart; when it does fire, stop's script and pause
			// run on the scheduler thread.
			final long generation = ++timerGeneration;
			timerHandle = scheduler.schedule(() -> {
				synchronized (this) {
					if(generation == timerGeneration && this.processState == STATE.INPROGRESS){
						this.stop();
					}
				}
			}, timeOut, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ex) {
			// Scheduling is rejected once the pool is shut down, so the pool is rebuilt and
			// scheduling is tried again.
			Log.info(CLASS_NAME, "Failed to schedule timer, reinitializing scheduler " + ex.getMessage());
			ensureSchedulerRunning();
			// Retry scheduling
			startTimer();
		}
	}
	
	@Override
	public void sendMessageToAngular(String message) {
		
		// start processing monitor if not yet
		if (processState == STATE.FINISHED) {
			// When the monitor is already INPROGRESS, the message goes straight to the visible
			// monitor without restarting the timer.
			start();
		}
	
		String cmd = "window." + component + ".zone.run(() => {window." +component+".sendMessageToProgressMonitorByAngular(";
	
		// The escaped message is wrapped in double quotes as a JavaScript string literal, so hello
		// becomes sendMessageToProgressMonitorByAngular("hello").
		cmd = cmd + "\"" + AngularNotification.escapeJavaScriptString(message) + "\"";
	
		cmd = cmd +")})";
		frame.executeJavaScript(cmd);
	
	}

	@Override
	public synchronized void stop() {
		
		// State changes before the timer is cancelled, so a timer task that runs at this moment
		// finds FINISHED and skips its own stop.
		processState = STATE.FINISHED;

		// cancel delayed timer task
		if (timerHandle != null && !timerHandle.isDone()) {
			timerHandle.cancel(true);
		}
		
		
		String cmd = "window." + component + ".zone.run(() => {window." +component+".hideProgressMonitorByAngular()});";
		frame.executeJavaScript(cmd);
	
		
		Log.info(CLASS_NAME, "Stop progressing bar");
		
		// Short delay after hiding the monitor
		try {
			// Blocks the caller for 200 ms after the hide script, with the same interrupt handling
			// as start.
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			Log.info(CLASS_NAME, ex.toString());
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * shutdownNow interrupts a running timer task; the wait is capped at one second, and scheduler
	 * is nulled in every case so a later start builds a fresh pool.
	 */
	public void dispose() {
		stop();
		if (scheduler != null) {
			try {
				scheduler.shutdownNow();

				// Wait a while for the scheduler to terminate
				if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
					Log.info(CLASS_NAME, "Scheduler did not terminate in time");
				}
			} catch (InterruptedException ex) {
				Log.info(CLASS_NAME, "Scheduler shutdown interrupted " + ex.getMessage());
				Thread.currentThread().interrupt();
			} finally {
				scheduler = null;
			}
		}
	}
	
	/**
	 * Takes effect at the next start; a timer that is already scheduled keeps its old delay.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setHasStop(Boolean hasStop) {
		this.hasStop = hasStop;
	}

	/**
	 * Returns the Java-side state and does not query the page.
	 */
	@Override
	public STATE getProcessState() {
		return this.processState;
	}

}
