package com.belnozo.controller.terminal;

import com.belnozo.utilities.Log;

/**
 * Manages the lifecycle of terminal polling threads.
 */
public class TerminalThread {
  private static final String CLASS_NAME = TerminalThread.class.getSimpleName();

  private Thread thread = null;
  private Runnable runnable = null;
  private volatile boolean stopRequested = false;

  /**
   * Set the runnable for the terminal thread
   * 
   * @param runnable The runnable to execute in the thread
   */
  public void setRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  /**
   * Check if stop has been requested
   * 
   * @return true if stop requested, false otherwise
   */
  public boolean isStopRequested() {
    return stopRequested;
  }

  /**
   * Start the terminal thread
   */
  public void startTerminalThread() {
    stopRequested = false;
    if (thread == null || !thread.isAlive()) {
      if (runnable != null) {
        thread = new Thread(runnable);
        thread.start();
        Log.info(CLASS_NAME, ">>>>>> terminalThread START!!! ");
      } else {
        Log.info(CLASS_NAME, "No runnable to start terminal thread with.");
      }
    }
  }

  /**
   * Stop the terminal thread
   */
  public void stopTerminalThread() {
    if (thread != null) {
      Log.info(CLASS_NAME, "terminalThread != null, requesting stop...");
      stopRequested = true;
      thread.interrupt();
      try {
        thread.join(2000);
        if (thread.isAlive()) {
          Log.info(CLASS_NAME, "Terminal thread did not stop within timeout");
        }
      } catch (InterruptedException ex) {
        Log.info(CLASS_NAME, "Terminal thread interrupted during join.");
        Thread.currentThread().interrupt();
      }
      Log.info(CLASS_NAME, "terminalThread STOP! ");
    }
  }

  /**
   * Check if the thread has started and is running
   * 
   * @return true if thread is alive, false otherwise
   */
  public boolean hasStarted() {
    return thread != null && thread.isAlive();
  }
}
