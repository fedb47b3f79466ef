/*
 * Tries to bring a device into its application by repeatedly sending an ECHO frame until the
 * device answers with a PID, then sending START_APP. resetMuseo drives a modal progress monitor
 * the user can stop, and returns the PID as hex or null. On RS232 it first rewrites the
 * connection's line to 115200, and the caller's Connection keeps that line afterwards. main runs
 * the same reset on a fixed line as a standalone check.
 */
package legacy.smart.swing.component;

import com.belnozo.utilities.Log;

import java.awt.Component;

import javax.swing.JFrame;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

public class JResetMuseo {
	private static final String CLASS_NAME = JResetMuseo.class.getSimpleName();

	/**
	 * Returns null on timeout, user stop or any exception; exceptions are also shown relative to
	 * parent.
	 */
	public static String resetMuseo(final Connection connection, Component parent) {
		JmProgressMonitor monitor = null;
		try {
			String pid = null;
			monitor = ProgressUtil.createModalProgressMonitor(parent, true,
					false);
			monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));

			String serviceConnectionLine = connection.getConnectionLine();
			// su RS232 provo la comunicazione a 115200
			if (connection.isRS232()) {
				// setSpeed yields a new line string, which must be stored back into the connection
				// for the frames below to use it.
				String newConLine = ConnectionLine.setSpeed(serviceConnectionLine, "115200");
				connection.setConnectionLine(newConLine);
			}

			// Both frame objects share the one connection: HostFrame sends, DeviceFrame receives.
			HostFrame hf = new HostFrame(connection);
			DeviceFrame df = new DeviceFrame(connection);

			long timeS = System.currentTimeMillis();
			byte[] b;
			// invio ECHO finche' il device risponde con il PID o scade il tempo
			while ((System.currentTimeMillis() - timeS < 50000) && pid == null && !monitor.isStopped()) {

				Log.info(CLASS_NAME, "send " + new String(HostFrame.ECHO_B));
				hf.send(HostFrame.ECHO_B);
				Thread.sleep(2);

				b = df.receive();
				// An empty read means no reply yet; getPID returning null means a reply that
				// carried no PID, and polling continues.
				if (b.length > 0) {
					byte[] pidB = DeviceFrame.getPID(b);
					if (pidB != null) {
						pid = SmartUtil.bytesToHex(pidB);
					}
				}
				Thread.sleep(50);
			}

			// START_APP is sent only after a PID was received, and the method returns only after a
			// 500 ms pause.
			if (pid != null) {
				b = HostFrame.START_APP_B;
				Log.info(CLASS_NAME, "send " + new String(HostFrame.START_APP_B));
				hf.send(HostFrame.START_APP_B);

				Thread.sleep(500);
			}

			ProgressUtil.stopMonitor(monitor);
			if (monitor.isStopped()) {
			}
			return pid;
		} catch (Exception x) {
			JException.showException(parent, x);
			ProgressUtil.stopMonitor(monitor);
			return null;
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	/**
	 * Standalone check on a fixed RS232 line; when a PID comes back it sends
	 * DeviceMuseo.serviceModeExtit, and the process exits with status 1 either way.
	 */
	public static void main(String[] args) throws Exception {
		String defConnectionLine = "RS232:COM1:9600:N:8:1";
		Connection connection = Connection.get(defConnectionLine); 
		
		String pid = resetMuseo(connection, new JFrame());
		if (pid != null) {
			// Entro in modalita normale
			connection.sendReceive(DeviceMuseo.serviceModeExtit);
		}
		Log.info(CLASS_NAME, "pid: " + pid);

		System.exit(1);
	}

}
