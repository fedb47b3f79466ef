/*
 * Shows a terminal panel in a dialog, with a button to pick the connection and a button to close.
 * The connection button opens the selection dialog through selectConnection. setConnection then
 * filters the chosen line, closes the previous Connection through DeviceManagerList, opens the new
 * one with Connection.get and hands it to the panel. Every close path goes through doClose, which
 * closes the current connection before disposing. main starts the dialog on its own over a hidden
 * frame and exits when it closes.
 */
package legacy.smart.swing.component.terminal;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.Log;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.welcome.JSelectConnectionTerminalDialog;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class JDialogTerminal extends javax.swing.JDialog {

	private static final String CLASS_NAME = JDialogTerminal.class
			.getSimpleName();

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Line last accepted by setConnection; null until the first accepted choice, and passed back
	 * to the selection dialog as its preset.
	 */
	String connectionLine = null;
	JPanelTerminal jTerminal;
	/**
	 * Connection currently held by the terminal panel; it is closed through DeviceManagerList both
	 * before a replacement is opened and when the dialog closes.
	 */
	Connection connection;

	/** Creates new form JDialogTerminal */
	public JDialogTerminal(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// initComponents sets placeholder texts, so it must run first; these localized texts
		// overwrite them.
		cancelButton.setText(LRes.getString("CLOSE_LABEL"));
		setTitle(" " + LRes.getString("ACT_TERMINAL.LABEL"));
		jbConnection.setText(LRes.getString("ACT_SELECT_CONNECTION.LABEL"));
		jTerminal = new JPanelTerminal();
		// jPanelTerminal was created by initComponents with a BorderLayout, so the terminal fills
		// its center.
		jPanelTerminal.add(jTerminal, java.awt.BorderLayout.CENTER);
	}

	private void selectConnection() {
		JSelectConnectionTerminalDialog cd = JSelectConnectionTerminalDialog
				.get(true);
		JUtil.locateOnScreenCenter(cd);
		cd.setConnectionLine(connectionLine);
		// Outside developer mode the selection dialog is limited by onlyRS232 before it is shown.
		if (!ChromiumEngine.getInstance().IsDeveloperMode()) {
			cd.onlyRS232();
		}
		cd.setVisible(true);

		// The status is read as soon as setVisible returns; anything but RET_OK leaves the current
		// connection and label as they were.
		if (cd.getReturnStatus() != RET_OK)
			return;
		String connectionLineSingolSelected = cd.getConnectionLine();
		setConnection(connectionLineSingolSelected);
	}

	private void setConnection(String newConnectionLine) {
		// Blank lines, "*", "USB BULK" and any line containing "OFFLINE" are ignored, so the
		// current connection stays open.
		if (StringUtils.isNotBlank(newConnectionLine)
				&& !newConnectionLine.equals("*")
				&& !newConnectionLine.equals("USB BULK")
				&& newConnectionLine.indexOf("OFFLINE") == -1) {
			try {
				// The old connection is closed before the new one is opened; on the first choice
				// the field is still null and is passed as is.
				DeviceManagerList.get().closeConnection(connection);
				connection = null;
				connection = Connection.get(newConnectionLine);
				if (connection == null)
					throw new Exception(LRes.getString("FWU_CONN_ERR") + ": " + newConnectionLine);
				jTerminal.setConnection(connection);
				connectionLine = newConnectionLine;
				// The label changes last, so it names the new line only after the connection was
				// opened and given to the panel.
				jbConnection.setText(LRes
						.getString("ACT_SELECT_CONNECTION.LABEL")
						+ ": "
						+ connectionLine);
			} catch (Exception ex) {
				// Failures are logged and shown; connectionLine is only set once the line opened.
				Log.error(CLASS_NAME, ex.getMessage());
				jTerminal.close();
				jTerminal.connection = null;
				jbConnection.setText(LRes
						.getString("ACT_SELECT_CONNECTION.LABEL"));
				JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	private void initComponents() {
		jPanelTerminal = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jbConnection = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// Closing the window goes through doClose as well, so the connection is closed on every
		// exit path.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jPanelTerminal.setLayout(new java.awt.BorderLayout());

		getContentPane().add(jPanelTerminal, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		jbConnection.setText("connection");
		jbConnection.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jbConnectionActionPerformed(evt);
			}
		});

		jPanel2.add(jbConnection);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel2.add(cancelButton);

		getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

		pack();
	}

	private void jbConnectionActionPerformed(java.awt.event.ActionEvent evt) {
		selectConnection();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * Common close path: it closes the connection first, then records the status and disposes the
	 * dialog.
	 */
	private void doClose(int retStatus) {
		DeviceManagerList.get().closeConnection(connection);
		// Only RET_CANCEL is passed in here, so getReturnStatus returns RET_CANCEL after every
		// close.
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager
							.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
				} catch (javax.swing.UnsupportedLookAndFeelException ex) {
					Log.error(CLASS_NAME, ex.getMessage());
				}
				ActiveWindowTracker.class.getClass();
				JFrame jf = new JFrame();
				jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				jf.setIconImage(JUtil.getLogo16());

				// The dialog is modal, so setVisible blocks until it closes; after that the END
				// line is logged and the JVM exits.
				JDialogTerminal jd = new JDialogTerminal(jf, true);
				jd.pack();
				JUtil.locateOnScreenCenter(jd);
				jd.setVisible(true);
				Log.info(CLASS_NAME, "END");
				System.exit(0);
			}
		});
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanelTerminal;
	private javax.swing.JButton jbConnection;

	private int returnStatus = RET_CANCEL;
}
