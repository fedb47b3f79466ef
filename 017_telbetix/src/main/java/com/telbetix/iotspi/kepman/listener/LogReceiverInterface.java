/*
 * Callback contract for receiving forwarded log messages as plain strings.
 */
package com.telbetix.iotspi.kepman.listener;

public interface LogReceiverInterface {
	void logForward(String logMessage);
}
