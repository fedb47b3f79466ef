/*
 * Terminal panel bound to a DeviceManager: it always attaches the log listener to the manager's
 * current connection, reattaches it on status change and removes it on close. The constructor
 * starts WorkerReadScanCode, which sends setup commands and then polls every 250 ms. When the
 * status reply contains DATA_READY, it fetches the data and appends it with addCodeString. stop
 * clears workerReadScanCodeGo and waits until the worker sets workerReadScanCodeEnd after sending
 * its closing commands.
 */
package legacy.smart.swing.component.terminal;

import com.belnozo.utilities.Log;

import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;

public class JPanelTerminalDevice2DUSB extends JPanelTerminalAbstract {

	private static final String CLASS_NAME = JPanelTerminalDevice2DUSB.class
			.getSimpleName();

	private DeviceManager deviceManager;
	public JPanelTerminalDevice2DUSB(DeviceManager deviceManager) {
		super(deviceManager.isMuseo());
		this.deviceManager = deviceManager;
		// The inherited field is set so that send and the Send button rule see this connection.
		connection = deviceManager.getConnection();
		setLog();
		// On a status change the listener is moved to whatever connection the manager holds at
		// that point.
		deviceManager.addPropertyChangeListener(
				"PROPERTY_DEVICE_STATUS_CHANGE",
				new PropertyChangeListener() {
					public void propertyChange(
							java.beans.PropertyChangeEvent evt) {
						removeLog();
						setLog();
					}
				});
		deviceManager.addPropertyChangeListener(
				"PROPERTY_DEVICE_CLOSE",
				new PropertyChangeListener() {
					public void propertyChange(
							java.beans.PropertyChangeEvent evt) {
						removeLog();
					}
				});
		// The flag must be set before start, or the worker would skip its polling loop.
		workerReadScanCodeGo = true;
		new WorkerReadScanCode().start();
	}

	@Override
	public void removeLog() {
		// Uses the inherited field, the connection setLog attached the listener to, even when the
		// manager holds another one now.
		connection.removeLogListener(logListener);
	}

	@Override
	public void setLog() {
		// The inherited field follows the manager, so send uses the connection it holds now.
		connection = deviceManager.getConnection();
		// Unlike the base version, this does not call suspendLog.
		connection.addLogListener(logListener);
	}

	/**
	 * Shared with the worker: Go keeps the loop running, and End tells stop the teardown commands
	 * were sent.
	 */
	volatile boolean workerReadScanCodeEnd = true;
	volatile boolean workerReadScanCodeGo = false;

	public class WorkerReadScanCode extends Thread {

		public void run() {
			// The connection is captured once; the worker keeps using it even if the manager later
			// holds another.
			Connection connection = deviceManager.getConnection();
			try {
				connection.sendReceive("$?@CONN");
				connection.sendBytes("$?@ENDA".getBytes());
			} catch (Exception ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
			// poll the device for scanned data until stopped
			while (workerReadScanCodeGo) {
				try {
					workerReadScanCodeEnd = false;
					String rx;
					// The reader lock is held across the status query and the data fetch, so they
					// run as one unit against other code that locks the same object.
					synchronized (connection.getSynchronizedReader()) {
						rx = connection.sendReceive("$?@GETS");
						if (rx.indexOf("DATA_READY") >= 0) {
							final String data = connection.sendReceive("$?@GETDAT");
							// The pane is only changed on the Swing event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									addCodeString(data);
								}
							});
						} else if (rx.indexOf("DISCONNECT") >= 0) {
							connection.sendReceive("$?@CONN");
							connection.sendBytes("$?@ENDA".getBytes());
						}
					}
					// 250 ms between polls, about four status queries per second.
					sleep(250);
				} catch (Exception ex) {
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}
			// Teardown commands are sent once after the loop; End is set only after them.
			try {
				connection.sendBytes("$?@DISDA".getBytes());
				connection.sendBytes("$?@DISC".getBytes());
			} catch (Exception ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
			workerReadScanCodeEnd = true;
		}

	}

	/**
	 * Blocks the caller in 100 ms steps until the worker reports it has finished.
	 */
	public void stop() {
		workerReadScanCodeGo = false;
		while (!workerReadScanCodeEnd) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
		}
	}
}
