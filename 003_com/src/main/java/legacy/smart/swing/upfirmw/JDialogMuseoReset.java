/*
 * Shows a dialog that starts the application on a device reached through a serial port or USB-HID
 * and then connects to it. The user picks a port in a combo filled from the connection-line
 * parameters. The Go button runs connectionButtonAction on a SwingWorker thread, which suspends
 * HID discovery and hands off to resetHID or resetCom. Both paths send a start-application frame,
 * wait a configurable delay, read the device identification and register a DeviceId with
 * WelcomeDeviceList. When a ServicePortCommands is passed, the dialog runs in macro mode: it uses
 * another layout, ignores the window close button, starts on its own when an HID device appears,
 * and runs the macro instead of opening the device editor. doClose releases the serial connection
 * and the HID task, then disposes the dialog.
 */
package legacy.smart.swing.upfirmw;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.macro.ServicePortCommands;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Its state is shared between the Swing thread and the worker thread: the selected port, the
 * deleteConf flag, the last macro connection line and the HID task.
 */
public class JDialogMuseoReset extends javax.swing.JDialog {

    private static final String CLASS_NAME = JDialogMuseoReset.class.getSimpleName();

    /**
     * doClose stores one of these codes in returnStatus, and getReturnStatus reads it back after
     * the dialog is hidden.
     */
    public final static int RET_CANCEL  = 0;
    public final static int RET_OK      = 1;

    private JTextField    jfile;
    private JComboBox     jcbPort;
    private JButton       jbGo;
    /**
     * Follows the combo selection. It is null when the combo is empty; then Go does nothing and
     * doClose skips closing a serial connection.
     */
    private String        port;

    private JmProgressMonitor monitor;

    /**
     * Created in initHID. Its discovery is suspended while a reset runs and again when the dialog
     * closes.
     */
    UsbHidTask usbHidTask;
    /**
     * Alias of this, used inside the anonymous listeners and as the parent of message dialogs.
     */
    JDialogMuseoReset t;
    Frame parent;

    /**
     * Set only by the developer-mode checkbox. In both paths it chooses the start-and-delete
     * variant of the start command.
     */
    boolean deleteConf = false;
    
    private ServicePortCommands servicePortCommands = null;
    /**
     * Holds the last serial line that resetHID tried on the newly appeared port. In macro mode
     * doClose prefers it to the selected port. An empty string means no line was tried.
     */
    private String macroConnectionLine = "";

    /**
     * Open the JDialogMuseoReset
     * @param parent
     * @param modal
     * @param servicePortCommands
     */
    public static JDialogMuseoReset openJDialogMuseoReset(Frame parent, boolean modal, ServicePortCommands servicePortCommands) {
        // The constructor already packs the dialog, so its width and height are known before it is
        // positioned.
        JDialogMuseoReset jd = new JDialogMuseoReset(parent, modal, servicePortCommands);
        
        Point parentTopLeftCorner = parent.getLocationOnScreen();
        // Centres the dialog horizontally. For example, a parent at x=100 with width 800 and a
        // dialog 400 wide gives 100 + 400 - 200 = 300.
        int x = parentTopLeftCorner.x + parent.getWidth() / 2 - jd.getWidth() / 2;
        int y = 0;
        if (servicePortCommands != null){
            // In macro mode the dialog sits a fixed 328 pixels below the parent's top edge instead
            // of being centred vertically.
            y = parentTopLeftCorner.y + 328;
        }
        else{
            y = parentTopLeftCorner.y + parent.getHeight() / 2 - jd.getHeight() / 2 + 5;
        }
        jd.setLocation(x, y);
        
        // In macro mode the window close button does nothing, and initComponentsWithoutButtonX
        // adds no window listener. Only Cancel can close the dialog, and it also sets
        // ForceClosing.
        if (servicePortCommands != null)
            jd.setDefaultCloseOperation(JDialogMuseoReset.DO_NOTHING_ON_CLOSE);
        
        // For a modal dialog this call blocks until doClose hides it, so the dialog returned is
        // already closed and its return status is final.
        jd.setVisible(true);
        
        return jd;
    }
    
        /**
     * Creates new form JDialogMuseoReset
     */
    public JDialogMuseoReset(java.awt.Frame parent, boolean modal, ServicePortCommands servicePortCommands) {
        // The order of these steps matters. cancelButton must exist before enableAction runs,
        // jcbPort must exist before initHID because the HID callbacks edit it, and getResetPanel
        // needs both jcbPort and jbGo.
        super(parent, modal);

        this.servicePortCommands = servicePortCommands;

        Log.debug(CLASS_NAME, "start JDialogMuseoReset");
        t = this;

        this.parent = parent;

        setTitle(" " + LRes.getString("MUSEO_PROG_RESET.LABEL"));

        if (servicePortCommands != null)
            initComponentsWithoutButtonX();
        else
            initComponents();

        jfile = new JTextField();
        
        // combo ports
        Vector ports = getPorts();
        // The combo starts with the serial port names only. The USB_HID entry is added later, when
        // the HID task reports a device.
        jcbPort = new JComboBox(ports);
        jcbPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                port = (String)jcbPort.getSelectedItem();
            }
        });
        // Takes the initial selection, which is null if no ports were found.
        port = (String)jcbPort.getSelectedItem();

        // button
        jbGo = new JButton(LRes.getString("ACT_CONNECT_DEVICE_LABEL"), JUtil.getIcon("run.gif"));
        jbGo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The reset runs off the event thread because it sleeps and polls the serial line
                // for many seconds.
                SwingWorker worker = new SwingWorker() {
                    @Override
                    public Object construct() {  // run in another thread
                        if(port == null)
                            return null;
                        connectionButtonAction();
                        return null;
                    }
                };
                worker.start();
            }
        });

        // Must come after jcbPort is built, since hidFound and hidLose add and remove the USB_HID
        // entry.
        initHID();

        // main panel
        // Build the panel.
        this.add(getResetPanel(), BorderLayout.CENTER);
        
        // pack
        this.pack();
    }

    /**
     * The USB_HID label is both a combo item and the marker that connectionButtonAction and
     * doClose compare port against. pidHID holds the PID from hidFound and is reset to null by
     * hidLose.
     */
    String USB_HID = "USB-HID";
    String pidHID = null;
    /**
     * Clears the serial utility's port list and rereads the parameter list, so each call returns a
     * fresh Vector of the current port names. resetHID relies on this to compare the ports seen
     * before and after the restart.
     */
    public static Vector getPorts() {
        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));
        return ports;
    }
    
    /**
     * Called from the Go worker thread and, in macro mode, from the hidFound callback.
     */
    private void connectionButtonAction(){
        if(port == null)
            return;

        // Disables Cancel and Go while the reset runs. The finally block enables them again after
        // success, failure or an exception.
        enableAction(false);

        String title = t.getTitle();

        boolean ok = false;
        try {
            // Suspending discovery stops hidFound and hidLose from editing the combo, or starting
            // a second reset, while the device restarts.
            if (usbHidTask != null)
                usbHidTask.setSuspendFind(true);

            if(port.equals(USB_HID)) {
                ok = resetHID();
                
                // In macro mode a successful HID reset closes the dialog here, because resetHID
                // returns right after running the macro.
                if(ok && getServicePortCommands() )
                        doClose(RET_OK);
            }
            else
                ok = resetCom();
            
            // Any false result shows the failure message and closes the dialog with RET_OK. For
            // the serial path this covers a timeout without a PID and a blank identification.
            if(!ok) {
                String text = LRes.getString("MUSEO_PROG_RESET_KO");
                JOptionPane.showMessageDialog(t, text, title, JOptionPane.INFORMATION_MESSAGE);
                doClose(RET_OK);
            }
        }
        finally {
            enableAction(true);
        }
    }

    private void initHID() {
        try {

            // hidFound removes the entry and then adds it again, so USB_HID appears only once even
            // if a device is reported repeatedly, and it ends up selected.
            usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                public void hidFound(String pid) {
                   pidHID = pid;
                   jcbPort.removeItem(USB_HID);
                   jcbPort.addItem(USB_HID);
                   jcbPort.setSelectedItem(USB_HID);
                    // In macro mode a device appearing starts the reset directly, without the Go
                    // button.
                    if(servicePortCommands != null)
                        connectionButtonAction();
                }
                public void hidLose() {
                   pidHID = null;
                   jcbPort.removeItem(USB_HID);
                }
            }, false);
            // Discovery is switched on only after the task and its callbacks exist. Errors are
            // shown to the user and construction carries on.
            usbHidTask.setSuspendFind(false);
                
        } catch (Exception t) {
            JException.showException(t);
        }
    }

    private void enableAction(boolean enable) {
        cancelButton.setEnabled(enable);
        jbGo.setEnabled(enable);
    }

    /**
     * The columns are a right-aligned label, a 3dlu gap and a field at least 300 px wide that
     * grows. The macro or help text spans all three columns, and append places each label and
     * component pair on the following rows.
     */
    public JPanel getResetPanel() {
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu, max(p;300px):grow",  // 3 columns
                "top:pref, top:pref");               // 2 rows

        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();

        CellConstraints cc = new CellConstraints();

        // In macro mode, row one holds the instruction text above an image and row two holds a
        // second hint, each spanning the full width.
        if (servicePortCommands != null){
            String macroText = LRes.getString("MACRO_START_BOOT_DEVICE");
            JLabel macroLabel = new JLabel(macroText);
            macroLabel.setHorizontalAlignment(JLabel.CENTER);
            JPanel jMacroPanel = new JPanel(new BorderLayout());
            jMacroPanel.add(macroLabel, BorderLayout.CENTER);
            JPanel jpContainer = new JPanel(new BorderLayout());
            jpContainer.add(jMacroPanel, BorderLayout.NORTH);
            
            JLabel jimage = new JLabel();
            ImageIcon img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
            jimage.setIcon(img);
            jimage.setHorizontalAlignment(JLabel.CENTER);
            JPanel jImagePanel = new JPanel(new BorderLayout());
            jImagePanel.add(jimage, BorderLayout.CENTER);
            // The 30 px empty bottom border separates the image from the hint below it.
            jImagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
            jpContainer.add(jImagePanel, BorderLayout.CENTER);

            builder.add(jpContainer, cc.xyw(1, 1, 3));
            builder.nextRow();
            
            macroLabel = new JLabel(LRes.getString("MACRO_START_BOOT_NOT_USB_DEVICE"));
            macroLabel.setHorizontalAlignment(JLabel.CENTER);
            jMacroPanel = new JPanel(new BorderLayout());
            jMacroPanel.add(macroLabel, BorderLayout.WEST);
            jpContainer = new JPanel(new BorderLayout());
            jpContainer.add(jMacroPanel, BorderLayout.CENTER);
            
            builder.add(jpContainer, cc.xyw(1, 2, 3));
            builder.nextRow();
            
        }else{
            JLabel jHelp = new JLabel(LRes.getString("UPGRADE_FIRMWARE_HELP_LABEL"));
            jHelp.setHorizontalAlignment(JLabel.CENTER);
            JPanel jpHelp =new JPanel(new BorderLayout());
            jpHelp.add(jHelp, BorderLayout.CENTER);

            JPanel jpHelpContainer = new JPanel(new BorderLayout());
            jpHelpContainer.add(jpHelp, BorderLayout.CENTER);

            builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
            builder.nextRow();
        }

        // The delete-configuration checkbox appears only in developer mode. Otherwise deleteConf
        // stays false.
        if(ChromiumEngine.getInstance().IsDeveloperMode()) {
            JCheckBox jcbDeleteConf = new JCheckBox();
            jcbDeleteConf.setSelected(false);
            jcbDeleteConf.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The listener fires on every change to the button model, but reading
                    // isSelected keeps deleteConf equal to the check state.
                    deleteConf = ((JCheckBox)e.getSource()).isSelected();
                }
            });
            builder.append(LRes.getString("RESET_DEVICE_DELETE_CONF") + ":", jcbDeleteConf);
        }

        // The port combo and the Go button always form the last rows.
        builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);
        builder.append("", jbGo);

        return builder.getPanel();
    }

    /**
     * Builds a serial line at 9600 baud, no parity, 8 data bits and 1 stop bit. For example, COM3
     * gives "RS232:COM3:9600:N:8:1". The same string is used as the Connection.get key in resetCom
     * and doClose.
     */
    private String getDefaultConnectionLine(String port){
        return "RS232:" + port + ":9600:N:8:1";
    }
    
    /**
     * True exactly when the dialog runs in macro mode.
     */
    private boolean getServicePortCommands(){
        if (servicePortCommands != null)
            return true;
        else
            return false;
    }
    
    /**
     * Polls the device with echo frames until one reply yields a PID, then sends the start
     * command, waits, and identifies the device on the reset line.
     */
    private boolean resetCom() {
        monitor = null;
        try {
            String pid = null;

            // create monitor
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);
            monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));

            // make a initial end data connection (raw)
            String defConnectionLine = getDefaultConnectionLine(port);
            Connection connection = Connection.get(defConnectionLine);
            // reset connection on speed 115200 per download
            String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
            connection.setConnectionLine(resetConnectionLine);
            // prepare host frame
            HostFrame hf = new HostFrame(connection);
            // prepare device frame
            DeviceFrame df = new DeviceFrame(connection);

            // wait
            long timeS = System.currentTimeMillis();
            // The loop runs for at most 50 seconds. Each pass waits at least 52 ms, so that allows
            // roughly 960 echo attempts, and it ends early on a PID or a stopped monitor.
            while (System.currentTimeMillis() - timeS < 50000 && pid == null && !monitor.isStopped()){
                Log.debug(CLASS_NAME, "send " + new String(HostFrame.ECHO_B));
                hf.send(HostFrame.ECHO_B);                                  // send data request
                Thread.sleep(2);                                            // time for read data
                byte[] b = df.receive();                                    // receive response

                if(b.length > 0) {
                    // getPID returns null when the reply does not give a PID. A valid one is
                    // stored as a hex string, which ends the loop.
                    byte[] pidB = DeviceFrame.getPID(b);                // check if ok and return pid
                    if(pidB != null)
                        pid = SmartUtil.bytesToHex(pidB);
                }

                Thread.sleep(50);
            }

            // monitor
            if(pid != null) {
                // Once the PID is known, the first monitor is replaced by a wait monitor created
                // with false instead of true.
                ProgressUtil.stopMonitor(monitor);

                // create monitor
                monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));

                // send start app
                if (deleteConf) {
                    Log.debug(CLASS_NAME, "send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
                    hf.send(HostFrame.START_APP_AND_DELETE_B);

                    // The wait after the start command is read from the resource key as it is
                    // spelled, with a default of 8000 ms.
                    long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
                    Log.debug(CLASS_NAME, "force_device_connectiom_delete_conf_timeout: " + timeout);
                    Thread.sleep(timeout);

                    // start edit device
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    
                    // startEditDevice may close the dialog. On success, the original 9600 line is
                    // stored on the device as its pre-service connection line.
                    DeviceId deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null && deviceId.getDevice() != null)
                        ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);

                    return deviceId != null;
                } else {
                    Log.debug(CLASS_NAME, "send start app.:" + new String(HostFrame.START_APP_B));
                    hf.send(HostFrame.START_APP_B);

                    long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
                    Log.debug(CLASS_NAME, "force_device_connectiom_rs232_timeout: " + timeout);
                    Thread.sleep(timeout);

                    // start edit device
                    monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
                    
                    DeviceId deviceId = startEditDevice(connection, resetConnectionLine);
                    if (deviceId != null && deviceId.getDevice() != null)
                        ((DeviceMuseo)deviceId.getDevice()).setPreServiceConnectionLine(defConnectionLine);

                    return deviceId != null;
                }
            }

            // Reached when the loop ended without a PID, whether by timeout or by a stopped
            // monitor.
            return false;

        } catch(Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(t, x);
            return false;
        }finally {
            // stop monitor if is alive
            ProgressUtil.stopMonitor(monitor);
        }
    }

    /**
     * Finds the port the device comes up on by comparing port snapshots taken before and after the
     * start command.
     */
    private boolean resetHID() {
        // get start ports
        Vector startPorts = getPorts();

        Log.info(CLASS_NAME, "Number of startPorts =  " + startPorts.size());
        for(int i = 0; i < startPorts.size(); i++)
            Log.info(CLASS_NAME, "startPort[" + i + "] = " + startPorts.get(i));

        // Shares the dialog's HID task, so the start command goes to the device that discovery
        // found.
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(null, usbHidTask);

        try {
            // create monitor
            monitor = ProgressUtil.createModalProgressMonitor(parent, true, false);

            // send start app
            boolean ok = false;
            if (deleteConf)
                ok = ufHid.startAppAndDelete();
            else
                ok = ufHid.startApp();

            // monitor
            if(ok) {
                ProgressUtil.stopMonitor(monitor);

                // create monitor
                monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);

                // wait ending and send reconnect
                long timeout = ARes.getInt("force_device_connectiom_usb_hid_timeout", 8000);
                Log.debug(CLASS_NAME, "force_device_connectiom_usb_hid_timeout: " + timeout);
                Thread.sleep(timeout);

                // start connection
                monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));

                // get End ports
                Vector endPorts = getPorts();
                Log.info(CLASS_NAME, "Number of endPorts =  " + endPorts.size());
                for(int i = 0; i < endPorts.size(); i++)
                    Log.info(CLASS_NAME, "endPort[" + i + "] = " + endPorts.get(i));
                
                // remove startPort
                if(startPorts.size() > 0) {
                    if(endPorts.removeAll(startPorts)) {
                        Log.info(CLASS_NAME, "Number of endPorts, after the removing =  " + endPorts.size());
                        for(int i = 0; i < endPorts.size(); i++)
                            Log.info(CLASS_NAME, "endPort_afterRemoving[" + i + "] = " + endPorts.get(i));
                    }
                }
                else {
                    Log.info(CLASS_NAME, "StartPort size = 0. Number of endPorts =  " + endPorts.size()); 
                }

                if(endPorts.size() > 0) {
                    DeviceId deviceId = null;
                    // Only the first newly appeared port is tried; any others are ignored.
                    String newPort = (String)endPorts.get(0);

                    Log.debug(CLASS_NAME, "test device connection on port: " + newPort);
                    int waitConnection = ARes.getInt("force_device_connectiom_wait", 1000);
                    Log.debug(CLASS_NAME, "test device connection delay " + waitConnection + " ms.");
                    // Makes up to three attempts, each after waitConnection ms (1000 by default),
                    // so about 3 seconds plus identification time.
                    for(int n = 0; n < 3; n++) {
                        Thread.sleep(waitConnection);
                        Log.debug(CLASS_NAME, "test device connection  #" + n);

                        String connectionLine = getDefaultConnectionLine(newPort);
                        // Saved before the attempt so that doClose, in macro mode, closes this
                        // same line.
                        macroConnectionLine   = connectionLine;
                        Connection connection = Connection.get(connectionLine);
                        
                        // In macro mode the macro runs on the first attempt, with no
                        // identification read, and the method returns true at once.
                        if (getServicePortCommands()){
                            servicePortCommands.runServicePortCommandsMacro(connection);
                            return true;
                        }
                        
                        deviceId = startEditDevice(connection, connectionLine);
                        if(deviceId != null)
                            break;
                    }

                    return deviceId != null;
                }
                else {
                    // When no new port appears, the user is told, the dialog closes and true is
                    // returned.
                    monitor.stop();
                        
                    String text = LRes.getString("MUSEO_PROG_PORT_NOT_FOUND_LABEL");
                    JOptionPane.showMessageDialog(t, text, t.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    doClose(RET_OK);
                    // the dialog is already closed here, so no failure message follows
                    return true;
                }
            }

            return false;

        } catch(Exception x) {
            if (ufHid != null) {
                // For any exception other than IOException, an end command is sent over HID with
                // the arguments 5000 and 50. A failure there is only logged, so the original error
                // is still shown.
                if (!( x instanceof IOException )) {
                    try {
                        // send end command
                        ufHid.end(5000, 50);

                    } catch(Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
            }

            JException.showException(t, x);
            return false;
        }
        finally {
            // stop monitor if is alive
            ProgressUtil.stopMonitor(monitor);
        }
    }

    /**
     * Reads the identification over the connection. A blank or null id returns null, so resetHID
     * retries and resetCom reports failure. Otherwise a DeviceId with the given line is registered
     * and selected. In normal mode the dialog closes and the main frame switches to content 2. In
     * macro mode the macro runs and then the dialog closes.
     */
    public DeviceId startEditDevice(Connection connection, String resetConnectionLine) throws Exception {
        String id =  Connection.readIdentification(connection);

        if(StringUtils.isNotBlank(id)) {
            // set in WelcomeDeviceList
            Log.debug(CLASS_NAME, "id: " + id);
            DeviceId deviceId = new DeviceId(id, resetConnectionLine);
            WelcomeDeviceList.get().setDeviceId(deviceId);

            WelcomeDeviceList.get().setDeviceIdSelected(deviceId);

            if(getServicePortCommands() == false)
                doClose(RET_OK);

            // run button run service port commands
            if(getServicePortCommands()) {
                servicePortCommands.runServicePortCommandsMacro(connection);
                doClose(RET_OK);
            }
            else {
                // start edit device
                JFrameMain.jf.setContent(2, null);
            }

            return deviceId;
        }

        return null;
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * Matches initComponents but adds no window listener, which goes with the DO_NOTHING_ON_CLOSE
     * set in macro mode.
     */
    private void initComponentsWithoutButtonX() {

        jPanel = new JPanel();
        jPanel1 = new JPanel();
        cancelButton = new JButton();

        jPanel.setLayout(new BorderLayout());

        getContentPane().add(jPanel, BorderLayout.NORTH);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }

    private void initComponents() {
        jPanel = new JPanel();
        jPanel1 = new JPanel();
        cancelButton = new JButton();

        // Closing the window counts as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel.setLayout(new BorderLayout());

        getContentPane().add(jPanel, BorderLayout.NORTH);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }

    /**
     * In macro mode ForceClosing is set on the commands before the dialog closes with RET_CANCEL.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        if (servicePortCommands != null)
            servicePortCommands.ForceClosing = true;
        doClose(RET_CANCEL);
    }

    private void closeDialog(WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * If the macro monitor has reached its total steps, it is stopped and a completion message is
     * shown. The method then closes the serial connection, except for a plain USB-HID session,
     * ends the HID task and disposes the dialog.
     */
    private void doClose(int retStatus) {
        if (servicePortCommands != null && servicePortCommands.getMonitor() != null)
            if (servicePortCommands.getMonitor().CurrentStep >= servicePortCommands.getMonitor().TotalSteps){
                servicePortCommands.getMonitor().stop();
                JOptionPane.showMessageDialog(this, LRes.getString("MACRO_COMPLETED"), LRes.getString("ACT_MACRO.LABEL"), JOptionPane.INFORMATION_MESSAGE);
            }
        
        Log.debug(CLASS_NAME, "debug: close JDialogMuseoReset");

        returnStatus = retStatus;

        if(port != null) {
            // The serial connection is closed in macro mode or when a serial port is selected.
            if(servicePortCommands != null || !port.equals(USB_HID)) {
                try {
                    String defConnectionLine = "";

                    // clear line
                    if(servicePortCommands != null && macroConnectionLine.contentEquals("") == false)
                        defConnectionLine = macroConnectionLine;
                    else
                        defConnectionLine = getDefaultConnectionLine(port);

                    // force close connection
                    Connection connection = Connection.get(defConnectionLine);
                    DeviceManagerList.get().closeConnection(connection);
                }catch(Exception ex) {
                    // Failures while closing are only logged, so the dialog always goes on to
                    // close.
                    Log.debug(CLASS_NAME, "upgr. firmw: " + ex.getMessage());
                }
            }
        }
        try {
            // Ends the HID task with 5000 and 50 and suspends discovery. Errors are logged, and
            // hiding and disposing still happen.
            usbHidTask.end(5000, 50);
            usbHidTask.setSuspendFind(true);
        } catch(Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        // Hiding the dialog releases a blocked modal setVisible call in openJDialogMuseoReset.
        setVisible(false);
        dispose();
    }

    private JPanel jPanel;
    private JPanel jPanel1;
    private JButton cancelButton;

    /**
     * Stays RET_CANCEL until doClose sets it.
     */
    private int returnStatus = RET_CANCEL;

    /**
     * Opens the dialog in normal mode over a new frame when none is given. Closing the window
     * exits the JVM.
     */
    public static void testW(JFrame jFrame) {
        if(jFrame == null)
            jFrame = new JFrame();

        try {
            JDialogMuseoReset dialog = new JDialogMuseoReset(jFrame, true, null);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            dialog.setVisible(true);
        } catch(Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Standalone entry point that calls testW with no frame.
     */
    public static void main(String args[]) {
        testW(null);
    }
    
}
