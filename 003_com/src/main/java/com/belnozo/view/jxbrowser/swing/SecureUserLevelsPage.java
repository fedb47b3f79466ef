/*
 * Shows a Swing dialog that embeds a secondary Chromium browser. The browser loads a local HTML
 * page for turning secure-user mode on or off. When the document finishes loading, the page's
 * labels are localized, developer-only items are hidden and the admin role is shown. The input
 * elements are cached, the computer token and stored security key are filled in, and a change
 * listener is attached to the secure-user checkbox. That listener checks the key against the token
 * and saves the secure-user flag through ConfigProps. Callers construct the page with a parent
 * frame, call openPage, and the dialog is torn down by closePage from the OK button or the
 * window's close box.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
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
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;

/** This class implements Secure User page */
public class SecureUserLevelsPage extends Model {

	/**
	 * Tag passed to every Log call.
	 */
	private static final String CLASS_NAME = SecureUserLevelsPage.class.getSimpleName();
	@SuppressWarnings("unused")
	private JmProgressMonitor mProgressMonitor = null;
	/**
	 * Non-null only between initializeComponents and closePage; closePage resets it to null so a
	 * later openPage builds a new dialog.
	 */
	private JDialog mJDialogMain = null;
	private Frame mJFrameParent = null;
	private JButton mJButtonOk = null;
	/**
	 * Obtained from ChromiumEngine under this class's name, and closed and set to null again by
	 * closePage.
	 */
	private Browser mJxBrowser = null;
	/**
	 * Its main frame is what onDocumentLoadFinished checks for super-user mode when the page has a
	 * userAdmin element.
	 */
	private Browser mJxParentBrowser = null;
	private Document mJxDocument = null;
	private Element mJxDocElement = null;
	/**
	 * Set only when the loaded page contains the matching ids; while null, the element helpers
	 * below return early.
	 */
	private Element mJxComputerTokenInputElem = null;
	private Element mJxSecurityKeyInputElem = null;
	private Element mJxSecureUserInputElem = null;
	/**
	 * Last URL whose document was processed; starting empty means the first load is always
	 * processed.
	 */
	private String msURL = "";
	/**
	 * Left empty unless set elsewhere, in which case the parent frame's title is used.
	 */
	private String msPageTitle = "";

	public SecureUserLevelsPage() {
	}


	public SecureUserLevelsPage(Frame parent) {
		mJFrameParent = parent;
	}


	public SecureUserLevelsPage(Frame parent, Browser jxParentBrowser) {
		mJFrameParent = parent;
		mJxParentBrowser = jxParentBrowser;
	}


	/**
	 * Does nothing while a dialog exists, so repeated calls do not open a second window.
	 */
	public void openPage(boolean modal) {
		if (null == mJDialogMain) {
			initializeComponents(mJFrameParent, modal);
		}
	}


	/**
	 * Closes the browser before disposing the dialog, then clears both fields so a later openPage
	 * starts from scratch.
	 */
	public void closePage(int errCode) {
		mJxBrowser.close();
		mJxBrowser = null;
		msURL = "";
		if (null != mJDialogMain) {
			mJDialogMain.setVisible(false);
			mJDialogMain.dispose();
			mJDialogMain = null;
		}
		System.gc();
	}


	/**
	 * This method is used to initialize GUI components.
	 */
	private void initializeComponents(Frame frame, boolean bModal) {
		final Frame parent = frame;
		final boolean modal = bModal;

		// Fails at once when the engine has no browser, before any navigation call would use it.
		mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
		if (null == mJxBrowser) {
			throw new NullPointerException("Secondary browser is null.");
		}

		// Both listeners are registered before loadUrl below, so the events for that first
		// navigation are not missed.
		mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
		mJxBrowser.navigation().on(FrameDocumentLoadFinished.class,  event -> onDocumentLoadFinished(event));

		// The view and dialog are built later on the Swing event thread, while loadUrl runs on the
		// calling thread, so the page may begin loading before the dialog is visible.
		SwingUtilities.invokeLater(() -> {
			BrowserView view = BrowserView.newInstance(mJxBrowser);
			view.dragAndDrop().disable();  // disable drag and drop

			// Footer with buttons
			final JPanel jPanelFooter = new JPanel();

			mJButtonOk = new JButton();
			mJButtonOk.setText(LRes.getString("OK_LABEL"));
			mJButtonOk.addActionListener(evt -> jButtonCloseActionPerformed(evt));

			GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
			jPanelFooter.setLayout(jPanel1Layout);
			// The leading gap of at least 697 that can grow without limit pushes the OK button
			// against the trailing edge.
			jPanel1Layout.setHorizontalGroup(
					jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
							jPanel1Layout.createSequentialGroup().addContainerGap(697, Short.MAX_VALUE).addComponent(mJButtonOk).addContainerGap()));
			jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE)
					.addGroup(jPanel1Layout.createParallelGroup().addComponent(mJButtonOk)).addContainerGap());

			final JPanel panelBody = new JPanel(new BorderLayout());
			panelBody.add(view, BorderLayout.CENTER);
			panelBody.add(jPanelFooter, BorderLayout.SOUTH);

			// body
			mJDialogMain = new JDialog(parent, modal);

			// Falls back to the parent frame's title, so a null parent is not allowed here.
			if (msPageTitle.isEmpty()) {
				msPageTitle = parent.getTitle();
			}
			mJDialogMain.setTitle(msPageTitle);

			// When the OK button is enabled, closing the window goes through closePage so the
			// browser is closed too, not only the dialog.
			mJDialogMain.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					try {
						// wait while the OK button is disabled, otherwise close the page
						if (mJButtonOk.isEnabled() == false) {
							e.wait();
						} else {
							closePage(1);
						}
					} catch (InterruptedException ex) {
						Log.error(CLASS_NAME, ex.getMessage());
					}
				}
			});

			mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			mJDialogMain.add(panelBody, BorderLayout.CENTER);
			mJDialogMain.setSize(630, 450);
			mJDialogMain.setLocationRelativeTo(parent);
			mJDialogMain.setVisible(true);
		});

		// The page is always loaded from the application data folder, with the relative path
		// passed through TextUtils.addSeparator first.
		String htmlFilePath = AppDataProps.get().getAppDataPath()+
				TextUtils.addSeparator("/datalogic-aladdin/secureUserLevels/index.html");
		mJxBrowser.navigation().loadUrl(htmlFilePath);
	}


	/**
	 * Reads the key typed into the page and checks it against the unprocessed computer token. The
	 * key is put into ConfigProps before the check, so an invalid key is also held there. It is
	 * written out only by a later Save, which this method calls only on success. Returns true only
	 * for a valid key, and shows the restart notice only when the engine is not already in secure
	 * mode. Any exception is logged and gives false.
	 */
	private boolean checkSucurityKey() {

		try {
			String computerToken = SecurityHandler.getUnprocessedComputerToken();
			String securityKey = getElementText(mJxSecurityKeyInputElem);
			boolean currentSecureUserMode = ChromiumEngine.getInstance().IsSecureMode();
			ConfigProps.get().setSecurityKey(securityKey);

			// verify if security key matches computer token
			if (SecurityHandler.isValidKey(securityKey, computerToken) == true) {
				ConfigProps.get().setSecureUser(true);
				ConfigProps.get().Save();

				if (currentSecureUserMode == false) {
					JOptionPane.showMessageDialog(mJFrameParent,
							LRes.getString("HOME_PAGE_RESTART_SW_TO_APPLY_SECURE_USER_CHANGED"),
							LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
							JOptionPane.INFORMATION_MESSAGE);
				}
				return true;

			} else {
				JOptionPane.showMessageDialog(mJFrameParent,
						LRes.getString("HOME_PAGE_SECURE_USER_VALIDATION_FAIL"),
						LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
						JOptionPane.INFORMATION_MESSAGE);

				return false;
			}
		} catch(Exception e) {
			Log.info(CLASS_NAME, "Failed to verify security key against computer token while saving new settings.");
			Log.info(CLASS_NAME, e.getMessage());
			return false;
		}
	}


	/**
	 * The OK button closes the page just as the window's close box does.
	 */
	private void jButtonCloseActionPerformed(ActionEvent evt) {
		closePage(1);
	}


	private void onFrameLoadFinised(LoadFinished event) {
	}


	/**
	 * Each label is looked up by id and skipped when absent. lblSecureUser gets innerHtml, so its
	 * resource text may carry markup, while the others get plain text.
	 */
	private void localizeGUI(Element docElement) {
		if (null == docElement) {
			return;
		}

		docElement.findElementById("lblSecureUser").ifPresent(btnElement -> { btnElement.innerHtml(LRes.getString("SECURE_USER_PAGE_LBL_SECURE_USER")); });
		docElement.findElementById("lblSecureUserInfo").ifPresent(btnElement -> { btnElement.textContent(LRes.getString("SECURE_USER_PAGE_DESC_SECURE_USER")); });
		docElement.findElementById("labelComputerToken").ifPresent(btnElement -> { btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_COMPUTER_TOKEN")); });
		docElement.findElementById("labelSecurityKey").ifPresent(btnElement -> { btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_SECURITY_KEY")); });
		docElement.findElementById("subLabelSecurityKey").ifPresent(btnElement -> { btnElement.textContent(LRes.getString("SECURE_USER_PAGE_SUB_LBL_SECURITY_KEY")); });
	}


	/**
	 * A frame document load can be reported more than once. The case-insensitive URL check limits
	 * setup to once per distinct URL, and any failure is only logged.
	 */
	private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
		try {
			String sURL = event.navigation().browser().url();

			// process the document only when the URL changed
			if (!msURL.equalsIgnoreCase(sURL)) {
				msURL = sURL;
				event.frame().document().ifPresent(document -> {
					mJxDocument = document;
					mJxDocument.documentElement().ifPresent(documentElement -> {
						mJxDocElement = documentElement;

						// remove development mode items if application not in developer mode
						if (ChromiumEngine.getInstance().IsDeveloperMode() == false) {
							// Hides elements by overwriting their style attribute, so any inline
							// style they had is replaced.
							mJxDocElement.findElementsById("devMode").forEach(devMode -> devMode.attributes().put("style","display:none"));
						}

						// check if user logged in has Super user role set
						mJxDocElement.findElementById("userAdmin").ifPresent(element -> {
							// Shows the admin-role text only when the parent browser's main frame
							// is in super-user mode, and clears the element otherwise. Without a
							// parent browser the element is left as loaded.
							if (null != mJxParentBrowser) mJxParentBrowser.mainFrame().ifPresent(frame -> {
								boolean superUser = ChromiumEngine.getInstance().isSuperUserMode(frame);
								if (superUser) {
									element.innerHtml(LRes.getString("SECURE_USER_PAGE_ADMIN_ROLE"));
								} else {
									element.innerHtml("");
								}
							});
						});

						// localize page text
						localizeGUI(documentElement);

						// cache HTML element pointers for fast acess by name
						mJxDocElement.findElementById("inputComputerToken").ifPresent(element -> { mJxComputerTokenInputElem = element; });
						mJxDocElement.findElementById("inputSecurityKey").ifPresent(element -> { mJxSecurityKeyInputElem = element; });

						mJxDocElement.findElementById("inputSecureUser").ifPresent(element -> {
							mJxSecureUserInputElem = element;

							// add events to track user actions
							if (mJxSecureUserInputElem.eventListeners(EventType.CHANGE, false).size() == 0) {
								// Checking the box runs the key validation. On success the key
								// input is locked; on failure the box is unchecked again and the
								// key input stays editable. Unchecking saves secure-user as false
								// and re-enables the key input.
								mJxSecureUserInputElem.addEventListener(EventType.CHANGE,  changeEvent -> {
									// verify if security key matches computer token
									if (((InputElement)mJxSecureUserInputElem).isChecked()) {
										if (checkSucurityKey()) {
											((InputElement)mJxSecureUserInputElem).check();
											mJxSecurityKeyInputElem.attributes().put("disabled", "true");
										} else {
											((InputElement)mJxSecureUserInputElem).uncheck();
											mJxSecurityKeyInputElem.attributes().remove("disabled");
										}
									} else {
										ConfigProps.get().setSecureUser(false);
										ConfigProps.get().Save();

										((InputElement)mJxSecureUserInputElem).uncheck();
										mJxSecurityKeyInputElem.attributes().remove("disabled");
									}
								}, false);
							}
						});

						// Fills in the token and stored key. The checkbox is set from the saved
						// flag only when the stored key is valid for this token; otherwise it
						// keeps the page's default.
						try {
							String computerToken = SecurityHandler.getUnprocessedComputerToken();
							String securityKey = ConfigProps.get().getSecurityKey();

							setElementText(mJxComputerTokenInputElem, computerToken);
							setElementText(mJxSecurityKeyInputElem, securityKey);
							if (SecurityHandler.isValidKey(securityKey, computerToken) == true) {
								setElementCheck(mJxSecureUserInputElem, ConfigProps.get().getSecureUser());
							}
						} catch(Exception e) {
							Log.info(CLASS_NAME, "Failed to verify security key against computer token.");
							Log.info(CLASS_NAME, e.getMessage());
						}
					});
				});
			}
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}


	/**
	 * Decides the element kind from its XPath. An input whose type is text gets its value set, and
	 * an element whose path contains "label" gets its text content; anything else, such as an
	 * input of type checkbox, is left unchanged.
	 */
	private void setElementText(Element element, String text) {

		if (null == element) {
			return;
		}

		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text")) {
			((InputElement)element).value(text);
		} else if (xPath.contains("label")) {
			element.textContent(text);
		}
	}


	/**
	 * Uses the same dispatch as setElementText and returns an empty string for a null or unmatched
	 * element.
	 */
	private String getElementText(Element element) {

		if (null == element) {
			return "";
		}

		String text = "";

		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text")) {
			text= ((InputElement)element).value();
		} else if (xPath.contains("label")) {
			text = element.textContent();
		}

		return text;
	}


	/**
	 * True only for a checkbox input that is currently checked.
	 */
	private boolean getElementCheck(Element element) {
		if (null == element) {
			return false;
		}

		String xPath = element.xPath();
		if (xPath.contains("input")) {
			InputElement inputElm = (InputElement)element;
			if (inputElm.isCheckbox()) {
				return inputElm.isChecked();
			}
		}

		return false;
	}


	/**
	 * Besides ticking the checkbox, locks the security-key input when checked and unlocks it when
	 * unchecked, the same coupling the change listener keeps.
	 */
	private void setElementCheck(Element element, boolean isCheck) {

		if (null == element) {
			return;
		}

		String xPath = element.xPath();
		if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("checkbox")) {
			if (isCheck) {
				((InputElement)element).check();
				mJxSecurityKeyInputElem.attributes().put("disabled","true");
			} else {
				((InputElement)element).uncheck();
				mJxSecurityKeyInputElem.attributes().remove("disabled");
			}
		}
	}
}
