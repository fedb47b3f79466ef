/*
 * A terminal panel: a send field and button at the top, a styled log pane in the center and an
 * options toolbar at the bottom. Traffic reaches the pane through logListener, which is attached
 * to the current Connection by setLog and detached by removeLog. Each entry is appended on the
 * Swing event thread in blue (TX) or black (RX). send exchanges the field text through
 * sendReceive. The log and printable flags, set from the toolbar, control which events appear and
 * how their text is converted. The Send button is enabled only while the field has text and a
 * connection exists.
 */
package legacy.smart.swing.component.terminal;

import com.belnozo.utilities.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.RxTxLogEventListenerInterface;
import legacy.smart.swing.component.JDeviceCommon;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class JPanelTerminalAbstract extends javax.swing.JPanel {

	private static final String CLASS_NAME = JPanelTerminalAbstract.class
			.getSimpleName();

	protected JTextField jTextFieldSend;
	protected JTextPane textPane;
	protected Style styleTx;
	protected Style styleRx;
	protected StyledDocument doc;
	/**
	 * When false, events of type 0 and 1 are dropped, and send appends the reply itself.
	 */
	protected boolean log = false;
	/**
	 * When true, each entry goes through CharsUtil.replaceHexTextString before it is appended.
	 */
	protected boolean printable = false;
	protected Connection connection;
	protected JButton jButtonSend = new JButton();
	/**
	 * Used only to choose the CharsUtil instance in addLogString.
	 */
	private boolean museo;

	public JPanelTerminalAbstract(boolean museo) {
		this.museo = museo;
		setLayout(new BorderLayout());
		setLayout(new BorderLayout());
		textPane = new JTextPane();
		// All appends go to this document; the TX and RX styles differ only in foreground color.
		doc = textPane.getStyledDocument();
		styleTx = textPane.addStyle("TX", null);
		StyleConstants.setForeground(styleTx, Color.blue);
		styleRx = textPane.addStyle("RX", null);
		StyleConstants.setForeground(styleRx, Color.black);
		// jTextFieldSend is created here, and setConnection and send depend on it.
		JPanel jpanel = getSendPanel();
		add(new JScrollPane(textPane), BorderLayout.CENTER);
		add(getOptionPanel(), BorderLayout.SOUTH);
		add(jpanel, BorderLayout.NORTH);
	}

	public void setConnection(Connection newConnection) {
		// A null argument keeps the current connection, but the Send button state below is still
		// updated.
		if (newConnection != null) {
			// The listener is removed from the old connection before the field changes, so it is
			// never attached to two connections.
			removeLog();
			connection = newConnection;
			setLog();
		}
		// Send is enabled only for non-empty text with a connection present; the field listeners
		// repeat the same rule.
		String text = jTextFieldSend.getText();
		if (text == null || text.length() == 0) {
			jButtonSend.setEnabled(false);
		} else {
			jButtonSend.setEnabled(connection != null);
		}
	}

	/**
	 * Entry point for subclasses to append received data in the RX style.
	 */
	protected void addCodeString(String text) {
		addLogString(text, styleRx);
	}

	protected void addLogString(String text, Style style) {
		String s = text;
		if (printable) {
			s = CharsUtil.get(museo).replaceHexTextString(text);
		}
		// check if the string ends with a line terminator
		String sChomp = StringUtils.chomp(s);
		if (s.equals(sChomp)) {
			// if not add \n
			s = s + "\n";
		} else {
			// if yes check whether the removed terminator contains a \n
			sChomp = s.substring(sChomp.length());
			if (sChomp.indexOf('\n') < 0) {
				// if no add \n at end of appended text
				s = s + "\n";
			}
		}
		try {
			// The text is inserted at the end and the caret moves past it, so the scroll pane
			// follows the newest entry.
			int l = doc.getLength();
			doc.insertString(l, s, style);
			textPane.setCaretPosition(l + s.length());
		} catch (BadLocationException ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}

	protected void removeLog() {
		if (connection != null) {
			connection.removeLogListener(logListener);
		}
	}

	protected void setLog() {
		if (connection != null) {
			connection.addLogListener(logListener);
			// After the listener is attached, logging on the connection is resumed with
			// suspendLog(false).
			connection.suspendLog(false);
		}
	}

	/**
	 * The same instance is added and removed, so removeLog can detach it. It maps type 0 to RX and
	 * type 1 to TX, both gated by log, and ignores any other type.
	 */
	protected RxTxLogEventListenerInterface logListener = new RxTxLogEventListenerInterface() {
		@Override
		public void log(final byte[] b, int eventType) {
			switch (eventType) {
			case 0: {
				if (log) {
					// The document is only changed on the Swing event thread, whichever thread
					// delivers the event; bytes are decoded with the platform default charset.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							addLogString(new String(b), styleRx);
						}
					});
				}
				break;
			}
			case 1: {
				if (log) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							addLogString(new String(b), styleTx);
						}
					});
				}
				break;
			}
			// Type 2 is appended in the RX style even when the log box is unchecked.
			case 2: {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addLogString(new String(b), styleRx);
					}
				});
				break;
			}
			}
		}
	};

	private JPanel getSendPanel() {
		JPanel jPanel1 = new javax.swing.JPanel();
		jTextFieldSend = new JTextField();
		jPanel1.setLayout(new java.awt.BorderLayout());
		jButtonSend.setText(LRes.getString("SEND_LABEL"));
		jButtonSend.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				send();
			}
		});
		// Pressing Enter in the field sends, just like the button.
		jTextFieldSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				send();
			}
		});
		jTextFieldSend.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				String text = jTextFieldSend.getText();
				if (text == null || text.length() == 0) {
					jButtonSend.setEnabled(false);
				} else {
					jButtonSend.setEnabled(connection != null);
				}
			}
		});
		// Typing, deleting and setText all fire this listener, which keeps the Send button state
		// current.
		jTextFieldSend.getDocument().addDocumentListener(
				new DocumentListener() {

					public void removeUpdate(
							DocumentEvent e) {
						String text = jTextFieldSend.getText();
						if (text == null || text.length() == 0) {
							jButtonSend.setEnabled(false);
						} else {
							jButtonSend.setEnabled(connection != null);
						}
					}

					public void insertUpdate(
							DocumentEvent e) {
						String text = jTextFieldSend.getText();
						if (text == null || text.length() == 0) {
							jButtonSend.setEnabled(false);
						} else {
							jButtonSend.setEnabled(connection != null);
						}
					}

					public void changedUpdate(
							DocumentEvent e) {
						String text = jTextFieldSend.getText();
						if (text == null || text.length() == 0) {
							jButtonSend.setEnabled(false);
						} else {
							jButtonSend.setEnabled(connection != null);
						}
					}

				});
		jPanel1.add(jButtonSend, BorderLayout.EAST);
		jPanel1.add(jTextFieldSend, BorderLayout.CENTER);
		return jPanel1;
	}

	/**
	 * Returns the reply, an empty string for empty input (nothing is sent), or null when there is
	 * no connection or the exchange failed.
	 */
	protected String send() {
		String rxText = null;
		String text = jTextFieldSend.getText();
		if (text == null || text.length() == 0) {
			text = "\r";
			rxText = "";
		} else {
			try {
				if (connection != null) {
					rxText = connection.sendReceive(text);
					// With log on, the reply is assumed to reach the pane through logListener, so
					// it is only appended here when log is off.
					if (!log) {
						addLogString(rxText, styleRx);
					}
					// The field is cleared only after a successful exchange, so a failed command
					// stays there to be retried.
					jTextFieldSend.setText("");
				}
			} catch (Exception e) {
				// Errors are shown to the user; rxText stays null.
				JException.showException(e);
			}
		}
		return rxText;
	}

	protected JPanel getOptionPanel() {
		JPanel jPanelToolBar = new JPanel();
		jPanelToolBar.setLayout(new FlowLayout(FlowLayout.LEFT));

		JButton clearTextButton = new JButton(
				LRes.getString("CLEAR_TEXT_LABEL"));
		clearTextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				textPane.setText("");
			}
		});
		clearTextButton.setIcon(JUtil.getIcon("clear_text.gif"));

		final JCheckBox jcbLog = new javax.swing.JCheckBox(LRes
				.getString("LOG_LABEL"));
		jcbLog.setSelected(log);
		jcbLog.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Changing the box affects only entries handled afterwards; earlier pane text is
				// left as it was.
				log = jcbLog.isSelected();
			}
		});

		final JCheckBox jcbPrint = new javax.swing.JCheckBox(LRes
				.getString("PRINT_LOG_LABEL"));
		jcbPrint.setSelected(printable);
		jcbPrint.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				printable = jcbPrint.isSelected();
			}
		});

		// The save action reads the whole pane text at the moment it runs.
		LResAction saveText = new JDeviceCommon.ACT_TERMINAL_SAVE() {
			public String getText() {
				return textPane.getText();
			}
		};

		jPanelToolBar.add(new JButton(saveText));
		jPanelToolBar.add(clearTextButton);
		jPanelToolBar.add(new JLabel("  "));
		jPanelToolBar.add(jcbLog);
		jPanelToolBar.add(jcbPrint);

		return jPanelToolBar;
	}
}
