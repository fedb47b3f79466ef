/*
 * Shows a modal Swing dialog that hosts an embedded Chromium page where the user picks a serial
 * port or a detected USB-HID device. On Connect, the device is forced to restart its application,
 * optionally erasing its configuration. It is then identified, and the result is published as a
 * CONNECT_TO_DEVICE property change carrying a DeviceId. As a macro executor, runMacro opens the
 * page and listens to its own events: on CONNECT_TO_DEVICE it enters configuration mode, runs the
 * service command list and closes the page. The FORCE_DEVICE_CONNECTION_PAGE_CLOSED error code
 * becomes the macro status. DOM handles captured when the page loads, the chosen port and the HID
 * watcher are shared by the UI callbacks and the worker thread that does the device I/O.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the JGoodies binding Model so firePropertyChange and per-property listeners are
 * available; both page events travel through that mechanism.
 */
public class ForceDeviceConnectionPage extends Model implements IMacroExecutor{
    private static final String CLASS_NAME = ForceDeviceConnectionPage.class.getSimpleName();

    //Page Navigation
    public final static String CONNECT_TO_DEVICE = "CONNECT_TO_DEVICE";
    /**
     * Fired by closePage with the integer error code as its new value: 0 after a successful
     * connection, 1 after a close, abort or failure.
     */
    public final static String FORCE_DEVICE_CONNECTION_PAGE_CLOSED = "FORCE_DEVICE_CONNECTION_PAGE_CLOSED";
    /**
     * Reassigned by resetCom, resetHID and the CONNECT_TO_DEVICE listener; each of them stops the
     * current monitor in a finally block.
     */
    private JmProgressMonitor mProgressMonitor = null;
    private JDialog mJDialogMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonClose = null;
    /**
     * Obtained from ChromiumEngine's secondary browser in initializeComponents, then closed and
     * set to null in closePage.
     */
    private Browser mJxBrowser = null;
    /**
     * These DOM handles stay null until onDocumentLoadFinished runs, which is why every element
     * helper below returns early on a null element.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    private Element mJxElementBtnConnect = null;
    private Element mJxElementSelectPort = null;
    private Element mJxElementCheckEraseConfig = null;
    /**
     * Watches for USB-HID devices and, through its callbacks, adds or removes the USB-HID option;
     * it is suspended while a connection is attempted and when the page closes.
     */
    private UsbHidTask usbHidTask;
    /**
     * Value and label of the HID entry in the port list; connectionButtonAction compares the
     * selected port with it to choose resetHID over resetCom.
     */
    private String USB_HID = "USB-HID";

    private String pidHID =	null;

    /**
     * Written when Connect is clicked and read later by the worker thread in
     * connectionButtonAction, resetCom and resetHID.
     */
    private String port =	null;
    /**
     * Last URL handled by onDocumentLoadFinished, so the DOM wiring runs once per distinct URL.
     */
    private String msURL =  "";
    /**
     * Set by runMacro; when empty, initializeComponents falls back to the parent frame's title.
     */
    private String msPageTitle = "";
    /**
     * Starts as aborted; runMacro sets it to in-progress and the page-closed listener moves it to
     * completed or aborted.
     */
    private EXECUTION_STATUS mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
    /**
     * Commands replayed by executeServiceCommands; a null list makes that method return false.
     */
    private List<String> mServiceCommandList = null;

    public ForceDeviceConnectionPage()
    {
    }

    /**
     * The parent owns the dialog and is the parent of the progress monitors and message boxes.
     */
    public ForceDeviceConnectionPage(java.awt.Frame parent)
    {
        this.mJFrameParent = parent;
    }

    /**
     * Builds the dialog only while mJDialogMain is null, so later calls do nothing; the HID
     * watcher starts right after the browser and dialog setup are queued.
     */
    public void openPage(boolean modal){
        if(mJDialogMain == null) {
            initializeComponents(mJFrameParent, modal);
            initHID();
        }
    }

    /**
     * Suspends HID searching, closes the browser, and hides and disposes the dialog before
     * notifying listeners; runMacro reads errCode 0 as completed and any other value as aborted.
     */
    public void closePage(int errCode)
    {
        if (usbHidTask != null)
            usbHidTask.setSuspendFind(true);
        mJxBrowser.close();
        mJxBrowser = null;
        msURL = "";
        if(mJDialogMain != null)
        {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();
        //Notify who is listening that this page is closed
        this.firePropertyChange(FORCE_DEVICE_CONNECTION_PAGE_CLOSED, null, errCode);
    }

    private void initializeComponents(java.awt.Frame parent, boolean modal)
    {
        // Throws when the engine returns no browser, so openPage fails before any listener or
        // dialog exists.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ForceDeviceConnectionPage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }
        // The LoadFinished handler is empty; all page wiring happens on FrameDocumentLoadFinished
        // instead.
        mJxBrowser.navigation().on(LoadFinished.class,event -> {
            onFrameLoadFinised(event);
        });
        // Both listeners are attached before loadUrl at the end of this method, so the first
        // document load is not missed.
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        // Swing components are built on the event dispatch thread; the URL load below runs on the
        // calling thread and may begin before the dialog is shown.
        SwingUtilities.invokeLater(() -> {

            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();
            JPanel jPanelFooter = new JPanel();
            mJButtonClose = new javax.swing.JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

            // The GroupLayout keeps the Close button at the bottom right, pushed over by a
            // 697-pixel gap that can grow.
            javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addContainerGap(697, Short.MAX_VALUE)
                                    .addComponent(mJButtonClose)
                                    .addContainerGap())
            );
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(mJButtonClose)
                                    .addContainerGap())
            );
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent,modal);
            // A title set by runMacro wins; otherwise the parent frame's title is reused.
            if(msPageTitle.isEmpty())
            {
                msPageTitle = parent.getTitle();
            }
            mJDialogMain.setTitle(msPageTitle);
            // Closing the window calls closePage(1) only while the Close button is enabled;
            // enableAction disables that button for the length of a connection attempt.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                //Handling window close of JDialog
                public void windowClosing(WindowEvent e) {
                    {
                        try {
                            if(mJButtonClose.isEnabled())
                                closePage(1);
                        } catch (Exception ex) {
                            Log.error(CLASS_NAME, ex.getMessage());
                        }
                    }
                }
            });
            mJDialogMain.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Fixed size in pixels, centred on the parent before it is shown.
            mJDialogMain.setSize(590, 580);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        // Loads a local HTML file under the application data folder; its element ids
        // (btnConnectToDevice, selectCOMPort, checkEraseConfig, btnSaveBarcode, barcodeImg,
        // devMode) must match the ids looked up in this class.
        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/forceDeviceConnection/index.html");
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage(1);
    }


    private void onFrameLoadFinised(LoadFinished event) {

    }

    /**
     * Fills labels from LRes and skips any id that the page lacks; idIntro1 is set through
     * innerHtml, so its resource text may hold markup, while the others get plain text.
     */
    private void localizeGUI(Element docElement)
    {
        if(docElement == null) return;
        docElement.findElementById("idIntro1").ifPresent(btnElement -> btnElement.innerHtml(LRes.getString("FORCE_DEVICE_CONNECTION_INTRO1")));
        docElement.findElementById("lblDeleteConfig").ifPresent(btnElement ->btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_DELETE_CFG")));
        docElement.findElementById("lblPort").ifPresent(btnElement ->btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_PORT_NAME")));
        docElement.findElementById("btnSaveBarcode").ifPresent(btnElement ->btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_SAVE_BARCODE")));
        docElement.findElementById("btnConnectToDevice").ifPresent(btnElement -> btnElement.textContent(LRes.getString("FORCE_DEVICE_CONNECTION_CONNECT")));
    }

    /**
     * Records the document handles, hides developer-only elements, localizes the labels, attaches
     * the click handlers and fills the port list; any exception is logged and ends the wiring for
     * this load.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            String sURL = event.navigation().browser().url();
            // The URL is compared ignoring case; without this check, a repeated load of the same
            // URL would attach a second click listener, and one click would then run
            // connectToDevice twice.
            if (!msURL.equalsIgnoreCase(sURL)) {
                msURL = sURL;
                //Get Document from the Frame that generated the event
                event.frame().document().ifPresent(document -> {
                    mJxDocument = document;
                    document.documentElement().ifPresent(documentElement -> {
                        mJxDocElement = documentElement;

                        if (ChromiumEngine.getInstance().IsDeveloperMode() == false) {
                            // Outside developer mode, every element with id devMode is hidden
                            // through an inline style.
                            mJxDocElement.findElementsById("devMode").forEach(devMode -> devMode.attributes().put("style", "display:none"));
                        }

                        localizeGUI(documentElement);

                        mJxDocElement.findElementById("btnConnectToDevice").ifPresent(btnElement -> {
                            //get variable to use to enable/disable button
                            mJxElementBtnConnect = btnElement;
                            // A click only reads the selected port and starts a worker; the device
                            // I/O runs in that worker and not in this browser callback.
                            btnElement.addEventListener(EventType.CLICK, clickEvent -> {
                                connectToDevice();
                            }, false);
                            // The Connect button is enabled once it has a handler, so it cannot be
                            // clicked before wiring is done.
                            enableElement(btnElement);

                        });

                        mJxDocElement.findElementById("selectCOMPort").ifPresent(btnElement -> {
                            mJxElementSelectPort = btnElement;
                            // Removes any options that the HTML already holds before the serial
                            // ports are listed.
                            mJxElementSelectPort.children().forEach(item -> mJxElementSelectPort.removeChild(item));

                            // The port list is cleared and read again, so the options show the
                            // ports present at load time; for example, portNames {"COM3","COM4"}
                            // gives two options whose value and text are both the port name.
                            HHRSerialUtility.clearPortList();
                            ConnectionLine.readParamList();
                            for (int i = 0; i < ConnectionLine.portNames.length; i++) {
                                Log.info(CLASS_NAME, i + ":" + ConnectionLine.portNames[i]);
                                addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], ConnectionLine.portNames[i]);
                            }
                        });

                        mJxDocElement.findElementById("checkEraseConfig").ifPresent(btnElement -> {
                            mJxElementCheckEraseConfig = btnElement;
                            enableElement(btnElement);
                        });

                        // The save button writes a scaled copy of the page's barcode image to a
                        // file the user picks.
                        mJxDocElement.findElementById("btnSaveBarcode").ifPresent(btnElement ->
                                btnElement.addEventListener(EventType.CLICK,
                                        clickEvent -> saveBarcodeImage(),
                                        false));
                    });
                });
            }
        }
        catch(Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    // ************** Select element functions ******************
    private void addSelectOption (Element element, String val, String text)
    {
        // A null select, before the page has loaded, is ignored, which matters when hidFound fires
        // early; options are created through mJxDocument, so a document must already be loaded.
        if(element == null) return;
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) mJxDocument.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
    }

    private void removeSelectOption(Element element, String val)
    {
        // Removes only the first option whose value matches, ignoring case; hidLose uses it to
        // drop the USB-HID entry.
        if(element == null) return;
        SelectElement selectElement = (SelectElement) element;
        Iterator it = selectElement.options().iterator();
        while(it.hasNext())
        {
            OptionElement optionElement = (OptionElement)it.next();
            if(optionElement.attributes().get("value").equalsIgnoreCase(val)) {
                selectElement.removeChild(optionElement);
                return;
            }
        }
    }

    private void selectOptionValue(Element element, String val)
    {
        // Setting the select's value selects the matching option, so hidFound makes a newly
        // attached HID device the default choice.
        if(element == null) return;
        SelectElement selectElement = (SelectElement) element;
        selectElement.value(val);
    }

    private String getSelectedOptionValue(Element element)
    {
        // Returns the value attribute of the first selected option, or an empty string when the
        // element is null or nothing is selected; it never returns null.
        if(element == null) return "";
        SelectElement selectElement = (SelectElement) element;
        Iterator it = selectElement.options().iterator();
        while(it.hasNext())
        {
            OptionElement optionElement = (OptionElement)it.next();
            if(optionElement.isSelected()) {
                return optionElement.attributes().get("value");
            }
        }
        return "";
    }

    // ************** button/check element functions ******************
    private void enableElement(Element element)
    {
        // Buttons are recognised by an XPath that contains "button", and their CSS class is reset
        // to the enabled style; for every element the disabled attribute is removed.
        if(element == null) return;
        String xPath = element.xPath();
        if(xPath.contains("button")){  //button
            element.attributes().put("class", "btn btn-outline-warning btn-lg");
        }
        element.attributes().remove("disabled");
    }

    private void disableElement(Element element)
    {
        // Mirrors enableElement: buttons get the disabled CSS class, and every element gets an
        // empty disabled attribute, which HTML treats as disabled.
        if(element == null) return;
        String xPath = element.xPath();
        if(xPath.contains("button")){  //button
            element.attributes().put("class", "btn btn-outline-warning btn-lg disabled");
        }
        element.attributes().put("disabled", "");
    }

    private boolean isElementEnable(Element element) {
        // Counts as enabled when no disabled attribute is present, whatever the CSS class.
        if(element == null) return false;
        boolean isDisabled = element.attributes().contains("disabled");
        return !isDisabled;
    }

    private void setElementCheck(Element element, boolean isCheck)
    {
        // Acts only on input elements whose type attribute is checkbox; other elements are left
        // unchanged.
        if(element == null) return;
        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("checkbox")){  //checkbox
            if(isCheck) {
                ((InputElement)element).check();
            }
            else {
                ((InputElement)element).uncheck();
            }
        }
    }

    private boolean getElementCheck(Element element)
    {
        // Returns false for a null, non-input or non-checkbox element, so a missing erase checkbox
        // reads as "do not erase".
        if(element == null) return false;
        String xPath = element.xPath();
        if(xPath.contains("input"))
        {
            InputElement inputElm = (InputElement)element;
            if(inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }
        }
        return false;
    }

    private void initHID()
    {
        // If activeUsbHidTask throws, the error is shown to the user and usbHidTask is not
        // assigned.
        try {
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {

                @Override
                public void hidFound(String pid) {
                    // A found HID device is added to the port list and selected at once.
                    pidHID = pid;
                    addSelectOption(mJxElementSelectPort, USB_HID, USB_HID);
                    selectOptionValue(mJxElementSelectPort, USB_HID);
                }

                @Override
                public void hidLose() {
                    // When the device goes away, its PID is cleared and the USB-HID option is
                    // removed.
                    pidHID = null;
                    removeSelectOption(mJxElementSelectPort, USB_HID);
                }
            }, false);

            // Searching is turned on here and suspended again by connectionButtonAction and
            // closePage.
            usbHidTask.setSuspendFind (false);
        }
        catch(Exception t)
        {
            JException.showException(t);
        }
    }

    private void connectToDevice()
    {
        // The port is read here, where the DOM is accessed; the worker only reads the field.
        port = getSelectedOptionValue(mJxElementSelectPort);

        // The device reset runs in the worker's construct method, which start() launches below.
        SwingWorker worker = new SwingWorker(){

            public Object construct (){
                if (port ==	null || port.isEmpty())
                    return null;

                connectionButtonAction();
                return	null;
            }
        };
        worker.start();
    }


    private void connectionButtonAction() {

        // Disables Close and Connect for the attempt and re-enables them in finally. USB-HID goes
        // to resetHID, which closes the page with code 0 on success; any other value is treated as
        // a serial port for resetCom, and a false result shows the reset-failed message.
        if (port ==	null) return;
        enableAction(false);

        String	title = mJFrameParent.getTitle();
        boolean	ok = false;
        try
        {
            // HID searching is suspended before either reset path talks to the device, and it is
            // resumed when the attempt fails.
            if (usbHidTask != null)
                usbHidTask.setSuspendFind(true);
            if (port.equals(USB_HID)){
                ok = resetHID();
                if (ok && mJDialogMain != null)
                    closePage(0);
            }
            else
                ok =	resetCom();

            if (!ok)
            {
                if (usbHidTask != null)
                    usbHidTask.setSuspendFind(false);
                String text = LRes.getString("MUSEO_PROG_RESET_KO"); //$NON-NLS-1$
                JOptionPane.showMessageDialog(mJFrameParent, text, title,JOptionPane.INFORMATION_MESSAGE);
            }
        }
        finally
        {
            enableAction(true);
        }
    }

    private void enableAction(boolean enable) {
        // Close is a Swing button and Connect is an HTML element, so both are switched here
        // together.
        mJButtonClose.setEnabled(enable);
        if(enable) {
            enableElement(mJxElementBtnConnect);
        }
        else {
            disableElement(mJxElementBtnConnect);
        }
    }

    private DeviceId startEditDevice(Connection connection,String resetConnectionLine) throws Exception{

        // Returns a DeviceId only for a non-blank identification string; a blank or null reply
        // means no answer and gives null.
        String	id =	Connection.readIdentification(connection);
        if (StringUtils.isNotBlank(id))
        {
            return new DeviceId(id, resetConnectionLine);
        }
        return null;
    }

    private boolean resetCom()
    {
        // Forces the serial device into its application. The line opens at 9600 8N1 and is
        // switched to 115200. ECHO frames are sent until a PID arrives, for up to 50 s or until
        // the user stops the monitor. The start command then goes out, with or without erase, and
        // after a configurable wait the device is identified and CONNECT_TO_DEVICE is fired.
        // Returns true only after that event.
        try
        {
            String pid =	null;
            String s =	""; //$NON-NLS-1$
            // For example, port COM3 gives "RS232:COM3:9600:N:8:1".
            s =	"RS232:"+port+":9600:N:8:1"; //$NON-NLS-1$ //$NON-NLS-2$

            mProgressMonitor = ProgressUtil.createModalProgressMonitor(this.mJFrameParent, true, false);
            mProgressMonitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));

            String defConnectionLine = s;
            Connection connection = Connection.get (defConnectionLine);
            // The echo loop and identification run on the line after setSpeed, and that same line
            // string is stored in the DeviceId.
            String resetConnectionLine  = ConnectionLine.setSpeed (defConnectionLine, "115200");
            connection.setConnectionLine (resetConnectionLine);
            HostFrame hf = new HostFrame (connection);
            DeviceFrame df = new DeviceFrame (connection);

            long timeS = System.currentTimeMillis();
            // Each pass sends one echo and sleeps about 52 ms, so the 50-second limit allows at
            // most about 960 tries.
            while (System.currentTimeMillis() - timeS < 50000 && pid == null && !mProgressMonitor.isStopped())
            {
                hf.send (HostFrame.ECHO_B);
                Thread.sleep(2);
                byte[] b = df.receive();
                // Empty receives are skipped, and a frame for which getPID returns null leaves pid
                // unset, so the loop goes on.
                if (b.length >	0)
                {
                    byte[] pidB = DeviceFrame.getPID(b);
                    if (pidB != null)
                    {
                        pid =	SmartUtil.bytesToHex(pidB);
                    }
                }
                Thread.sleep(50);
            }
            if (pid != null)
            {
                // The search monitor is replaced by a wait monitor; the finally block stops
                // whichever monitor is current.
                ProgressUtil.stopMonitor(mProgressMonitor);
                mProgressMonitor =ProgressUtil.createModalProgressMonitor(this.mJFrameParent, true, false);
                mProgressMonitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));

                boolean	deleteConf =  getElementCheck(mJxElementCheckEraseConfig);
                if(deleteConf)
                {
                    hf.send (HostFrame.START_APP_AND_DELETE_B);
                    // The wait comes from ARes with 8000 ms as default; the sleep lets the device
                    // restart before identification is read.
                    long	timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                    Thread.sleep(timeout);
                    mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    DeviceId deviceId = startEditDevice(connection, resetConnectionLine);
                    if(deviceId != null)
                    {
                        firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);
                        return true;
                    }
                }
                else
                {
                    hf.send (HostFrame.START_APP_B);
                    // Same as the erase branch but with START_APP_B and its own timeout key, also
                    // 8000 ms by default.
                    long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                    Thread.sleep(timeout);
                    mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    DeviceId deviceId = startEditDevice(connection, resetConnectionLine);
                    if(deviceId != null)
                    {
                        firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);
                        return true;
                    }
                }
            }
        }
        catch (Exception x)
        {
            JException.showException(mJFrameParent,x);
        }
        finally
        {
            ProgressUtil.stopMonitor(mProgressMonitor);
        }
        // Reached on timeout, on a stop by the user, when identification fails or after an
        // exception has been shown.
        return	false;
    }

    private boolean resetHID()
    {
        // Records the serial ports present before the restart, so a port that appears afterwards
        // can be told apart.
        Vector startPorts =	JDialogMuseoReset.getPorts();

        try
        {
            boolean	ok = false;
            boolean	deleteConf =  getElementCheck(mJxElementCheckEraseConfig);
            // The start command goes over HID, with erase when the checkbox is ticked; false skips
            // the port search, and the method returns false.
            if(deleteConf)
            {
                ok = usbHidTask.startAppAndDelete();
            }
            else
            {
                ok = usbHidTask.startApp();
            }

            if (ok)
            {
                mProgressMonitor =ProgressUtil.createModalProgressMonitor(this.mJFrameParent, true, false);
                long	timeout = ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
                mProgressMonitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                Vector endPorts = new Vector();
                // Wait for a new serial port to appear after the application restart
                while (((timeout -=1000)>=0 ))
                {
                    Thread.sleep(1000);
                    endPorts = JDialogMuseoReset.getPorts();

                    // Ports that existed before the restart are removed, leaving only new ones.
                    if (startPorts.size() >	0)
                        endPorts.removeAll(startPorts);

                    if (endPorts.size() > 0)
                        break;
                }
                if (endPorts.size() > 0)
                {
                    // Uses the first new port; each of three tries waits waitConnection ms
                    // (default 1000), then reads identification at 9600 8N1.
                    String newPort = (String)endPorts.get(0);
                    int	waitConnection = ARes.getInt("force_device_connectiom_wait", 1000);

                    for (int i=0;i<3;i++)
                    {
                        Thread.sleep(waitConnection);
                        String connectionLine = "RS232:"+newPort+":9600:N:8:1"; //$NON-NLS-1$ //$NON-NLS-2$
                        Connection connection = Connection.get (connectionLine);
                        DeviceId deviceId = startEditDevice(connection, connectionLine);
                        if(deviceId != null)
                        {
                            firePropertyChange(CONNECT_TO_DEVICE, null, deviceId);
                            // Always true at this point, after CONNECT_TO_DEVICE has been fired.
                            return	deviceId != null;
                        }
                    }
                }
                else
                {
                    // With no new port, the user is told, the page closes with code 1, and true is
                    // returned so connectionButtonAction shows no reset-failed message.
                    mProgressMonitor.stop();
                    String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL"); //$NON-NLS-1$
                    JOptionPane.showMessageDialog(mJFrameParent, text, mJFrameParent.getTitle(),JOptionPane.INFORMATION_MESSAGE);
                    closePage(1);
                    return	true;
                }
            }
        }
        catch (Exception x)
        {
            // An IOException skips ending the HID task; any other exception ends it with arguments
            // 5000 and 50 before the error is shown.
            if (usbHidTask	!=	null && !(x instanceof java.io.IOException))
            {
                try
                {
                    usbHidTask.end(5000, 50);
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
            JException.showException(mJFrameParent,x);
        }
        finally
        {
            ProgressUtil.stopMonitor(mProgressMonitor);
        }
        // Reached when the start command fails, when all three connection tries fail, or after an
        // exception.
        return	false;
    }

    public	static	void	main (String[] args)
    {
        // Only selects the Nimbus look and feel when it is installed and prints END TEST; the page
        // is not opened.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                System.out.print("END TEST");
            }
        });
    }

    @Override
    public IMacroExecutor.EXECUTION_STATUS runMacro(Frame parent, String title) {
        // Returns right after the dialog is queued, because the modal dialog appears later on the
        // event thread; the usual result is STATUS_INPROGRESS, and callers follow progress through
        // getStatus.
        try {
            mJFrameParent = parent;
            msPageTitle = title;
            openPage(true);

            // A listener is added only when none exists for the property, so repeated runMacro
            // calls on one instance do not stack handlers.
            if(getPropertyChangeListeners(CONNECT_TO_DEVICE).length <=0) {
                addPropertyChangeListener(CONNECT_TO_DEVICE, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {

                        try {
                            mProgressMonitor = ProgressUtil.createModalProgressMonitor(mJFrameParent, true, false);
                            mProgressMonitor.setCurrent(LRes.getString("MONITOR_WAITING_FOR_EXECUTING_CMD_MSG"));

                            // A null DeviceId closes with code 1. Otherwise the device is cast to
                            // DeviceMuseo, put into configuration mode and sent the service
                            // commands, and the page closes with 0 when they succeed; any failure
                            // closes with 1.
                            DeviceId devId = (DeviceId) evt.getNewValue();
                            if (devId != null) {
                                Device device = devId.getDevice();

                                //put the device in configuration mode
                                DeviceMuseo deviceMuseo = (DeviceMuseo) device;
                                deviceMuseo.enterConfig();

                                if (executeServiceCommands(deviceMuseo.getConnection()))
                                    closePage(0);
                                else
                                    closePage(1);
                            }
                            //ERROR
                            else {
                                closePage(1);
                            }
                        } catch (Exception ex) {
                            Log.error(CLASS_NAME, ex.getMessage());
                            closePage(1);

                            return;
                        } finally {
                            ProgressUtil.stopMonitor(mProgressMonitor);
                        }
                    }
                });
            }

            if(getPropertyChangeListeners(FORCE_DEVICE_CONNECTION_PAGE_CLOSED).length <=0) {
                addPropertyChangeListener(FORCE_DEVICE_CONNECTION_PAGE_CLOSED, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Maps the close code to the macro status: 0 means completed, anything
                        // else means aborted.
                        int errCode = (int) evt.getNewValue();
                        if(errCode == 0)
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_COMPLETED;
                        else
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
                    }
                });
            }

            // Set only after the listeners exist; a failure anywhere above gives STATUS_ABORTED.
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_INPROGRESS;
        }
        catch (Exception ex){
            Log.error(CLASS_NAME, ex.getMessage());
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
        }
        finally {
            return mMacroExecutionStatus;
        }
    }

    @Override
    public EXECUTION_STATUS getStatus() {
        return mMacroExecutionStatus;
    }

    public List<String> getServiceCommandList () {
        return mServiceCommandList;
    }

    /**
     * Must be set before a device connects, since executeServiceCommands iterates this list
     * directly.
     */
    public void setServiceCommandList(List<String> cmdList) {
        mServiceCommandList = cmdList;
    }



    /**
     * Sends $S, then each listed command, then $Ar, then waits 4 s. $EU10 and $Fh03 get timed
     * handlers; the two Entire Configuration names back up or restore the configuration. Fixed
     * ten-digit hex strings go as decimal after $NH, and any other text is sent unchanged. Replies
     * are only logged; an exception returns false.
     */
    public boolean executeServiceCommands(Connection connection) {
        String cmd, response;
        try {

            response = connection.sendReceive("$S");
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

            for(String cmdTmp: mServiceCommandList) {
                cmd = cmdTmp;

                if (cmd.contentEquals("$EU10")) {
                    // Exact, case-sensitive matches pick a handler, and the first match wins.
                    run_EU10_cmd(cmd, connection);
                }
                else if (cmd.contentEquals("$Fh03")) {
                    run_Fh03_cmd(cmd, connection);

                }
                else if (cmd.contentEquals("ReadEntireConfiguration")) {
                    run_ReadEntireConfiguration(connection);
                }
                else if (cmd.contentEquals("WriteEntireConfiguration")) {
                    run_WriteEntireConfiguration(connection);
                }
                else if (cmd.contentEquals("468E037936")) {
                    // The hex text is parsed in base 16, and the decimal form is appended to $NH;
                    // for example, hex "FF" would be sent as $NH255.
                    Long standardModel = Long.parseLong("468E037936", 16);
                    response = connection.sendReceive("$NH" + standardModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

                }
                else if (cmd.contentEquals("468E12E286")) {
                    Long digimarcModel = Long.parseLong("468E12E286", 16);
                    response = connection.sendReceive ("$NH" + digimarcModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                }
                else if (cmd.contentEquals("48E8053E36")) {
                    Long dpmHealthcareModel = Long.parseLong("48E8053E36", 16);
                    response = connection.sendReceive ("$NH" + dpmHealthcareModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                }
                else if (cmd.contentEquals("48E8053E9B")) {
                    Long dpmManufacturingModel = Long.parseLong("48E8053E9B", 16);
                    response = connection.sendReceive ("$NH" + dpmManufacturingModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                }
                else if (cmd.contentEquals("4693F98146")) {
                    Long hpModel = Long.parseLong("4693F98146", 16);
                    response = connection.sendReceive ("$NH" + hpModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

                }
                else if (cmd.contentEquals("48E814A786")) {
                    Long hp_dgmModel = Long.parseLong("48E814A786", 16);
                    response = connection.sendReceive("$NH" + hp_dgmModel);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

                }
                else if (cmd.contentEquals("468E03799B")) {
                    Long standardModelPlusDigimarc = Long.parseLong("468E03799B", 16);
                    response = connection.sendReceive("$NH" + standardModelPlusDigimarc);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

                }
                else if (cmd.contentEquals("4693F981AB")) {
                    Long hpModelPlusDigimarc = Long.parseLong("4693F981AB", 16);
                    response = connection.sendReceive("$NH" + hpModelPlusDigimarc);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

                }
                else {
                    // Any other entry is sent exactly as written.
                    response = connection.sendReceive(cmd);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                }
            }

            response = connection.sendReceive("$Ar");
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

            // Fixed 4-second pause after $Ar before returning true.
            Thread.sleep(4000);
        }
        catch(Exception exc){
            Log.error(CLASS_NAME, "Exception in service commands " + exc.toString());
            return false;
        }

        return true;

    }


    private void run_EU10_cmd(String cmd, Connection connection) {
        String response;
        try {
            // Waits 0.5 s before sending and 2 s after; an exception is logged, and the command
            // list continues.
            Thread.sleep(500);
            response = connection.sendReceive(cmd);
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
            Thread.sleep(2000);
        }
        catch (Exception e) {
            Log.info(CLASS_NAME, "Exception in macro EU10 " + e.toString() + "\n");
        }
    }


    private void run_Fh03_cmd(String cmd, Connection connection) {
        String response;

        try {
            // Sends three preparatory commands whose replies are ignored, waits 1 s, sends the
            // command, then blocks for 60 s; errors are logged and do not stop
            // executeServiceCommands.
            Thread.sleep(500);

            response = connection.sendReceive("$CSNRM00");
            response = connection.sendReceive("$CMOMD00");
            response = connection.sendReceive("$r02");
            Thread.sleep(1000);

            response = connection.sendReceive(cmd);
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
            Thread.sleep(60000);
        }
        catch (Exception e) {
            Log.info(CLASS_NAME, "Exception in macro Fh03 " + e.toString() + "\n");
        }
    }

    private void run_ReadEntireConfiguration(Connection connection) {
        // Builds a replay script of ';'-terminated write commands from the device's current
        // identity, calibration and configuration, and leaves the device on its original interface
        // type.
        try {
            String backUp = "";
            File deviceConfiguration = new File(AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "DeviceConfiguration.txt");
            if (deviceConfiguration.exists()) {
                deviceConfiguration.delete();
            }

            // The script starts with three fixed commands, then gains a write command for each
            // read whose reply has the $> prefix; for example, $nS answering "$>ABC" adds
            // "$NSABC;".
            backUp += "$Ae;";
            backUp += "$Er;";
            backUp += "$AR;";

            String serialNumber = connection.sendReceive("$nS");
            if (serialNumber.startsWith("$>")) {
                backUp += "$NS" + serialNumber.substring(2) + ";";
            }
            String model = connection.sendReceive("$nM");
            if (model.startsWith("$>")) {
                backUp += "$NM" + model.substring(2) + ";";
            }
            String hardwareId = connection.sendReceive("$nH");
            if (hardwareId.startsWith("$>")) {
                backUp += "$NH" + hardwareId.substring(2) + ";";
            }
            String bootVersion = connection.sendReceive("$nB");
            if (bootVersion.startsWith("$>")) {
                backUp += "$NB" + bootVersion.substring(2) + ";";
            }
            String systemConfiguration = connection.sendReceive("$yF");
            if (systemConfiguration.startsWith("$>")) {
                backUp += "$YF" + systemConfiguration.substring(2) + ";";
            }
            String aimingCalibration = connection.sendReceive("$Fa");
            if (aimingCalibration.startsWith("$>")) {
                // The value read with $Fa is written back with $Fd, unlike the pairs elsewhere
                // that differ only in letter case.
                backUp += "$Fd" + aimingCalibration.substring(2) + ";";
            }
            String btcuCalibration = connection.sendReceive("$cBTCU");
            if (btcuCalibration.startsWith("$>")) {
                backUp += "$CBTCU" + btcuCalibration.substring(2) + ";";
            }
            String btfuCalibration = connection.sendReceive("$cBTFU");
            if (btfuCalibration.startsWith("$>")) {
                backUp += "$CBTFU" + btfuCalibration.substring(2) + ";";
            }
            String facdCalibration = connection.sendReceive("$cFACD");
            if (facdCalibration.startsWith("$>")) {
                backUp += "$CFACD" + facdCalibration.substring(2) + ";";
            }
            String fasmCalibration = connection.sendReceive("$cFASM");
            if (fasmCalibration.startsWith("$>")) {
                backUp += "$CFASM" + fasmCalibration.substring(2) + ";";
            }
            String fahfCalibration = connection.sendReceive("$cFAHF");
            if (fahfCalibration.startsWith("$>")) {
                backUp += "$CFAHF" + fahfCalibration.substring(2) + ";";
            }
            String fassCalibration = connection.sendReceive("$cFASS");
            if (fassCalibration.startsWith("$>")) {
                backUp += "$CFASS" + fassCalibration.substring(2) + ";";
            }
            String famnCalibration = connection.sendReceive("$cFAMN");
            if (famnCalibration.startsWith("$>")) {
                backUp += "$CFAMN" + famnCalibration.substring(2) + ";";
            }
            String famcCalibration = connection.sendReceive("$cFAMC");
            if (famcCalibration.startsWith("$>")) {
                backUp += "$CFAMC" + famcCalibration.substring(2) + ";";
            }
            String facfCalibration = connection.sendReceive("$cFACF");
            if (facfCalibration.startsWith("$>")) {
                backUp += "$CFACF" + facfCalibration.substring(2) + ";";
            }
            String srraCalibration = connection.sendReceive("$cSRRA");
            if (srraCalibration.startsWith("$>")) {
                backUp += "$CSRRA" + srraCalibration.substring(2) + ";";
            }
            String stcpCalibration = connection.sendReceive("$cSTCP");
            if (stcpCalibration.startsWith("$>")) {
                backUp += "$CSTCP" + stcpCalibration.substring(2) + ";";
            }
            String stfaCalibration = connection.sendReceive("$cSTFA");
            if (stfaCalibration.startsWith("$>")) {
                backUp += "$CSTFA" + stfaCalibration.substring(2) + ";";
            }
            // Fixed command placed in the script between the calibrations; it does not depend on
            // any reply.
            backUp += "$CBMDE00;";
            String btraCalibration = connection.sendReceive("$cBTRA");
            if (btraCalibration.startsWith("$>")) {
                backUp += "$CBTRA" + btraCalibration.substring(2) + ";";
            }
            String btpfCalibration = connection.sendReceive("$cBTPF");
            if (btpfCalibration.startsWith("$>")) {
                backUp += "$CBTPF" + btpfCalibration.substring(2) + ";";
            }
            String rfnkCalibration = connection.sendReceive("$cRFNK");
            if (rfnkCalibration.startsWith("$>")) {
                backUp += "$CRFNK" + rfnkCalibration.substring(2) + ";";
            }
            String faccCalibration = connection.sendReceive("$cFACC");
            if (faccCalibration.startsWith("$>")) {
                backUp += "$CFACC" + faccCalibration.substring(2) + ";";
            }
            String faacCalibration = connection.sendReceive("$cFAAC");
            if (faacCalibration.startsWith("$>")) {
                backUp += "$CFAAC" + faacCalibration.substring(2) + ";";
            }
            String favsCalibration = connection.sendReceive("$cFAVS");
            if (favsCalibration.startsWith("$>")) {
                backUp += "$CFAVS" + favsCalibration.substring(2) + ";";
            }
            // The current interface type, configuration and ULE are read before the loop below
            // switches interface types, so they can be restored afterwards.
            String currentIFTYPE = connection.sendReceive("$hA");
            String currentConf = connection.sendReceive("$a");
            String uleResponse = connection.sendReceive("$u");

            // For every listed interface type other than the current one, the device is switched
            // to it. When it answers $>, its configuration is read, $M loads that type's defaults,
            // and compareConf lists the differences. A type with differences adds $HA, one $C per
            // parameter and $AS.
            for (int i = 0; i < CustomConfigurationFile.listIfType.length; i++) {
                String ift = CustomConfigurationFile.listIfType[i];
                if (!ift.contentEquals(currentIFTYPE.startsWith("$>") ? currentIFTYPE.substring(2) : currentIFTYPE)) {
                    String response = connection.sendReceive("$HA" + ift);

                    if (response != null && response.startsWith("$>")) {
                        String confInterfaceType = connection.sendReceive("$a");
                        connection.sendReceive("$M" + ift);
                        String confMasterDefault = connection.sendReceive("$a");
                        List params = CustomConfigurationFile.compareConf(confInterfaceType, confMasterDefault);
                        if (params.size() > 0) {
                            backUp += "$HA" + ift + ";";
                            for (Iterator it = params.iterator(); it.hasNext(); ) {
                                String parameter = (String) it.next();
                                backUp += "$C" + parameter + ";";
                            }
                            backUp += "$AS;";
                        }
                    }
                }
            }
            // Switches the device back to its original interface type and replays its
            // configuration, recording the same commands; for example, "$>P1,P2" yields $CP1; and
            // $CP2;.
            if (currentIFTYPE.startsWith("$>")) {
                backUp += "$HA" + currentIFTYPE.substring(2) + ";";
                connection.sendReceive("$HA" + currentIFTYPE.substring(2));
            }

            if (currentConf.startsWith("$>")) {
                String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
                for (int i = 0; i < restoreCmds.length; i++) {
                    backUp += "$C" + restoreCmds[i] + ";";
                    connection.sendReceive("$C" + restoreCmds[i]);
                }
            }
            // The ULE reply is turned into its list of commands, each appended to the script.
            if (uleResponse.startsWith("$>")) {
                String uleCmd = uleResponse.substring(2);
                String ule = UleParameter.cmdToString(uleCmd);
                List cmdUleList = UleParameter.getUleCmdList(ule);

                for (Iterator it = cmdUleList.iterator(); it.hasNext(); ) {
                    String uleIteration = (String) it.next();
                    backUp += uleIteration + ";";
                }
            }

            // The script goes into temp under the app data path as one line, in append mode;
            // run_WriteEntireConfiguration reads the same path.
            String configFile = AppDataProps.get().getAppDataPath()
                    + File.separator
                    + "temp"
                    + File.separator
                    +  "DeviceConfiguration.txt";
            FileWriter writer = new FileWriter(configFile, true);
            BufferedWriter bw = new BufferedWriter(writer);
            PrintWriter logOut = new PrintWriter(bw);
            logOut.println(backUp);
            logOut.close();
        }
        catch (Exception e) {
            Log.info(CLASS_NAME, "Exception in macro run_ReadEntireConfiguration " + e.toString() + "\n");
        }
    }

    private void run_WriteEntireConfiguration(Connection connection) {
        // Sends every ';'-separated entry of the saved script in file order; replies without the
        // $> prefix are logged and the restore goes on, and the file is deleted afterwards
        // whatever the replies.
        try {
            String configFile = AppDataProps.get().getAppDataPath()
                    + File.separator
                    + "temp"
                    + File.separator
                    + "DeviceConfiguration.txt";
            File deviceConfiguration = new File(configFile);
            if (deviceConfiguration.exists()) {
                String[] restoreCmds = StringUtils.split(FileUtil.readFileToString(configFile, false), ";");
                for (int i = 0; i < restoreCmds.length; i++) {
                    String response = connection.sendReceive(restoreCmds[i]);
                    if (!response.startsWith("$>")) {
                        Log.info(CLASS_NAME, "Error during the restore of the entire configuration. Cmd sent = " + restoreCmds[i] + "; response = " + response + "; \n");
                    }
                }
                deviceConfiguration.delete();
            }
        }
        catch (Exception e) {
            Log.info(CLASS_NAME, "Exception in macro run_WriteEntireConfiguration " + e.toString() + "\n");
        }
    }

    private void saveBarcodeImage () {
        // Does nothing when the page has no barcodeImg element; the image path is the page folder
        // plus the img src attribute.
        mJxDocElement.findElementById("barcodeImg").ifPresent(element -> {

           String htmlFilePath = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/forceDeviceConnection/";
           String imgFilePath = TextUtils.addSeparator(htmlFilePath + element.attributes().get("src"));
           String extension = ".png";
           String title = "barcode";
           int scaledWidth = 250;
           int scaledHeight = 150;

           try {
                String lastSavedImage = ConfigProps.get().getLastSavedImage();
                JFileChooser fileChooser = new JFileChooser();
                // The chooser opens in the last folder saved to, when one is recorded.
                if(lastSavedImage  != null) {
                    fileChooser = new JFileChooser(lastSavedImage);
                }

                fileChooser.setDialogTitle("Save");
                fileChooser.setFileFilter(new FileNameExtensionFilter(extension, extension.replace(".", "")));
                fileChooser.setSelectedFile(new File(title));
                int userSelection = fileChooser.showSaveDialog(mJDialogMain);
                if (userSelection == JFileChooser.APPROVE_OPTION) {
                    File fileToSave = fileChooser.getSelectedFile();
                    // Appends .png unless the path already ends with it; for example, "barcode"
                    // becomes "barcode.png".
                    String fileName = fileToSave.getAbsolutePath().endsWith(extension) ? fileToSave.getAbsolutePath() : fileToSave.getAbsolutePath() + extension;
                    File checkExistedFile = new File(fileName);
                    // For an existing file: when the rename onto its own path succeeds, the user
                    // confirms overwriting, and No cancels; when it fails, a message is shown and
                    // nothing is saved.
                    if (checkExistedFile.isFile()) {
                        File checkExistedFileToOpen = new File(fileName);
                        if(checkExistedFile.renameTo(checkExistedFileToOpen)) {
                            String confirmString = LRes.getString("DOWNLOAD_FILE_EXISTED_NOT_OPENING");
                            final int selection = JOptionPane.showConfirmDialog(null, confirmString, "File existed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if(selection == JOptionPane.NO_OPTION) {
                                return;
                            }
                        }
                        else {
                            String confirmString = LRes.getString("DOWNLOAD_FILE_EXISTED_OPENNING");
                            JOptionPane.showMessageDialog(null, confirmString);
                            return;
                        }
                    }

                    // The source image is drawn into a new 250x150 ARGB image, so it is stretched
                    // to that size whatever its own dimensions.
                    BufferedImage bufferedImage = ImageIO.read(new File(imgFilePath));
                    BufferedImage outputImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = outputImage.createGraphics();
                    g2d.drawImage(bufferedImage, 0, 0, scaledWidth, scaledHeight, null);
                    g2d.dispose();
                    if (fileToSave.getAbsolutePath().endsWith(extension)) {
                        ImageIO.write(outputImage, "PNG", new File(fileToSave.getAbsolutePath()));
                    } else {
                        ImageIO.write(outputImage, "PNG", new File(fileToSave.getAbsolutePath() + "." + extension.replace(".", "")));
                    }
                    // The parent folder is stored with a trailing "/." and used as the chooser's
                    // start folder next time.
                    ConfigProps.get().setLastSavedImage(Paths.get(fileToSave.getAbsolutePath()).getParent().toAbsolutePath().toString() + "/.");
                    ConfigProps.get().Save();
                    Log.info(CLASS_NAME,"Save as file: " + fileToSave.getAbsolutePath() + ", title = " + title + ", imgFilePath = " + imgFilePath + ", fileExtension = " + extension);
                }
            } catch (HeadlessException | IOException ex) {
               // Read, write and headless failures are only logged; the dialog stays open.
               Log.info(CLASS_NAME, ex.toString());
            }
        });
    }
}
