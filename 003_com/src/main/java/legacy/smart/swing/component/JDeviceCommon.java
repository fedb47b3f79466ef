/*
 * Static Swing helpers for device connections: two yes/no prompts, a background search that
 * rebinds the selected device manager to a device found on a connection line, and an abstract
 * action that saves text to a file. connectAction asks for a line, tries each candidate line,
 * skipping ports already owned by other managers, and falls back to querying sibling-less cradles.
 * On success it rebinds DeviceId objects and their siblings in DeviceManagerList, reads device
 * parameters, and drops siblings that no manager owns. All shared state lives in DeviceManagerList
 * and the DeviceId sibling lists.
 */
package legacy.smart.swing.component;

import com.belnozo.model.device.DeviceId;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.JSelectConnectionDialog;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

public class JDeviceCommon {
	/**
	 * Returns true only for Yes; No or closing the dialog gives false.
	 */
	public static boolean connectLostQuestion() {
		String title = LRes.getString("CONNCETION_CHANGED_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "",
				JOptionPane.YES_NO_OPTION);
		return (n == JOptionPane.YES_OPTION);
	}

	public static boolean reconnectQuestion() {
		String title = LRes.getString("RECONNECTION_LABEL");
		int n = JOptionPane.showConfirmDialog(JUtil.getParent(), title, "",
				JOptionPane.YES_NO_OPTION);
		return (n == JOptionPane.YES_OPTION);
	}

	/**
	 * The event source must be a Component, since it is cast to parent the progress monitors.
	 */
	public static void connectAction(final ActionEvent e) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JSelectConnectionDialog cd = JSelectConnectionDialog.get(true);
				JUtil.locateOnScreenCenter(cd);
				// "*" is preselected and is turned into null below when the user keeps it.
				cd.setConnectionLine("*");
				cd.setVisible(true);
				// Any return status other than 1 ends the worker without searching.
				if (cd.getReturnStatus() != 1)
					return null;

				String connectionLineSingolSelected = cd.getConnectionLine();
				if (connectionLineSingolSelected.equals("*"))
					connectionLineSingolSelected = null;

				JmProgressMonitor monitor = ProgressUtil
						.createModalProgressMonitor((Component) e.getSource(),
								true, false);

				try {
					DeviceManager deviceManagerSelected = DeviceManagerList
							.get().getDeviceManagerSelected();
					DeviceId deviceIdSelected = deviceManagerSelected
							.getDeviceId();

					// Se connectionLineSingolSelected == null allora e'stato
					// richiesto di fare una ricerca in automatico

					int i = 1;

					// Ports owned by other listed managers, plus ports found to answer during the
					// search, are skipped as candidates.
					List comUsed = new ArrayList();

					// Cradles with no siblings are kept as a fallback for when no line yields the
					// device.
					List<DeviceManager> craddleDeviceManager = new ArrayList<DeviceManager>();
					boolean siblingYetConnected = false;

					List lines = new ArrayList();
					List deviceFoundNotOk = new ArrayList();

					if (connectionLineSingolSelected != null) {
						lines.add(connectionLineSingolSelected);
					} else {
						// Candidate lines come from ConnectionLine.getConnectionLines, seeded with
						// the last saved connection line or null when none is stored.
						String oldConnectionLine = AppPreference.get()
								.getProperty(AppPreference.CONNECTION_LINE,
										null);
						lines
								.addAll(ConnectionLine
										.getConnectionLines(oldConnectionLine));
					}

					List deviceManagersList = DeviceManagerList.get()
							.getDeviceManagerList();
					for (Iterator it = deviceManagersList.iterator(); it
							.hasNext();) {
						DeviceManager _deviceManager = (DeviceManager) it.next();

						String port = _deviceManager.getDevice().getDeviceId()
								.getPortName();
						// OFFLINE managers have no real port to reserve.
						if (port.equalsIgnoreCase("OFFLINE"))
							continue;
						comUsed.add(port);
						if (_deviceManager.getDeviceId().isCradle()
								&& !_deviceManager.getDeviceId()
										.hasSiblings()) {
							craddleDeviceManager.add(_deviceManager);
						}
					}

					boolean deviceFound = false;
					// Stops at the first match, at the end of the candidates, or when the user
					// stops the monitor.
					for (Iterator it = lines.iterator(); it.hasNext()
							&& deviceFound == false && !monitor.isStopped();) {
						String connectionLine = (String) it.next();

						String com = ConnectionLine.getParameter(
								connectionLine, ConnectionLine.COM);
						// For example, if another manager already sits on COM3, every candidate
						// whose COM parameter is COM3 is skipped.
						if (comUsed.contains(com))
							continue;

						// i counts only lines actually tried, so the monitor shows "1: <line>",
						// "2: <line>" and so on.
						monitor.setCurrent((i++) + ": " + connectionLine);

						List listDeviceId = Connection
								.searchDevice(connectionLine);
						if (listDeviceId.size() > 0) {
							// A port that answered is reserved even if the device there is not the
							// selected one.
							comUsed.add(com);
							for (Iterator id = listDeviceId.iterator(); id
									.hasNext()
									&& deviceFound == false;) {
								DeviceId deviceId = (DeviceId) id.next();
								// On a match the existing Device object is kept and attached to
								// the newly found DeviceId, so the manager's device survives the
								// rebinding.
								if (deviceIdSelected.isSameDevice(deviceId)) {
									deviceId.setDevice(deviceManagerSelected
											.getDevice());
									deviceManagerSelected
											.setDeviceId(deviceId);
									deviceFound = true;

									// Iterates over a copy, so removing siblings inside the loop
									// does not touch the collection being walked.
									List ds = new ArrayList(deviceId
											.getDeviceIdSiblings());
									for (Iterator its = ds.iterator(); its
											.hasNext();) {
										DeviceId sibl = (DeviceId) its.next();
										DeviceManager dm = DeviceManagerList
												.get().getDeviceManager(sibl);
										// Siblings known to DeviceManagerList are rebound to their
										// manager's device; unknown ones are removed from the
										// selected device's sibling list.
										if (dm != null) {
											sibl
													.setDevice(dm.getDevice());
											dm.setDeviceId(sibl);
										} else {
											deviceManagerSelected
													.getDeviceId()
													.removeDeviceSibling(sibl);
										}
									}
								} else {
									// Non-matching devices are recorded once each, by equals, to
									// be named in the warning.
									if (!deviceFoundNotOk.contains(deviceId))
										deviceFoundNotOk.add(deviceId);
								}
							}
						}
					}

					// Fallback: each sibling-less cradle reads an identification through its own
					// connection; a match is linked as a sibling in both directions and replaces
					// the selected manager's DeviceId.
					if (!deviceFound) {
						for (DeviceManager dm : craddleDeviceManager) {
							Connection conn = dm
									.getConnection();
							String identifierOnCradle = Connection
									.readIdentificationOnCradle(conn);
							if (identifierOnCradle != null) {
								DeviceId deviceIdOnCradle = new DeviceId(identifierOnCradle,
										null);
								if (deviceIdSelected.isSameDevice(deviceIdOnCradle)) {
									deviceIdOnCradle.setConnectionLine(conn
											.getConnectionLine());
									deviceIdOnCradle.addDeviceIdSibling(dm
											.getDeviceId());
									dm.getDeviceId()
											.addDeviceIdSibling(deviceIdOnCradle);

									deviceManagerSelected
											.setDeviceId(deviceIdOnCradle);
									deviceFound = true;
									// Marks that the sibling is already a connected manager, which
									// skips the sibling parameter read below.
									siblingYetConnected = true;
								}
							}
						}
					}

					// The search monitor is stopped before any message dialog is shown.
					ProgressUtil.stopMonitor(monitor);

					if (!deviceFound) {
						// Built as HTML so <br> breaks render in the option pane: warning, blank
						// line, other-devices label with a colon, then one device name per line.
						String text = "<html>";
						text += LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL");
						if (deviceFoundNotOk.size() > 0) {
							text += "<br><br>";
							text += LRes
									.getString("OTHER_DEVICE_FOUND_WARNING_LABEL");
							text += ":";
							for (Iterator it = deviceFoundNotOk.iterator(); it
									.hasNext();) {
								DeviceId elem = (DeviceId) it.next();
								text += "<br>" + elem.getName();
							}
						}
						text += "</html>";
						JOptionPane.showMessageDialog(JUtil.getParent(), text,
								ARes.getApplicationNameAndVersion(),
								JOptionPane.WARNING_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(JUtil.getParent(), LRes
								.getString("DEVICE_FOUND_LABEL")
								+ ": "
								+ deviceManagerSelected.getDeviceId()
										.getName(), ARes
								.getApplicationNameAndVersion(),
								JOptionPane.INFORMATION_MESSAGE);

						// Provo a leggere tutti i parametri del device
						monitor = ProgressUtil.createModalProgressMonitor(
								(Component) e.getSource(), false, false);
						monitor.setCurrent(deviceManagerSelected.getDeviceId()
								.getName()
								+ ": "
								+ LRes.getString("READ_ALL_DEVICE_PARAMETER"));
						deviceManagerSelected.readAllParam(false);

						DeviceId di = deviceManagerSelected.getDeviceId();

						// Reads parameters of siblings that already have a manager in the list.
						if (!siblingYetConnected) {
							// Controllo se c'e' gia' un siblings in lista
							for (Iterator its = di.getDeviceIdSiblings()
									.iterator(); its.hasNext();) {
								DeviceId sibl = (DeviceId) its.next();
								DeviceManager dm = DeviceManagerList.get()
										.getDeviceManager(sibl);
								if (dm != null) {
									monitor.setCurrent(dm.getDeviceId()
											.getName()
											+ ": "
											+ LRes
													.getString("READ_ALL_DEVICE_PARAMETER"));
									dm.readAllParam(false);
								}
							}
						}

						// Final pass drops siblings with no manager; it walks a copy for the same
						// reason as above.
						List l = new ArrayList(di.getDeviceIdSiblings());
						for (Iterator its = l.iterator(); its.hasNext();) {
							DeviceId sibl = (DeviceId) its.next();
							DeviceManager dm = DeviceManagerList.get()
									.getDeviceManager(sibl);
							if (dm == null)
								di.removeDeviceSibling(sibl);
						}
					}
				} catch (Exception x) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(x);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}

				return null;
			}
		};
		worker.start();
	}

	/**
	 * Subclasses supply the text through getText; the action asks for a .txt target and writes
	 * that text to it in one call.
	 */
	public static abstract class ACT_TERMINAL_SAVE extends LResAction {
		public ACT_TERMINAL_SAVE() {
			super("ACT_TERMINAL_SAVE");
		}

		public void actionPerformed(ActionEvent e) {
			try {
				String[] exts = { "txt" };
				File f = JUtil.getFileSave(exts, LRes
						.getString("ACT_TERMINAL_SAVE.LABEL"), null);
				// A null file means the user cancelled, and nothing is written.
				if (f != null) {
					String text = getText();
					FileUtil.writeEntireFile(f, text);
				}
			} catch (Exception x) {
				JException.showException(x);
			}
		}

		public abstract String getText();
	}

}
