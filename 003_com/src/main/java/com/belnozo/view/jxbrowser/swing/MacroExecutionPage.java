/*
 * Runs a modal or modeless Swing dialog that hosts an embedded Chromium page where the user picks
 * a macro XML file and a firmware file before running a macro. initializeComponents obtains the
 * shared secondary browser and registers load listeners. It then builds the dialog on the Swing
 * event thread and loads a local index.html. When the document finishes loading,
 * onDocumentLoadFinished localizes the page, caches its input elements and wires button clicks to
 * the callbacks. Both file loads feed checkAndEnableExecuteMacro, which enables Execute only when
 * the macro and firmware MD5 values held by MacroConfigManager match. Closing the page always
 * fires one of two property-change events so listeners learn whether the macro was executed or
 * aborted.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.macro.MacroController;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.firmware.FwuMonitor;
import com.belnozo.model.macro.MacroParameter;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.belnozo.utilities.notification.AngularNotification;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

/**
 * Description: Macro Execution wizard.
 * <p>
 * 'MacroExecutionPage.class'
 * </p>
 * <p>
 * <strong>Attributes:</strong>
 * <ul>
 * <li>'mJDialogMain': main dialog.</li>
 * <li>'mJFrameParent': parent frame.</li>
 * <li>'mJxBrowser': main browser.</li>
 * <li>'mJxDocElement': main document.</li>
 * <li>'msURL': active url.</li>
 * </ul>
 * </p>
 * <p>
 * <strong>Constructors:</strong>
 * <ul>
 * <li>'public MacroExecutionPage(Frame parent)': standard constructor.</li>
 * </ul>
 * </p>
 * <p>
 * <strong>Methods:</strong>
 * <ul>
 * <li>'private initializeComponents(Frame parent, boolean modal)': initialize
 * components for a specific frame.</li>
 * </ul>
 * </p>
 *
 */
public class MacroExecutionPage extends Model
{
	/**
	 * Used as the tag for every Log call in this class.
	 */
	private static final String CLASS_NAME = MacroExecutionPage.class.getSimpleName();

	/**
	 * Property names passed to firePropertyChange from closePage; listeners registered on this
	 * Model tell executed from aborted by the name alone.
	 */
	public static final String MACRO_PAGE_CLOSED_AND_EXECUTED = "MACRO_PAGE_CLOSED_AND_EXECUTED";
	public static final String MACRO_PAGE_CLOSED_AND_ABORTED = "MACRO_PAGE_CLOSED_AND_ABORTED";
	
	/** page attributes */
	private JDialog mJDialogMain = null;
	private Frame mJFrameParent = null;
	private JButton mJButtonClose = null;

	/** browser elements **/
	private Browser mJxBrowser = null;
	private Document mJxDocument = null;
	private Element mJxDocElement = null;
	/**
	 * DOM elements cached by onDocumentLoadFinished and localizeGUI; they stay null until the page
	 * document has loaded, which is why the element helpers below return early on null.
	 */
	private Element mJxElementInputMacroFile = null;
	private Element mJxElementInputFirmwareFile = null;
	private Element mJxElementExecuteMacro = null;
	private Element mJxElementWarningMacro = null;

	/** Logistic attributes **/
	private boolean isMacroFileLoaded = false;
	private boolean isFirmwareFileLoaded = false;
	/**
	 * URL of the last handled document; it keeps the element listeners from being bound twice for
	 * the same page.
	 */
	private String msURL = "";

	/** macro managing attributes **/
	private File mMacroFile = null;
	private File mFirmwareFile = null;
	private MacroParameter mMacroParameters = null;
	private boolean isMacro = false;
	private MacroController ctrl = null;
	
	/** monitor to determine the presence of the firmware tab */
	private FwuMonitor tabMonitor = null;
	
	/** monitor to determine device disconnection */
	private DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor = null;
	private AngularNotification headerNotification = null;

	/**
	 * Constructor.
	 * 
	 * @param parent: parent frame.
	 */
	public MacroExecutionPage(Frame parent) {
		// The parent and controller are set here; the browser and dialog are created lazily by openPage.
		mJFrameParent = parent;
		ctrl = new MacroController(parent);
	}

	/**
	 * Initializing components.
	 * 
	 * @param modal 
	 */
	public void openPage(boolean modal) {
		// A second call while the dialog field is still set does nothing, so the page is built at
		// most once until closePage clears it.
		if (mJDialogMain == null)
			initializeComponents(mJFrameParent, modal);
	}

	/**
	 * Tears down in order: close the browser, hide and dispose the dialog, then notify listeners.
	 * A nonzero errCode fires the aborted event with no value, and zero fires the executed event
	 * with mMacroParameters as the new value.
	 */
	public void closePage(int errCode) {
		mJxBrowser.close();
		mJxBrowser = null;
		msURL = "";

		// Disposing of frame
		if (mJDialogMain != null) {
			mJDialogMain.setVisible(false);
			mJDialogMain.dispose();
			mJDialogMain = null;
		}
		System.gc();
		
		// Cancel or the window close box pass 1 and Execute passes 0, so closing the window is
		// reported as aborted.
		if (errCode != 0)
			firePropertyChange(MACRO_PAGE_CLOSED_AND_ABORTED, null, null);
		else 
			firePropertyChange(MACRO_PAGE_CLOSED_AND_EXECUTED, null, mMacroParameters);
	}

	/**
	 * Localizes all string into the correct language.
	 * 
	 * @param docElement
	 */
	private void localizeGUI(Element docElement) {
		// Called before the document element is cached, so a page without a root element is
		// skipped without error.
		if (docElement == null) {
			return;
		}

		// MAIN
		docElement.findElementById("btnLoadMacroFile").ifPresent(btnElement -> btnElement.textContent(LRes.getString("LOAD_MACRO_LABEL")));
		docElement.findElementById("inputMacroFile").ifPresent(btnElement -> btnElement.attributes().put("placeholder", LRes.getString("LOAD_MACRO_CHOOSE_MACRO_FILE")));
		docElement.findElementById("btnLoadFirmwareFile").ifPresent(btnElement -> btnElement.textContent(LRes.getString("LOAD_FIRMWARE_LABEL")));
		docElement.findElementById("inputFirmwareFile").ifPresent(btnElement -> btnElement.attributes().put("placeholder", LRes.getString("LOAD_FIRMWARE_CHOOSE_MACRO_FILE")));
		// The MD5 warning label gets no text here; it is only cached so checkAndEnableExecuteMacro
		// can show or hide it.
		docElement.findElementById("md5Warning").ifPresent(lbElement -> mJxElementWarningMacro = lbElement);
		docElement.findElementById("btnExecute").ifPresent(btnElement -> btnElement.textContent(LRes.getString("EXECUTE_LABEL")));
		docElement.findElementById("btnCancel").ifPresent(btnElement -> btnElement.textContent(LRes.getString("CANCEL_LABEL")));
	}

	/**
	 * Initialize components into the container.
	 * 
	 * @param parent 
	 * @param modal 
	 */
	private void initializeComponents(Frame parent, boolean modal) {
		/** xBrowser **/
		// Create main component
		mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(MacroExecutionPage.class.getName());
		// Without a browser nothing can be shown, so the failure is raised at once instead of
		// surfacing later as a null dereference.
		if (mJxBrowser == null) {
			throw new NullPointerException("Secondary browser is null.");
		}
		// Listeners are registered before loadUrl below so the first document-load event for the
		// page is not missed.
		mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
		mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

		// Create BrowserView for main component
		SwingUtilities.invokeLater(() -> {
			BrowserView view = BrowserView.newInstance(mJxBrowser);
			view.dragAndDrop().disable();
			JPanel panelBody = new JPanel(new BorderLayout());
			panelBody.add(view, BorderLayout.CENTER);

			mJDialogMain = new JDialog(parent, modal);
			mJDialogMain.setTitle(parent.getTitle());
			mJDialogMain.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Uses the same teardown path as Cancel, so listeners receive
					// MACRO_PAGE_CLOSED_AND_ABORTED when the user closes the window.
					onCancelButtonClicked();
				}
			});
			mJDialogMain.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			mJDialogMain.setResizable(true);
			mJDialogMain.add(panelBody, BorderLayout.CENTER);
			mJDialogMain.setSize(500, 300);
			mJDialogMain.setLocationRelativeTo(parent);
			mJDialogMain.setVisible(true);
		});

		// we add the index.html path.
		String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/macroExecution/index.html");

		// load the URL
		mJxBrowser.navigation().loadUrl(htmlFilePath);
	}

	/**
	 * Load finished callback; nothing to do.
	 * 
	 * @param event
	 */
	private void onFrameLoadFinised(LoadFinished event) {
	}

	/**
	 * Document load callback.
	 * 
	 * @param event
	 */
	private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
		try {
			// we verify is a search or a reload.
			String sURL = event.navigation().browser().url();
			// Frame events can repeat for the same page, so binding runs only when the URL differs
			// from the last handled one, compared without regard to case. A reload of the same URL
			// therefore keeps the listeners added earlier and adds none.
			if (!msURL.equalsIgnoreCase(sURL)) {
				msURL = sURL;
				event.frame().document().ifPresent(document -> {
					mJxDocument = document;
					document.documentElement().ifPresent(documentElement -> {
						mJxDocElement = documentElement;

						// Every element with id devMode is hidden through an inline style unless
						// the engine reports developer mode.
						if (!ChromiumEngine.getInstance().IsDeveloperMode()) {
							mJxDocElement.findElementsById("devMode").forEach(devMode -> devMode.attributes().put("style", "display:none"));
						}

						localizeGUI(documentElement);

						// cancel button
						mJxDocElement.findElementById("btnCancel").ifPresent(btnElement -> {
							// Listeners are added with capture set to false, so they fire in the
							// bubbling phase.
							btnElement.addEventListener(EventType.CLICK, clickEvent -> onCancelButtonClicked(), false);
							enableElement(btnElement);
						});

						// execute button
						mJxDocElement.findElementById("btnExecute").ifPresent(btnElement -> {
							mJxElementExecuteMacro = btnElement;
							// Order matters: onExecuteButtonClicked closes the page and fires the
							// executed event first, and only then is the firmware file handed to
							// the firmware upgrade page.
							btnElement.addEventListener(EventType.CLICK, clickEvent -> {
								onExecuteButtonClicked();
								openfwPageMatchMacroFile();
							}, false);
							// Execute starts disabled and is enabled only by
							// checkAndEnableExecuteMacro after both files are loaded and their MD5
							// values match.
							disableElement(btnElement);
						});

						// load macro button
						mJxDocElement.findElementById("btnLoadMacroFile").ifPresent(btnElement -> {
							btnElement.addEventListener(EventType.CLICK, clickEvent -> onLoadMacroFileClicked(), false);
							enableElement(btnElement);
						});

						// load firmware button
						mJxDocElement.findElementById("btnLoadFirmwareFile").ifPresent(btnElement -> {
							btnElement.addEventListener(EventType.CLICK, clickEvent -> onLoadFirmwareFileClicked(), false);
							enableElement(btnElement);
						});

						// inputMacroFile
						mJxDocElement.findElementById("inputMacroFile").ifPresent(btnElement -> {
							mJxElementInputMacroFile = btnElement;
							enableElement(btnElement);
						});

						// inputFirmwareFile
						mJxDocElement.findElementById("inputFirmwareFile").ifPresent(btnElement -> {
							mJxElementInputFirmwareFile = btnElement;
							enableElement(btnElement);
						});
					});
				});
			}
		}
		catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}

	/** CALLBACKS SECTION */
	/**
	 * cancel button callback
	 */
	private void onCancelButtonClicked() {
		/** reset the config manager */
		MacroConfigManager.getInstance().resetAll();
		// Config state is reset before closing so an aborted run leaves no macro flag set.
		closePage(1);
	}

	/**
	 * execute button callback
	 */
	private void onExecuteButtonClicked() {
		/** sets the config manager to flag macro executing */
		MacroConfigManager.getInstance().setMacro(true);
		mMacroParameters = new MacroParameter(mMacroFile, mFirmwareFile);

		// The macro flag must be set before closePage so listeners of the executed event already
		// see it.
		closePage(0);
	}

	/**
	 * load macro button callback
	 */
	private void onLoadMacroFileClicked() {
		try {
			String[] ext = { "xml", "xml" };
			String lastFile = ConfigProps.get().getLastMacroFile();
			if (lastFile != null) {
				// The saved path ends in "/." (see below), so removing the trailing "/." restores
				// the directory; for example "/home/u/macros/." becomes "/home/u/macros".
				lastFile = lastFile.replaceAll("/\\.$", "");
			}
			try {
				mMacroFile = JUtil.getFileOpen(ext, "Macro File", lastFile);
			}
			catch (Exception exp) {
				exp.printStackTrace();
				// If opening the chooser at the remembered location throws, the chooser is retried
				// with no starting location.
				mMacroFile = JUtil.getFileOpen(ext, "Macro File", null);
			}
			if (mMacroFile != null) {
				// The parent directory is stored with "/." appended; the code above strips
				// it when the path is read back.
				ConfigProps.get().setLastMacroFile(mMacroFile.getParentFile().getAbsolutePath() + "/.");
				ConfigProps.get().Save();
				// first we display our macro file.
				setElementText(mJxElementInputMacroFile, mMacroFile.getName());
				/** we pass the parser to the library */
				ctrl.readXML(mMacroFile.getAbsolutePath());
				// The flag is set only after readXML returns; if readXML throws, the catch below
				// shows the error, and the flag keeps its previous value.
				isMacroFileLoaded = true;
				checkAndEnableExecuteMacro();
			}
		}
		catch (Exception x) {
			// On any failure the shown filename is cleared and an HTML-wrapped localized error is
			// shown over the dialog.
			mMacroParameters = null;
			String t = "<html>" + LRes.getString("MACRO_ERROR") + "</html>";
			JOptionPane.showMessageDialog(this.mJDialogMain, t, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
			setElementText(mJxElementInputMacroFile, "");
		}
	}

	/**
	 * load firmware button callback
	 */
	private void onLoadFirmwareFileClicked() {
		try {
			String[] ext = { "dfw" };
			String lastFile = ConfigProps.get().getLastFirmwareFile();
			if (lastFile != null) {
				lastFile = lastFile.replaceAll("/\\.$", "");
			}
			try {
				mFirmwareFile = JUtil.getFileOpen(ext, "Firmware File", lastFile);
			}
			catch (Exception exp) {
				exp.printStackTrace();
				mFirmwareFile = JUtil.getFileOpen(ext, "Firmware File", null);
			}
			if (mFirmwareFile != null) {
				ConfigProps.get().setLastFirmwareFile(mFirmwareFile.getParentFile().getAbsolutePath() + "/.");
				ConfigProps.get().Save();
				// first we display our firmware file.
				setElementText(mJxElementInputFirmwareFile, mFirmwareFile.getName());
				// The flag is set before the MD5 is computed; the catch below clears it if
				// getMd5FromFirmwareFile throws and the error dialog is shown.
				isFirmwareFileLoaded = true;
				// calculate md5
				ctrl.getMd5FromFirmwareFile(mFirmwareFile);
				// Re-run after each successful load, so a later choice of either file can hide or
				// show the warning again.
				checkAndEnableExecuteMacro();
			}
		}
		catch (Exception x) {
			mMacroParameters = null;
			isFirmwareFileLoaded = false;
			String t = "<html>" + LRes.getString("MACRO_FW_ERROR") + "</html>";
			JOptionPane.showMessageDialog(this.mJDialogMain, t, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);
			setElementText(mJxElementInputFirmwareFile, "");
		}
	}

	/** HANDLER SECTION */
	private void checkAndEnableExecuteMacro() {
		// Nothing happens until both files are loaded, so Execute stays in whatever state it
		// already has. With both loaded, the md5 value for the macro and the md5_FW value for the
		// firmware from MacroConfigManager decide the result.
		if (isMacroFileLoaded && isFirmwareFileLoaded) {
			// compare md5 of macro and firmware
			String md5Macro = MacroConfigManager.getInstance().getValue("md5");
			String md5Firmware = MacroConfigManager.getInstance().getValue("md5_FW");
			// Equal strings hide the warning and enable Execute; any difference, for example "a1"
			// against "b2", shows the warning and disables Execute.
			if (!md5Firmware.equals(md5Macro)) {
				// display label
				mJxElementWarningMacro.attributes().put("style", "display: block");
				disableElement(mJxElementExecuteMacro);
			}
			else {
				// hide label
				mJxElementWarningMacro.attributes().put("style", "display: none");
				enableElement(mJxElementExecuteMacro);
			}
		}
	}

	/** TOOLS SECTION */

	private void enableElement(Element element) {
		if (element == null) {
			return;
		}
		// In HTML the presence of the disabled attribute alone disables an element, so enabling
		// removes it and disabling adds it with an empty value.
		element.attributes().remove("disabled");
	}

	private void disableElement(Element element) {
		if (element == null) {
			return;
		}
		element.attributes().put("disabled", "");
	}

	private boolean isElementEnable(Element element) {
		if (element == null) {
			return false;
		}
		// Reports enabled for any element that lacks the attribute, whatever value disabled would
		// carry.
		boolean isDisabled = element.attributes().contains("disabled");
		return !isDisabled;
	}

	private void setElementText(Element element, String text) {
		if (element == null) {
			return;
		}
		String xPath = element.xPath();
		// The element kind is inferred from its XPath: a text input gets its value set, and a path
		// containing "label" gets its text content. Any other element is left unchanged.
		if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text")) {
			((InputElement) element).value(text);
		}
		else if (xPath.contains("label")) {
			element.textContent(text);
		}
	}

	private String getElementText(Element element) {
		if (element == null) {
			return "";
		}

		String text = "";

		String xPath = element.xPath();
		// Mirrors setElementText, and returns an empty string for null elements or for elements of
		// any other kind.
		if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text")) {
			text = ((InputElement) element).value();
		}
		else if (xPath.contains("label")) {
			text = element.textContent();
		}

		return text;
	}
	
	
	private void openfwPageMatchMacroFile() {
		// The path of the firmware file chosen earlier is passed to the firmware upgrade page,
		// which opens a tab with that file already loaded.
		String firmwareFilePath = mFirmwareFile.getAbsolutePath();
		
		if(firmwareFilePath != null) {
			FirmwareUpgradePage page = com.belnozo.model.Model.getInstance().getFirmwareUpgradePage();
			// The tab is opened only when the firmware page and its controller exist; otherwise
			// the call does nothing.
			if(page != null && page.fwuController != null) {
				page.fwuController.createTabWithFileLoaded(firmwareFilePath, false);
			}
		}
		else {
			Log.info(CLASS_NAME, "No file selected.");
			MacroConfigManager.getInstance().resetAll();
		}
	}

	/** TEST SECTION */
	/**
	 * Main method for local testing.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// A local test entry: it switches to the Nimbus look and feel if it is installed and logs
		// a failure to set it.
		try
		{
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex)
		{
			Log.error(CLASS_NAME, ex.getMessage());
		}

		// Only prints a marker on the event thread; no page is opened.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				System.out.print("END TEST");
			}
		});
	}
}
