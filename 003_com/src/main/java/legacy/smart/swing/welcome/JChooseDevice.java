/*
 * Welcome-screen panel that lets the user pick a device name and then one of its firmware
 * releases, and turns that pair into the DeviceId stored through setDeviceId. populateDevice loads
 * the repository map into deviceRepMap when the panel is built and again on every
 * REPOSITORY_CHANGE event. Choosing a device rebuilds the release combo, and any release choice
 * calls makeDevice, which looks up the matching DeviceId. Both configure actions hand the resolved
 * DeviceId to WelcomeDeviceList and switch the frame content to 2 through a SwingWorker, and do
 * nothing while no DeviceId is set.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

public class JChooseDevice extends JWelcomeAbstract {

    private static final String CLASS_NAME = JChooseDevice.class.getSimpleName();

    /**
     * Device name to a List of DeviceId entries, one per firmware release; populateDevice replaces
     * it, so the device listener always reads the snapshot that matches the combo's current items.
     */
    private Map deviceRepMap;

    JComboBox jcSelectDevice;
    JComboBox jcSelectSwRelease;

    /**
     * 
     * @param _jf
     *            JFrame collegato
     */
    public JChooseDevice(JFrameMain _jf) {
        super();

        jf = _jf;

        // evito i null
        jcSelectDevice = new JComboBox();
        jcSelectSwRelease = new JComboBox();

        initComponents();

        JPanel p = getMainPanel(true, LRes.getString("ACT_CHOOSE_DEVICE.LABEL"));
        add(p);

        // update swReleases
        jcSelectDevice.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // deselect item
                if (jcSelectDevice.getSelectedIndex() == 0) {
                    jcSelectSwRelease.setModel(new DefaultComboBoxModel());
                    setDeviceId(null);
                    return;
                }

                String deviceName = (String) jcSelectDevice.getSelectedItem();

                // The name came from this map's key set in populateDevice, so the lookup finds the
                // list of DeviceId entries for that device.
                List devices = (List) deviceRepMap.get(deviceName);
                List swReleases = new ArrayList();
                Iterator it = devices.iterator();
                while (it.hasNext()) {
                    DeviceId repE = (DeviceId) it.next();
                    swReleases.add(repE.getFirmwareRelease());
                }
                // Sorting and then reversing gives descending version order, so releases "1.9",
                // "2.1" and "1.10" end up as "2.1", "1.10", "1.9": numeric parts are compared
                // by value.
                Collections.sort(swReleases, JChooseDevice::compareRelease);
                // reverse order
                Collections.reverse(swReleases);
                jcSelectSwRelease.setModel(new DefaultComboBoxModel<>(new Vector(swReleases)));

                // Index 0 is the newest release after the reverse; selecting it fires the release
                // combo's listener, which calls makeDevice.
                jcSelectSwRelease.setSelectedIndex(0);

                makeDevice();

            }

        });
        // update deviceId
        jcSelectSwRelease.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                makeDevice();

            }

        });
        // Runs after both listeners are attached, so its setSelectedIndex fires the device
        // listener; with a single device the releases fill and a DeviceId is resolved at once.
        populateDevice();

        // Keeps the combos in step with the repository: any REPOSITORY_CHANGE rebuilds the device
        // list and redoes the default selection.
        ConfigRepository.get().addPropertyChangeListener("REPOSITORY_CHANGE", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                populateDevice();

            }
        });
    }

    @Override
    protected JButton getJButtonConfigure() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_CHOOSE);
    }

    @Override
    protected JButton getJButtonConfigureDX() {
        return getJButtonV(ACT_CONFIGURE_DEVICE_DX_CHOOSE);
    }

    /**
     * Reads the inherited deviceId set by makeDevice; while it is null the worker returns without
     * changing the frame.
     */
    public final LResAction ACT_CONFIGURE_DEVICE_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE") {

        @Override
        public void actionPerformed(ActionEvent e) {

            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    if (deviceId != null) {
                        WelcomeDeviceList.get().setDeviceId(deviceId);
                        jf.setContent(2, null);
                    }

                    return null;
                }

            };
            worker.start();

        }

    };

    /**
     * Delegates to the other configure action, so both buttons behave the same.
     */
    public final LResAction ACT_CONFIGURE_DEVICE_DX_CHOOSE = new LResAction("ACT_CONFIGURE_DEVICE_DX") {

        @Override
        public void actionPerformed(ActionEvent e) {

            ACT_CONFIGURE_DEVICE_CHOOSE.actionPerformed(e);

        }

    };

    /**
     * prendo le devices configurate
     */
    private void populateDevice() {

        deviceRepMap = ConfigRepository.get().getRepository();
        Vector devices = new Vector(deviceRepMap.keySet());
        Collections.sort(devices);
        // The placeholder is inserted after sorting so it always sits at index 0, which the device
        // listener treats as no device chosen.
        devices.add(0, LRes.getString("CHOOSE_ONE_DEVICE_LABEL"));
        Log.info(CLASS_NAME, Integer.toString(devices.size()));

        jcSelectDevice.setModel(new DefaultComboBoxModel<String>(devices));
        // se c'è solo una device la scelgo tutor court
        if (devices.size() == 2) {
            jcSelectDevice.setSelectedIndex(1);
        } else {
            jcSelectDevice.setSelectedIndex(0);
        }

    }

    /**
     * Reads the current device and release selections and passes them to
     * getDeviceByNameAndSwRelease; the result becomes the deviceId the configure action later
     * uses.
     */
    private void makeDevice() {

        String deviceName = (String) jcSelectDevice.getSelectedItem();
        String swReleases = (String) jcSelectSwRelease.getSelectedItem();

        DeviceId deviceIdSelected = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swReleases);

        setDeviceId(deviceIdSelected);

    }

    @Override
    protected JPanel getActionPanel() {

        // Columns 2 and 4 hold the labels (row 1, 35px high) and the combos below them in row 2;
        // column 3 only spaces them apart.
        FormLayout layout = new FormLayout("pref , max(230px;pref), max(150px;pref), max(230px;pref), pref", "35px,top:p");
        DefaultFormBuilder builder = getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();

        JLabel jlSelectDevice = new JLabel(LRes.getString("CHOOSE_DEVICE_LABEL"));
        JLabel jlSelectSwRelease = new JLabel(LRes.getString("ACT_CHOOSE_SWRELEASE.LABEL"));

        setLF(jlSelectDevice);
        setLF(jlSelectSwRelease);

        setLF(jcSelectDevice);
        setLF(jcSelectSwRelease);

        builder.add(jlSelectDevice, cc.xy(2, 1));
        builder.add(jlSelectSwRelease, cc.xy(4, 1));
        builder.appendRow("top:p");
        builder.add(jcSelectDevice, cc.xy(2, 2));
        builder.add(jcSelectSwRelease, cc.xy(4, 2));

        JPanel panel = builder.getPanel();
        setLF(panel);
        return panel;
    }

    static int compareRelease(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            } else {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(pa.length, pb.length);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

    }

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(String args[]) {

        // Logs every device, its releases newest first, each resolved DeviceId and its help text;
        // getHelp is called on each lookup result directly, so every lookup must return a
        // DeviceId.
        Map deviceRepMap = ConfigRepository.get().getRepository();
        Vector<String> devicesList = new Vector(deviceRepMap.keySet());
        Collections.sort(devicesList);
        for (String deviceName : devicesList) {
            Log.info(CLASS_NAME, deviceName + ":");
            List devices = (List) deviceRepMap.get(deviceName);
            List<String> swReleases = new ArrayList();
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                DeviceId repE = (DeviceId) it.next();
                swReleases.add(repE.getFirmwareRelease());
            }
            Collections.sort(swReleases, JChooseDevice::compareRelease);
            // reverse order
            Collections.reverse(swReleases);

            for (String swRelease : swReleases) {
                DeviceId deviceId = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swRelease);
                Log.info(CLASS_NAME, "\t " + swRelease + ":" + deviceId);

                String help = deviceId.getHelp();
                Log.info(CLASS_NAME, "\t" + help);

            }
        }

    }

}
