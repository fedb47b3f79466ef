/*
 * Used by JDialogTerminal: the terminal panel of the terminal dialog,
 * the common terminal (text to send, sent and received lines) on the connection the dialog gives
 * with setConnection (or the main window with the connection of the open device).
 */
package legacy.smart.swing.component.terminal;

public class JPanelTerminal extends JPanelTerminalAbstract {

	private static final long serialVersionUID = 1L;

	public JPanelTerminal() {
		super(false);
	}

	/** Stops showing the traffic of the connection (the panel is closed). */
	public void close() {
		removeLog();
	}
}
