/*
 * Dialog shown when no configuration exists for a given DeviceId. It offers three ways on: pick a
 * similar device and release from the repository (RET_DEVICE_LIKE, read back through
 * getDeviceIdSelcted), load an xml or zip file, or download files, the last two closing with
 * RET_NEW_CONFIG. Cancel, the window close box and Enter on Cancel give RET_CANCEL, which is also
 * the status before any close. Every exit goes through doClose, and the caller reads
 * getReturnStatus afterwards. initComponents must run first, because addButtonKeyListeners and
 * makeSelectConfigPanel use the buttons and jPanel1 it creates.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;

public class JDeviceConfigNotFoundDialog extends JDialog {

    private static final String CLASS_NAME = JDeviceConfigNotFoundDialog.class.getSimpleName();

    /**
     * Return statuses stored by doClose and read through getReturnStatus.
     */
    public static final int RET_CANCEL = 0;
    public static final int RET_DEVICE_LIKE = 1;
    public static final int RET_NEW_CONFIG = 2;

    /**
     * The device that has no configuration: it is named in the header, keys the XMLFOR_ preference
     * and is the target that file loading and download create a configuration for.
     */
    private DeviceId deviceId;

    private JComboBox jcSelectDevice;
    private JComboBox jcSelectSwRelease;
    /**
     * The similar device chosen by the user or by setDefaultLikeDevice; while it is null, OK shows
     * a message instead of closing.
     */
    private DeviceId deviceIdSelected = null;

    Frame parent;

    public JDeviceConfigNotFoundDialog(DeviceId _deviceId, Frame _parent, boolean modal) {

        super(_parent, modal);

        jcSelectDevice = new JComboBox();
        jcSelectSwRelease = new JComboBox();

        parent = _parent;
        deviceId = _deviceId;

        // The order matters: the buttons must exist before key listeners are added, and jPanel1
        // before makeSelectConfigPanel appends it.
        initComponents();
        addButtonKeyListeners();
        setTitle(" " + ARes.getApplicationNameAndVersion());

        // HTML label so the message and the DeviceId's string form render bold, with a break line
        // after them.
        JLabel jlConfNotFound = new JLabel("<html><b>" + LRes.getString("CONFIG_DEVICE_NOT_FOUND_LABEL") + " " + deviceId + "</b><br></br></html>");
        jlConfNotFound.setHorizontalAlignment(JLabel.CENTER);

        JPanel jpSelection = makeSelectConfigPanel();

        CellConstraints cc = new CellConstraints();
        // One centered content column between two 50px margins; each component gets its own
        // appended row, with blank labels as vertical spacers.
        FormLayout layout = new FormLayout("50px, c:p, 50px");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);

        builder.appendRow("top:p");
        builder.add(new JLabel(" "), cc.xy(2, 1));

        builder.appendRow("top:p");
        builder.add(jlConfNotFound, cc.xy(2, 2));

        builder.appendRow("top:p");
        builder.add(new JLabel(" "), cc.xy(2, 3));

        builder.appendRow("top:p");
        builder.add(jpSelection, cc.xy(2, 4));

        getContentPane().add(builder.getPanel(), BorderLayout.CENTER);

        pack();
    }

    /**
     * Preselects the first repository entry as the similar device so OK can close without a user
     * choice; a null or empty list leaves the selection unchanged.
     */
    public void setDefaultLikeDevice() {

        DeviceId deviceId = null;
        List<DeviceId> deviceIds = ConfigRepository.get().getRepositoryEntryList();
        if (deviceIds != null && !deviceIds.isEmpty()) {
            deviceIdSelected = deviceIds.get(0);
            Log.info(CLASS_NAME, "deviceIdSelcted: " + deviceIdSelected.getName());
        }

    }

    /**
     * @return
     */
    private JPanel makeSelectConfigPanel() {

        Map deviceRepMap = ConfigRepository.get().getRepository();
        JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LIKE_LABEL"));
        JLabel jlSelectSwRelease = new JLabel(LRes.getString("CHOOSE_DEVICE_RELEASE_LIKE_LABEL"));

        // populate by ProductName
        jcSelectDevice.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                if (jcSelectDevice.getSelectedIndex() == 0) {
                    jcSelectSwRelease.removeAllItems();
                    return;
                }

                String deviceName = (String) jcSelectDevice.getSelectedItem();
                // The combo lists product names, while this map is looked up by the same string,
                // so the lookup relies on product names matching the map's keys.
                List devices = (List) deviceRepMap.get(deviceName);
                List swReleases = new ArrayList();
                Iterator it = devices.iterator();
                while (it.hasNext()) {
                    DeviceId repE = (DeviceId) it.next();
                    swReleases.add(repE.getFirmwareRelease());
                }
                // Descending version order, so the first entry is the newest release; numeric parts
                // are compared by value.
                Collections.sort(swReleases, JChooseDevice::compareRelease);
                // reverse order
                Collections.reverse(swReleases);
                jcSelectSwRelease.setModel(new DefaultComboBoxModel<>(new Vector(swReleases)));

                // Selecting index 0 fires the release listener, which resolves deviceIdSelected for
                // the newest release.
                jcSelectSwRelease.setSelectedIndex(0);

            }

        });
        jcSelectSwRelease.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                String deviceName = (String) jcSelectDevice.getSelectedItem();
                String swReleases = (String) jcSelectSwRelease.getSelectedItem();

                // Each release choice replaces deviceIdSelected with the repository entry for this
                // product and release.
                deviceIdSelected = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);

            }

        });
        // Per-device preference holding "product;release". For "A;1.2" the split gives two parts:
        // selecting A fires the device listener and fills the releases, then selecting 1.2
        // resolves deviceIdSelected. A stored value missing from the lists changes nothing, and a
        // split of any other length leaves the placeholder shown without firing a listener.
        String XMLFOR_ = AppPreference.get().getProperty("XMLFOR_" + deviceId.getName(), "");
        Vector devices = new Vector();
        List<DeviceId> dList = ConfigRepository.get().getRepositoryEntryList();
        for (DeviceId repE : dList) {
            // Several repository entries can share a product, so names are added only once before
            // sorting.
            if (!devices.contains(repE.getProductName())) {
                devices.add(repE.getProductName());
            }
        }
        Collections.sort(devices);
        // Placeholder at index 0, which the device listener treats as clearing the release list.
        devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
        jcSelectDevice.setModel(new DefaultComboBoxModel<>(devices));
        if (StringUtils.isNotBlank(XMLFOR_)) {
            String[] split = StringUtils.split(XMLFOR_, ";");
            if (split.length == 2) {
                jcSelectDevice.setSelectedItem(split[0]);
                jcSelectSwRelease.setSelectedItem(split[1]);
            }
        } else {
            jcSelectDevice.setSelectedIndex(0);
        }

        JButton jbOpenByFile = new JButton(JUtil.getIcon("open.gif"));
        jbOpenByFile.setText(LRes.getString("LOAD_BY_FILE_LABEL"));
        jbOpenByFile.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                String[] exts = {"xml", "zip"};
                final File file = JUtil.getFileOpen(exts, "xml, zip", null);
                if (file != null) {
                    SwingWorker worker = new SwingWorker() {

                        @Override
                        public Object construct() {

                            JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                            try {
                                String ext = FileUtil.getExtension(file);
                                // An xml file is tested directly; a zip is unpacked first and
                                // searched for its xml. createRepository is reached only if
                                // testFile did not throw.
                                if ("xml".equalsIgnoreCase(ext)) {
                                    ConfigurationRW.testFile(file.getAbsolutePath(), deviceId);
                                } else if ("zip".equalsIgnoreCase(ext)) {
                                    String destinationname = ZipUtil.doUnzipFiles(file);
                                    String xml = ConfigRepository.get().searchXML(new File(destinationname));
                                    ConfigurationRW.testFile(xml, deviceId);
                                }
                                ConfigRepository.get().createRepository(deviceId, file);
                                doClose(RET_NEW_CONFIG);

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
            }

        });

        JButton jbOpenByIntenet = new JButton(JUtil.getIcon("load_by_internet.gif"));
        jbOpenByIntenet.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                SwingWorker worker = new SwingWorker() {

                    @Override
                    public Object construct() {

                        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
                        try {
                            Updater u = new Updater();

                            // The local target directory is built under the application data path
                            // from the repository's directory name for deviceId; the Updater then
                            // lists the server files and tests which ones need fetching.
                            String dirConfig = ConfigRepository.get().getDirNameFor(deviceId);
                            String dirToUpdate = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" + dirConfig);
                            u.getServerFileList(dirToUpdate, "");
                            u.testServerFileList(true);
                            int n = u.fileToUpdate.size();
                            // No files to fetch means the server has no configuration for this
                            // device; the SmartException carries a localized message naming it and
                            // is caught below.
                            if (n == 0) {
                                Object[] arguments = {deviceId.getName()};
                                String text = MessageFormat.format(LRes.getString("HTTP_NOT_FOUND_CONFIGURATION"), arguments);
                                throw new SmartException(text, 2);

                            }
                            // After the download the repository is reloaded so it sees the new
                            // files, and the device info is registered before closing with
                            // RET_NEW_CONFIG.
                            u.downloadUpdates();
                            ConfigRepository.get().reload();
                            ConfigRepository.get().setDeviceIdInfo(deviceId);
                            doClose(RET_NEW_CONFIG);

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

        });
        jbOpenByIntenet.setText(LRes.getString("LOAD_BY_FILE_INTERNET"));

        // Both buttons get a 250px width, and both take their height from the file button.
        jbOpenByFile.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));
        jbOpenByIntenet.setPreferredSize(new Dimension(250, jbOpenByFile.getPreferredSize().height));

        CellConstraints cc = new CellConstraints();
        // Single left-aligned column that stacks the two load buttons, a blank row, the selector
        // grid and the OK/Cancel panel.
        FormLayout layout = new FormLayout("l:p");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);

        builder.append(jbOpenByFile);
        builder.append(jbOpenByIntenet);

        // faccio disporre su 3 colonne
        FormLayout layoutL = new FormLayout("left:min(p;250px), 10px, left:min(p;250px)");
        DefaultFormBuilder builderL = JUtil.getFormBuilder(layoutL, false);
        // append fills the grid left to right, so the two labels form the first row and their
        // combos sit below them.
        builderL.append(jlSelectDevice);
        builderL.append(jlSelectSwRelease);
        builderL.append(jcSelectDevice);
        builderL.append(jcSelectSwRelease);
        builder.append(" ");
        builder.append(builderL.getPanel());

        builder.append(jPanel1);
        JPanel panel = builder.getPanel();

        return panel;

    }

    /** @return the return status of this dialog */
    public int getReturnStatus() {
        // Stays RET_CANCEL until doClose records another status.
        return returnStatus;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Builds the left-aligned OK/Cancel panel and routes the window close box to the same
        // RET_CANCEL exit as Cancel.
        jPanel1 = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {

        // OK needs a similar device: either a release chosen in the combos or one set by
        // setDefaultLikeDevice.
        if (deviceIdSelected == null) {
            String text = LRes.getString("CHOOSE_DEVICE_LIKE_LABEL_INFORM");
            JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        doClose(RET_DEVICE_LIKE);

    }

    private void cancelButtonActionPerformed(ActionEvent evt) {

        doClose(RET_CANCEL);
    }

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {

        doClose(RET_CANCEL);

    }

    private void doClose(int retStatus) {

        // The status is stored before hiding, so a caller blocked on a modal setVisible(true)
        // reads the final value.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    private void addButtonKeyListeners() {

        // Any key pressed on a focused button reaches the KeyEvent overloads, which act only on
        // Enter.
        okButton.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

    }

    /**
     * Same check as the mouse path, but only for Enter, so other keys on a focused OK button do
     * nothing.
     */
    private void okButtonActionPerformed(KeyEvent evt) {

        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (deviceIdSelected == null) {
                String text = LRes.getString("CHOOSE_DEVICE_LIKE_LABEL_INFORM");
                JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;

            }

            doClose(RET_DEVICE_LIKE);
        }
    }

    /**
     * Enter on a focused Cancel button closes with RET_CANCEL; other keys are ignored.
     */
    private void cancelButtonActionPerformed(KeyEvent kevt) {

        if (kevt.getKeyCode() == KeyEvent.VK_ENTER) {

            doClose(RET_CANCEL);
        }

    }

    private JButton cancelButton;
    private JPanel jPanel1;
    private JButton okButton;

    private int returnStatus = RET_CANCEL;

    /**
     * @return
     */
    public DeviceId getDeviceIdSelcted() {
        // Meaningful when getReturnStatus is RET_DEVICE_LIKE; the OK path guarantees it is
        // non-null then.
        return deviceIdSelected;
    }

}
