/*
 * A modal dialog for live image capture from a Museo device: three toggle buttons or a typed
 * command choose a capture mode, two sliders set brightness and contrast, and each image the read
 * task reports is shown in a new tab. All device traffic goes through one ReadImageTaskMuseo built
 * at the end of init, and imageReadyAction is its callback. The field captureMode links them:
 * sendCommand writes it, and setButtonIcon(null), changeExposureValue and the logging read it. A
 * caller must run start (or start2) before capturing and the matching stop afterwards, because the
 * pairs switch the device between configuration and reading. A static main and getImage run one
 * capture from the console without the dialog.
 */
package legacy.smart.swing.component;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.imagevisualizer.ImageVisualizer;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;

/**
 * Modal because both constructors pass true to super; build it through the static get methods.
 */
public class JViewImageMuseoPanel extends JDialog {

    private static final String CLASS_NAME = JViewImageMuseoPanel.class.getSimpleName();
    private CloseableTabbedPane jTP;
    private JTextField jTextFieldSend;
    private Connection connection;
    private ReadImageTaskMuseo readImageTask;
    private DeviceManager deviceManager;
    private DeviceMuseo deviceMuseo;
    private Window parent;
    /**
     * Created for each received image in imageReady and stopped in its finally block, so it only
     * lives while one image is read and rendered.
     */
    private JmProgressMonitor monitor = null;
    private ImageIcon imageViewIcon = JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE"));
    private ImageIcon imageViewIcomRun = JUtil.getIcon("image_view_run.gif");
    private JToggleButton jButtonAuto = new JToggleButton();
    private JToggleButton jButtonOnTrigger = new JToggleButton();
    private JToggleButton jButtonOnDecode = new JToggleButton();

    /**
     * Last mode code sent through sendCommand. It starts as "40", the code the toggle buttons send
     * when deselected, so no button shows as running at first.
     */
    private String captureMode = "40";
    /**
     * Set by old_start or start2 when they change the device interface, and read by old_stop or
     * stop2 to decide whether to send it back.
     */
    private boolean nonUsbComOrRS232Std = false;
    /**
     * Set only by start2, as the interface reply without its first two characters; stop2 appends
     * it to "$HA" to restore the device.
     */
    private String intefaceStart = null;
    /**
     * Last committed slider values, in the slider range -100 to 100. The change listener compares
     * against them so the device is updated only when a value really changes.
     */
    private int brightness = 0;
    private int contrast = 0;
    private JSlider jSlBrightness;
    private JSlider jSlContrast;
    private JLabel jLBrightness;
    private JLabel jLContrast;
    private JLabel jLBrightnessValue;
    private JLabel jLContrastValue;
    private String labelBrightness;
    private String labelContrast;
    /**
     * Callback handed to the ReadImageTaskMuseo in init. Only imageReady does any work; the video
     * and addImage hooks are empty.
     */
    private ImageReadyAction imageReadyAction = new ImageReadyAction() {
        @Override
        public void showVideoToWeb(String imgString) {
        }

        // Runs the whole read, render and cool-down sequence behind a modal progress monitor. It
        // always resets the button icons from captureMode and closes the monitor in finally, even
        // when reading fails.
        @Override
        public void imageReady() {
            byte[] rxByte = null;

            try {
                // Assigned to the field, not to a local, so the anonymous progress callback below
                // can update it while getImage runs.
                monitor = ProgressUtil.createModalProgressMonitor(parent);
                monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                Log.info(CLASS_NAME, "start read image");
                // The progress callback puts the running count into the label, for example "(3)".
                // isStopped always returns false, so the user cannot cancel a read.
                rxByte = readImageTask.getImage(new ProgressMonitorInterface() {
                    @Override
                    public void setCurrent(String status, int current) {
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
                    }

                    @Override
                    public void setCurrent(String status) {
                    }

                    @Override
                    public boolean isStopped() {
                        return false;
                    }

                    @Override
                    public boolean isConsole() {
                        return true;
                    }
                });
                // Reading finished
                long timeS = System.currentTimeMillis();
                monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
                Log.info(CLASS_NAME, "rendering image of " + rxByte.length);

                ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);
                int numTab = jTP.getTabCount();
                // The welcome tab sits at index 0 and is never removed. With ten tabs (welcome
                // plus nine images), the oldest image at index 1 goes first, so after the add
                // there are ten tabs again.
                if (numTab >= 10) {
                    jTP.removeTabAt(1);
                }
                jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "." + iview.getFormat(), iview);
                // The new tab is named by wall-clock time plus the format the visualizer detected,
                // and it is selected right away so the latest image is visible.
                jTP.setSelectedIndex(jTP.getTabCount() - 1);
                iview.setTab(jTP);
                iview.setFit();

                // Wait until the device accepts the next image request
                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
                // timeS was taken right after the read ended, so this loop waits until IMG_RQ_TOUT
                // ms have passed since then, checking every 50 ms. Rendering time counts toward
                // the wait, and the monitor stays modal until it is over.
                while (System.currentTimeMillis() - timeS < ReadImageTaskMuseo.IMG_RQ_TOUT) {
                    Thread.sleep(50);
                }
            } catch (Exception ex) {
                JException.showException(ex);
                return;
            } finally {
                setButtonIcon(null);
                ProgressUtil.stopMonitor(monitor);
            }
        }

        @Override
        public void updateVideoImage(Image imageToShow) {
        }

        @Override
        public void addImage(byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo) {
        }

        @Override
        public void errorHandling(String errMsg) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };

    /**
     * Uses the window ActiveWindowTracker finds as owner. A Frame gets the Frame constructor; any
     * other window is cast to Dialog.
     */
    public static JViewImageMuseoPanel get(DeviceManager _deviceManager) throws Exception {

        Window window = ActiveWindowTracker.findActiveWindow();

        if (window instanceof Frame) {
            return new JViewImageMuseoPanel((Frame) window, _deviceManager);
        } else {
            return new JViewImageMuseoPanel((Dialog) window, _deviceManager);
        }
    }

    /**
     * Same Frame-or-Dialog choice, with a window the caller supplies.
     */
    public static JViewImageMuseoPanel get(Window window, DeviceManager _deviceManager) throws Exception {

        if (window instanceof Frame) {
            return new JViewImageMuseoPanel((Frame) window, _deviceManager);
        } else {
            return new JViewImageMuseoPanel((Dialog) window, _deviceManager);
        }
    }

    protected JViewImageMuseoPanel(Frame parent, DeviceManager _deviceManager)
            throws Exception {
        super(parent, true);
        this.parent = parent;
        init(_deviceManager);
    }

    protected JViewImageMuseoPanel(Dialog parent, DeviceManager _deviceManager)
            throws Exception {
        super(parent, true);
        this.parent = parent;
        init(_deviceManager);
    }

    /**
     * The order matters: the device and connection must exist before any panel is built, and
     * readImageTask is created last, after jTP is in place for the callback to fill.
     */
    private void init(DeviceManager _deviceManager) throws Exception {

        deviceManager = _deviceManager;
        connection = deviceManager.getDevice().getConnection();
        // The device from deviceManager must be a DeviceMuseo, or this cast throws and no dialog
        // is built.
        deviceMuseo = (DeviceMuseo) deviceManager.getDevice();

        initComponents();

        getContentPane().setLayout(new BorderLayout());
        setMinimumSize(new Dimension(1, 1));

        jTP = new CloseableTabbedPane();

        JPanel jpWelcome = new JPanel(new BorderLayout());
        String welcomeString = LRes.getString("IMAGEVISUALIZER_TITLE_MUSEO");
        JLabel jlWelcome = new JLabel(welcomeString);
        jlWelcome.setHorizontalAlignment(JLabel.CENTER);
        jpWelcome.add(jlWelcome, BorderLayout.CENTER);
        // The welcome tab has an empty title and only an icon. imageReady relies on it staying at
        // index 0.
        jTP.addTab("", JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")), jpWelcome);

        getContentPane().add(jTP, BorderLayout.CENTER);
        getContentPane().add(getTerminalPane(), BorderLayout.SOUTH);
        getContentPane().add(getCommandPane(), BorderLayout.NORTH);

        setTitle(" " + welcomeString);
        readImageTask = new ReadImageTaskMuseo(connection, imageReadyAction);
    }

    private JComponent getCommandPane() {

        // Four columns are filled in order per row: name label, value label, slider (at least
        // 400px wide) and reset button. So the eight appends below give exactly one brightness row
        // and one contrast row.
        FormLayout layout = new FormLayout("right:pref, 3dlu,  right:pref, 3dlu, left:max(p;400px), 3dlu, left:pref, ");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        JPanel buttonPanel = builder.getPanel();

        labelBrightness = LRes.getString("CAPTUREIMAGE_BRIGHTNESS");
        labelContrast = LRes.getString("CAPTUREIMAGE_CONTRAST");
        jLBrightness = new JLabel(labelBrightness + ": ");
        jLContrast = new JLabel(labelContrast + ": ");

        String LabelResetValue = LRes.getString("CAPTUREIMAGE_RESET_VALUE");

        JButton jbResetBrig = new JButton(LabelResetValue, JUtil.getIcon("reset_value.gif"));
        // Setting the slider to 0 fires its change listener, which commits and sends the new value
        // when it differs from the stored one. The reset goes through the same path as dragging.
        jbResetBrig.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jSlBrightness.setValue(0);
            }
        });
        JButton jbResetContrast = new JButton(LabelResetValue, JUtil.getIcon("reset_value.gif"));
        jbResetContrast.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jSlContrast.setValue(0);
            }
        });

        // Both value labels start from the stored fields, which are 0 when the panel is built, so
        // each shows " 00%".
        jLBrightnessValue = new JLabel(makeLabelExposure(brightness));
        jLContrastValue = new JLabel(makeLabelExposure(contrast));

        jLBrightnessValue.setFont(new Font("Courier New", 0, 13)); // NOI18N
        jLContrastValue.setFont(new Font("Courier New", 0, 13)); // NOI18N

        // Both sliders must exist before the labels are updated, because the shared listener reads
        // jSlBrightness and jSlContrast whichever slider fires.
        jSlBrightness = createJSlider();
        jSlContrast = createJSlider();

        builder.append(jLBrightness);
        builder.append(jLBrightnessValue);
        builder.append(jSlBrightness);
        builder.append(jbResetBrig);
        builder.append(jLContrast);
        builder.append(jLContrastValue);
        builder.append(jSlContrast);
        builder.append(jbResetContrast);

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return buttonPanel;
    }

    /**
     * Builds a fixed-width signed percentage. The absolute value is padded to at least two digits,
     * then a sign or a space is put in front: 5 gives "+05%", -7 gives "-07%", 0 gives " 00%",
     * -100 gives "-100%".
     */
    private String makeLabelExposure(int value) {
        String vs;
        vs = "" + Math.abs(value);
        vs = org.apache.commons.lang.StringUtils.leftPad(vs, 2, "0");
        if (value == 0) {
            vs = " " + vs;
        } else if (value < 0) {
            vs = "-" + vs;
        } else {
            vs = "+" + vs;
        }
        vs += "%";
        return vs;
    }

    /**
     * With debugForm true the form is built on a FormDebugPanel, which shows the layout grid; this
     * class always passes false.
     */
    protected DefaultFormBuilder getFormBuilder(FormLayout layout, boolean debugForm) {
        DefaultFormBuilder builder;
        if (debugForm) {
            builder = new DefaultFormBuilder(layout, new FormDebugPanel());
        } else {
            builder = new DefaultFormBuilder(layout);
        }
        return builder;
    }

    /**
     * Each slider runs from -100 to 100 and starts at 0, with major ticks every 25 and minor ticks
     * every 5. The preferred and minimum widths are both set to 400 so the form column keeps its
     * size.
     */
    private JSlider createJSlider() {
        JSlider jSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
        jSlider.setMajorTickSpacing(25);
        jSlider.setMinorTickSpacing(5);
        jSlider.setPaintTicks(true);
        jSlider.setPaintLabels(true);

        Dimension dim = jSlider.getPreferredSize();
        dim.width = 400;
        jSlider.setPreferredSize(dim);
        jSlider.setMinimumSize(dim);

        // One listener class serves both sliders, so it always reads both sliders instead of using
        // the event source.
        jSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                int _brightness = brightness;
                int _contrast = contrast;

                // The text labels follow the thumb on every event, even during a drag, while the
                // stored values below change only when a drag ends.
                jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
                jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));
                // A slider that is still being dragged keeps its old stored value, so a drag
                // results in one device update and not one per pixel.
                if (!jSlBrightness.getValueIsAdjusting()) {
                    _brightness = jSlBrightness.getValue();
                }
                if (!jSlContrast.getValueIsAdjusting()) {
                    _contrast = jSlContrast.getValue();
                }
                // Only a real change reaches the device; releasing a thumb at the same value sends
                // nothing.
                if (_brightness != brightness || _contrast != contrast) {

                    contrast = _contrast;
                    brightness = _brightness;

                    jLContrastValue.setText(makeLabelExposure(jSlContrast.getValue()));
                    jLBrightnessValue.setText(makeLabelExposure(jSlBrightness.getValue()));
                    changeExposureValue();
                }
            }
        });

        return jSlider;
    }

    /**
     * Clears all three toggles to the idle icon first, so at most one button looks active
     * afterwards. A non-null command picks the button to show as running. With null, captureMode
     * picks it, and only "11" and "21" turn a button on; "00" leaves Auto idle.
     */
    private void setButtonIcon(String command) {
        jButtonAuto.setIcon(imageViewIcon);
        jButtonOnTrigger.setIcon(imageViewIcon);
        jButtonOnDecode.setIcon(imageViewIcon);
        jButtonAuto.setSelected(false);
        jButtonOnTrigger.setSelected(false);
        jButtonOnDecode.setSelected(false);
        if (command == null) {
            if (captureMode.equals("00")) {
                jButtonAuto.setIcon(imageViewIcon);
                jButtonAuto.setSelected(false);
            } else if (captureMode.equals("11")) {
                jButtonOnTrigger.setIcon(imageViewIcomRun);
                jButtonOnTrigger.setSelected(true);
            } else if (captureMode.equals("21")) {
                jButtonOnDecode.setIcon(imageViewIcomRun);
                jButtonOnDecode.setSelected(true);
            }
        } else {
            if (command.equals("00")) {
                jButtonAuto.setIcon(imageViewIcomRun);
                jButtonAuto.setSelected(true);
            } else if (command.equals("11")) {
                jButtonOnTrigger.setIcon(imageViewIcomRun);
                jButtonOnTrigger.setSelected(true);
            } else if (command.equals("21")) {
                jButtonOnDecode.setIcon(imageViewIcomRun);
                jButtonOnDecode.setSelected(true);
            }
        }
    }

    /**
     * Builds the bottom row of mode buttons and the free-text field. All of them send through
     * sendCommand, which stores the code in captureMode.
     */
    private JComponent getTerminalPane() {
        jTextFieldSend = new JTextField();
        jTextFieldSend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String text = jTextFieldSend.getText();
                // Pressing Enter in an empty field sends a lone carriage return, which also
                // becomes captureMode.
                if (text == null || text.length() == 0) {
                    text = "\r";
                }
                sendCommand(text);
            }
        });
        jButtonAuto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JToggleButton jb = (JToggleButton) evt.getSource();
                // Selecting a toggle sends its mode code ("00" here, "11" and "21" below);
                // deselecting any of them sends "40".
                String cmd = jb.isSelected() ? "00" : "40";
                sendCommand(cmd);
            }
        });
        jButtonOnTrigger.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JToggleButton jb = (JToggleButton) evt.getSource();
                String cmd = jb.isSelected() ? "11" : "40";
                sendCommand(cmd);
            }
        });
        jButtonOnDecode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JToggleButton jb = (JToggleButton) evt.getSource();
                String cmd = jb.isSelected() ? "21" : "40";
                sendCommand(cmd);
            }
        });

        setButtonIcon(null);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        jButtonAuto.setText(LRes.getString("IMAGE_CAPTURE_AUTO"));
        buttonPane.add(jButtonAuto);
        jButtonOnTrigger.setText(LRes.getString("IMAGE_CAPTURE_TRIGGER"));
        buttonPane.add(jButtonOnTrigger);
        jButtonOnDecode.setText(LRes.getString("IMAGE_CAPTURE_DECODE"));
        // The on-decode button is left out of the panel when the configuration flag is set, but
        // its listener and icon updates still run.
        if (!deviceManager.getConf().disableOnDecodeLabel) {
            buttonPane.add(jButtonOnDecode);
        }
        buttonPane.add(jTextFieldSend);
        return buttonPane;

    }

    /**
     * Passes the committed values to the read task. In trigger ("11") or decode ("21") mode it
     * sends the mode again so the device keeps capturing; in other modes only the stored values
     * change.
     */
    private void changeExposureValue() {
        Log.info(CLASS_NAME, "changeExposureValue: " + brightness + ", " + contrast);
        Log.info(CLASS_NAME, "captureMode: " + captureMode);
        readImageTask.setContrastAndBrightness(contrast, brightness);
        if (captureMode.equals("21") || captureMode.equals("11")) {
            sendCommand(captureMode);
        }
    }

    /**
     * captureMode is stored at once, before the background send, so later setButtonIcon(null)
     * calls and exposure changes see the new mode even if the send fails.
     */
    private void sendCommand(final String command) {
        captureMode = command;
        SwingWorker worker = new SwingWorker() {

            @Override
            public Object construct() {
                try {
                    try {
                        // Every command is sent after a "40", so the device always gets the stop
                        // code first; for a deselect this means "40" is sent twice.
                        readImageTask.sendMsg("40");
                        readImageTask.sendMsg(command);
                    } catch (Exception ex) {

                        // Send errors are only shown to the user; captureMode and the buttons
                        // already reflect the command.
                        JException.showException(ex);
                    }

                } finally {

                }
                Log.info(CLASS_NAME, "sendCommand end");
                return null;
            }
        };
        worker.start();
        // Runs on the calling thread right after the worker starts, so the buttons change without
        // waiting for the device to answer.
        setButtonIcon(command);
    }

    /**
     * Sets both stored values to 0 and pushes them to the read task. The sliders and their labels
     * are not moved, so they can still show the earlier values.
     */
    public void resetBC() {
        contrast = 0;
        brightness = 0;
        Log.info(CLASS_NAME, "changeExposureValue: " + brightness + ", " + contrast);
        Log.info(CLASS_NAME, "captureMode: " + captureMode);
        readImageTask.setContrastAndBrightness(contrast, brightness);
    }

    /**
     * Leaves configuration, starts reading, then sends neutral exposure values. Pair it with stop.
     */
    public void start() throws Exception {
        deviceMuseo.exitConfigLight();
        readImageTask.startRead();
        resetBC();
    }

    /**
     * Undoes start in reverse order: stops the reader, clears exposure, sends the stop code "40"
     * and puts the device back into configuration.
     */
    public void stop() throws Exception {
        readImageTask.stopRead();
        resetBC();
        readImageTask.sendMsg("40");
        deviceMuseo.enterConfig();
    }

    /**
     * Queries the interface setting first. If the reply contains "35", it records that the
     * interface was changed so old_stop can send "$HA35" back.
     */
    public void old_start() throws Exception {

        String interfaceSelected = connection.sendReceive("$hA");
        if (StringUtils.contains(interfaceSelected, "35")) {
            nonUsbComOrRS232Std = true;
            connection.sendReceive("$HA47");
        }
        // "$HA47" is sent whatever the reply was, so after the "35" case it goes out twice.
        connection.sendReceive("$HA47");
        deviceMuseo.exitConfigLight();
        Log.info(CLASS_NAME, "test connection");
        connection.sendReceive(CmdList.SW_RELEASE);
        readImageTask.startRead();
        resetBC();
    }

    /**
     * Counterpart of old_start; it restores "$HA35" only when old_start saw "35".
     */
    public void old_stop() throws Exception {
        readImageTask.stopRead();
        resetBC();
        readImageTask.sendMsg("40");
        deviceMuseo.enterConfig();
        if (nonUsbComOrRS232Std) {
            connection.sendReceive("$HA35");
        }
    }

    /**
     * Like start, but first saves the current interface and may switch it. stop2 uses the saved
     * value to restore it.
     */
    public void start2() throws Exception {

        String interfaceSelected = connection.sendReceive("$hA");
        Log.info(CLASS_NAME, "interfaceSelected: " + interfaceSelected);
        // The switch happens only when the reply contains neither "05" nor "47".
        if (!StringUtils.contains(interfaceSelected, "05") && !StringUtils.contains(interfaceSelected, "47")) {
            // Removes the first two characters of the reply; the rest is what stop2 sends after
            // "$HA".
            intefaceStart = interfaceSelected.substring(2);
            Log.info(CLASS_NAME, "interfaceSelected non USB-COM o Rs232: " + intefaceStart);
            nonUsbComOrRS232Std = true;

            // If the PC mode is not standard USB-COM or RS232,
            // set the reader to standard USB-COM or RS232
            List<String> usbInterfaceList = Arrays.asList("47", "45", "44", "35", "2B", "2C");
            // The shortened form of the reply is looked up in the list: a match sends
            // "$HA47", anything else sends "$HA05".
            if (usbInterfaceList.contains(intefaceStart)) {
                Log.info(CLASS_NAME, "interfaccia tipo usb");
                connection.sendReceive("$HA47");
            } else {
                Log.info(CLASS_NAME, "interfaccia tipo RS 232");
                connection.sendReceive("$HA05");
            }
        }
        deviceMuseo.exitConfigLight();
        readImageTask.startRead();
        resetBC();
    }

    /**
     * Same teardown as stop, plus the interface restore when start2 changed it.
     */
    public void stop2() throws Exception {
        readImageTask.stopRead();
        resetBC();
        readImageTask.sendMsg("40");
        deviceMuseo.enterConfig();
        if (nonUsbComOrRS232Std) {
            connection.sendReceive("$HA" + intefaceStart);
        }
    }

    /**
     * Adds an empty toolbar at the north edge. init then replaces the content layout and puts the
     * command pane at the north edge.
     */
    private void initComponents() {

        jToolBar1 = new JToolBar();

        getContentPane().add(jToolBar1, BorderLayout.NORTH);

    }

    /**
     * Console test of one capture: it opens a connection in Museo mode, sends an initial command,
     * clears the receive buffer, then sends the capture command.
     */
    public static void main(String[] args) throws Exception {
        try {
            Connection connection = null;
            boolean usb = true;
            if (usb) {

                connection = Connection.get("RS232:COM6:9600:N:8:1");
                connection.setUSBCOM();
            } else {
                connection = Connection.get("RS232:COM6:9600:N:8:1");
            }
            connection.setMuseo(true);
            String tx = "$*$!";
            String respone = connection.sendReceive(tx);
            Log.info(CLASS_NAME, tx + ": " + respone);

            connection.clearRx(-1L);

            String HOST_CMD_CAPTURE = "x";
            String HOST_CMD_CAPTURE_ON_TRIGGER = "y";
            String HOST_CMD_CAPTURE_ON_DECODE = "w";
            String HOST_CMD_IMG_TX = "z";
            String IMG_RDY_MSG = "IRDY";

            int IMG_CAPTURE_TOUT = 5000;
            int IMG_RQ_TOUT = 2000;

            // Runs a single pass; the counter only shows up in the log lines.
            for (int i = 0; i < 1; i++) {

                connection.send(HOST_CMD_CAPTURE);
                long time = System.currentTimeMillis();
                long timeout = IMG_CAPTURE_TOUT;
                // The five-second capture timeout set above is overridden here, so the wait for
                // the ready message lasts up to 10 seconds.
                timeout = 10000;
                boolean imageReady = false;

                // Polls every 250 ms and stops at the first received chunk that begins with the
                // ready message. If the time runs out, no image is requested.
                while (!imageReady && ((System.currentTimeMillis() - time) < timeout)) {
                    byte[] b = connection.receive();
                    if (b != null) {
                        String bs = new String(b);
                        Log.info(CLASS_NAME, i + " bs: " + bs);
                        if (bs.startsWith(IMG_RDY_MSG)) {
                            imageReady = true;
                        }
                    }
                    Thread.sleep(250);
                }
                if (imageReady) {

                    connection.send(HOST_CMD_IMG_TX);
                    byte[] image = null;
                    ProgressMonitorInterface monitor = SafeMonitor.getSafeMonitor(null);

                    // A plain serial link uses the XM1K transfer on HHRSerial; a USB-COM link
                    // reads through getImage.
                    if (!connection.isUSBCOM()) {
                        ((HHRSerial) connection).startXM1KMuseo2D();
                        image = ((HHRSerial) connection).receiveXM1K(monitor);
                    } else {
                        image = getImage(null, connection);
                    }
                    Log.info(CLASS_NAME, "image: " + image.length);
                    // The raw bytes are written to a file before being decoded, and the decoded
                    // image is then saved again through ImageVisualizer.
                    FileUtil.writeByteFully(new File("c://temp/SampleClient/Gryphon_GD44xxR96_xxxx.bmp"), image);

                    ImageVisualizer imageVisualizer = new ImageVisualizer(image);
                    String format = imageVisualizer.getFormat();
                    Log.info(CLASS_NAME, "format: " + format);
                    imageVisualizer.saveFile("c://temp/SampleClient/imageV.bmp");
                }

            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } finally {
            // Exits the JVM on success or failure; errors are only logged by their message.
            System.exit(0);
        }

    }

    /**
     * Reads one complete image with connection.receiveImage and logs its size. A null monitor is
     * replaced through SafeMonitor.
     */
    public static byte[] getImage(ProgressMonitorInterface monitor, Connection connection) throws Exception {
        byte[] image = null;
        monitor = SafeMonitor.getSafeMonitor(monitor);

        Log.info(CLASS_NAME, "image read by connection.receiveImage()");
        image = connection.receiveImage();
        Log.info(CLASS_NAME, "image read: " + image.length);
        return image;
    }


    private JToolBar jToolBar1;

}
