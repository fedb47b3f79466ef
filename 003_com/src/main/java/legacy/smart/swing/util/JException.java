/*
 * Reports exceptions to the user in two ways. The static showException calls show a simple message
 * box. Its text is the root cause's message, or the top message cut at its first semicolon, and
 * its icon type comes from a SmartException or is an error icon otherwise. An instance is a modal
 * dialog: showException() builds its panel, shows the class and message in an HTML pane, and
 * offers a More button that opens the full stack trace. Both paths call ProgressUtil.stop first.
 */
package legacy.smart.swing.util;

import com.belnozo.utilities.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

/**
 * Generic informative message(#messageText).
 * show it with showException() static method.
 * 
 */
public class JException extends JDialog {

	private static final String CLASS_NAME = JException.class.getSimpleName();

	/**
	 * Creates a exception dialog center on parent component. I.e. in event
	 * management methods do: JException.showException(this,ex).
	 */
	public static void showException(Component parent, Exception ex) {
		ProgressUtil.stop();
		// Without a parent, the dialog centers on whatever window ActiveWindowTracker reports as
		// active.
		if (parent == null)
			parent = ActiveWindowTracker.findActiveWindow();
		if (ex instanceof SmartException) {
			SmartException se = (SmartException) ex;
			Log.error(CLASS_NAME, ex.getMessage());
			String messageText = getMessageText(ex);
			String t = "<html>" + messageText + "</html>";
			// A SmartException supplies its own message type instead of the fixed ERROR_MESSAGE
			// used below.
			JOptionPane.showMessageDialog(parent, t, ARes.getApplicationName(), se.type);
		} else {
			Log.error(CLASS_NAME, ex.getMessage());
			String messageText = getMessageText(ex);
			String t = "<html>" + messageText + "</html>";
			JOptionPane.showMessageDialog(parent, t, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void showException(Exception ex) {
		showException(null, ex);
	}

	/**
	 * Creates new form JException
	 */
	public JException(Frame frame, Exception ex) {
		super(frame);
		setModal(true);
		this.ex = ex;
		ProgressUtil.stop();
	}

	/**
	 * Creates new form JException
	 */
	public JException(Exception ex) {
		setModal(true);
		this.ex = ex;
		ProgressUtil.stop();
	}

	/**
	 * Creates new form JException
	 */
	public JException(Dialog owner, Exception ex) {
		super(owner);
		setModal(true);
		this.ex = ex;
		ProgressUtil.stop();
	}

	private Exception ex;
	private JPanel jPanel2;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JEditorPane jtx;
	private JPanel showPanel;
	private JButton jButtonClose;
	private JButton jButton1;
	private JLabel jintro;

	/**
	 * Builds the panel shown by showException().
	 */
	protected void makeShowPanel() {
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		JPanel jPanelButton = new JPanel();
		jButton1 = new JButton();
		jButton1.setText("More...");
		jintro = new JLabel();
		jScrollPane1 = new JScrollPane();
		jtx = new JEditorPane();

		jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		jButtonClose = new JButton();
		jButtonClose.setText("Close");
		jPanelButton.add(jButton1);
		jPanelButton.add(jButtonClose);
		jPanel1.add(jPanelButton);

		jPanel2.setLayout(new BorderLayout());

		jintro.setText("jLabel1");
		jintro.setMaximumSize(new Dimension(34, 50));
		jPanel2.add(jintro, BorderLayout.NORTH);

		jtx.setBackground(UIManager.getDefaults().getColor("Button.background"));
		jtx.setEditable(false);
		jtx.setContentType("text/html");
		jScrollPane1.setViewportView(jtx);

		jPanel2.add(jScrollPane1, BorderLayout.CENTER);

		showPanel = new JPanel(new BorderLayout());
		showPanel.add(jPanel1, BorderLayout.SOUTH);
		showPanel.add(jPanel2, BorderLayout.CENTER);

	}

	/**
	 * A cause chain wins over the top message: the deepest cause's message is shown unchanged.
	 * Otherwise "Timeout; retry later" becomes "Timeout", while a message starting with a
	 * semicolon is kept whole because p is 0.
	 */
	private static String getMessageText(Exception ex) {
		String messageText = "";
		if (ex.getCause() != null) {
			messageText = getInitialCause(ex.getCause());
		} else {
			messageText = ex.getMessage();

			// strip
			if (messageText != null) {
				int p = messageText.indexOf(";");
				if (p > 0)
					messageText = messageText.substring(0, p);
			}
		}
		return messageText;
	}

	public void showException() {
		Log.error(CLASS_NAME, ex.getMessage());
		String messageText = getMessageText(ex);

		setTitle(" " + ARes.getApplicationName() + ": " + LRes.getString("ERROR_LABEL"));
		// Builds fresh components on each call, so the listeners below are attached to the new
		// buttons only.
		makeShowPanel();
		jintro.setText(ARes.getApplicationName() + ": Exception:");
		jintro.setFont(new Font("Helvetica", 2, 12));
		jtx.setFont(new Font("Helvetica", 0, 14));
		String t = "<html>" + ex.getClass().toString() + "<br>" + "<FONT COLOR='#CC0000'>" + messageText + "</FONT>"
				+ "</html>";
		jtx.setText(t);
		jButton1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				visualizzaDettagli();
			}
		});

		jButtonClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A JDialog hides on close unless told otherwise, so Close normally disposes the
				// dialog. Only a dialog set to EXIT_ON_CLOSE ends the process, with status 1.
				int exit = getDefaultCloseOperation();
				if (exit == JFrame.EXIT_ON_CLOSE)
					System.exit(1);
				else
					dispose();
			}
		});

		getContentPane().add(showPanel, BorderLayout.CENTER);
		pack();
		// The fixed 400 by 400 size overrides the packed size.
		setSize(400, 400);
		JUtil.locateOnScreenCenter(this);
		setVisible(true);

	}

	/**
	 * Follows getCause down to the last throwable in the chain and returns its message, which may
	 * be null.
	 */
	public static String getInitialCause(Throwable t) {
		if (t.getCause() == null) {
			return t.getMessage();
		}
		return getInitialCause(t.getCause());
	}

	/**
	 * Prints the full stack trace of the stored exception, including its causes, into a text area
	 * inside a 600 by 400 scroll pane shown in a separate message dialog.
	 */
	protected void visualizzaDettagli() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		ex.printStackTrace(pw);

		JTextArea ta = new JTextArea(sw.getBuffer().toString());
		ta.setText(sw.getBuffer().toString());
		ta.setEditable(false);
		JScrollPane jScrollPane1 = new JScrollPane();
		jScrollPane1.setViewportView(ta);
		jScrollPane1.setPreferredSize(new Dimension(600, 400));
		JOptionPane.showMessageDialog(this, jScrollPane1, "Excpetion", JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) throws Exception {
		// Test entry point that opens the full dialog for a sample SmartException.
		UIManager.setLookAndFeel("com.jgoodies.plaf.plastic.PlasticXPLookAndFeel");
		new JException(new SmartException("test!"
				+ "test!" + "test!" + "test!"))
				.showException();
	}

}
