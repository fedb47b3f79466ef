/*
 * Shows a device's identity and IPv4 settings in a dialog and lets the user edit the settings and
 * send them back to the device. The NP40ProtocolParameter kept in mUdpModParameter is the shared
 * state: updateAndValidateGUI copies it into the fields, and the Apply handler copies the edited
 * fields back into it, compares module descriptions and sends it through HHRSocket. Retrieve IP
 * instead fills the address fields from the local machine: it probes the local subnet for a
 * silent, unnamed host number, reads the default route from netstat output and derives a mask from
 * the interface prefix length. Both long jobs run as SwingWorker construct bodies that disable the
 * inputs first and enable them again afterwards. closeDialog hides and disposes the dialog and
 * then tells property listeners through IPCONFIG_DIALOG_CLOSED.
 */
package com.belnozo.view.windows.swing.utilities;

import com.belnozo.utilities.IPAddressFormatterFactory;
import com.belnozo.utilities.Log;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.StringTokenizer;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

/**
 * Dialog that displays the properties of a device and lets the user change
 * its IP address, subnet mask, gateway and DNS servers.
 *
 */
@SuppressWarnings("serial")
public class IPConfigDialog extends JDialog {

    /**
     * Used as the tag in every Log call made by this dialog.
     */
    private static final String CLASS_NAME = IPConfigDialog.class.getSimpleName();

    /**
     * Property name fired by closeDialog; a listener added with addPropertyChangeListener under
     * this name learns when Close ends the dialog.
     */
    public static final String IPCONFIG_DIALOG_CLOSED = "IPCONFIG_DIALOG_CLOSED";
    /**
     * variables declaration - do not modify//GEN-BEGIN:variables
     */
    public SwingWorker ipSearchWorker = null;
    /**
     * Set by the Apply handler and reset to null at the end of a send; the no-change path returns
     * before that reset, so the field can stay set after the worker has finished.
     */
    public SwingWorker ipConfigureWorker = null;
    /**
     * Device parameters being shown and edited; null when built through the two-argument
     * constructor, in which case updateAndValidateGUI leaves the fields alone.
     */
    private NP40ProtocolParameter mUdpModParameter = null;
    private JButton jButtonApply;
    private JButton jButtonClose;
    private JButton jButtonRetrieveIp;
    /**
     * Hidden by the constructor, but updateAndValidateGUI still sets its selection from the
     * parameter.
     */
    private JCheckBox jCheckBoxDHCP;
    /**
     * The five address fields use IPAddressFormatterFactory; Apply reads their getText values and
     * writes them straight into the parameter.
     */
    private JFormattedTextField jFormattedTextFieldDNS1;
    private JFormattedTextField jFormattedTextFieldDNS2;
    private JFormattedTextField jFormattedTextFieldGateway;
    private JFormattedTextField jFormattedTextFieldIP;
    private JFormattedTextField jFormattedTextFieldSubnet;
    private JLabel jLabelDNS1;
    private JLabel jLabelDNS2;
    private JLabel jLabelDeviceName;
    private JLabel jLabelFamilyName;
    private JLabel jLabelGateway;
    private JLabel jLabelIP;
    private JLabel jLabelMAC;
    private JLabel jLabelModelName;
    private JLabel jLabelSerialNumber;
    private JLabel jLabelSubnet;
    /**
     * Identity fields are read-only (setEditable false) and are only ever filled from the
     * parameter or with placeholder text.
     */
    private JTextField jTextFieldDeviceName;
    private JTextField jTextFieldFamilyName;
    private JTextField jTextFieldMAC;
    private JTextField jTextFieldModelName;
    private JTextField jTextFieldSerialNumber;
    // End of variables declaration//GEN-END:variables

    /**
     * Creates new form IPConfigDialog
     */
    public IPConfigDialog(Frame parent, boolean modal) {
        // Passes a null parameter, so the fields keep the localized placeholder text until
        // setUdpModuleParameter is called.
        this(parent, modal, null);
    }

    /**
     * Creates new form IPConfigDialog
     */
    public IPConfigDialog(Frame parent, boolean modal, NP40ProtocolParameter udpModParameter) {
        super(parent, modal);
        // Components must exist before localizeComponents and setUdpModuleParameter touch them,
        // and localizing comes first so real device values overwrite the placeholders rather than
        // the reverse.
        initComponents();
        localizeComponents();
        setUdpModuleParameter(udpModParameter);
        // Hidden only after setup, so localizing and updateAndValidateGUI can still set its text
        // and selection.
        jCheckBoxDHCP.setVisible(false);
    }

    /**
     * Replaces the fixed English text from initComponents with LRes strings; each read-only
     * identity field gets its label's string as placeholder until device values arrive.
     */
    private void localizeComponents() {
        jLabelModelName.setText(LRes.getString("IP_CONFIG_DIALOG_MODEL_NAME"));
        jTextFieldModelName.setText(LRes.getString("IP_CONFIG_DIALOG_MODEL_NAME"));
        jLabelFamilyName.setText(LRes.getString("IP_CONFIG_DIALOG_FAMILY_NAME"));
        jTextFieldFamilyName.setText(LRes.getString("IP_CONFIG_DIALOG_FAMILY_NAME"));
        jLabelDeviceName.setText(LRes.getString("IP_CONFIG_DIALOG_DEVICE_NAME"));
        jTextFieldDeviceName.setText(LRes.getString("IP_CONFIG_DIALOG_DEVICE_NAME"));
        jLabelSerialNumber.setText(LRes.getString("IP_CONFIG_DIALOG_SERIAL_NAME"));
        jTextFieldSerialNumber.setText(LRes.getString("IP_CONFIG_DIALOG_SERIAL_NAME"));
        jLabelMAC.setText(LRes.getString("IP_CONFIG_DIALOG_MAC_NAME"));
        jTextFieldMAC.setText(LRes.getString("IP_CONFIG_DIALOG_MAC_NAME"));
        jLabelIP.setText(LRes.getString("IP_CONFIG_DIALOG_IP_NAME"));
        jLabelSubnet.setText(LRes.getString("IP_CONFIG_DIALOG_SUBNET_NAME"));
        jLabelGateway.setText(LRes.getString("IP_CONFIG_DIALOG_GATEWAY_NAME"));
        jLabelDNS1.setText(LRes.getString("IP_CONFIG_DIALOG_DNS1_NAME"));
        jLabelDNS2.setText(LRes.getString("IP_CONFIG_DIALOG_DNS2_NAME"));
        jCheckBoxDHCP.setText(LRes.getString("IP_CONFIG_DIALOG_DHCP_NAME"));
        jButtonClose.setText(LRes.getString("IP_CONFIG_DIALOG_CLOSE_NAME"));
        jButtonApply.setText(LRes.getString("IP_CONFIG_DIALOG_APPLY_NAME"));
        jButtonRetrieveIp.setText(LRes.getString("IP_CONFIG_DIALOG_GETIP_NAME"));
    }

    /**
     * Starts a worker that suggests an IP, gateway and subnet mask for the device from the local
     * machine's network state.
     */
    private void searchCandidateIP() {

        Log.info(CLASS_NAME, "Start search candidate IP");
        ipSearchWorker = new SwingWorker() {
            @Override
            public Object construct() {

                // The controls are only changed on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Shows the device's current IP, subnet and gateway while the probe
                        // runs; skipped when no parameter has been set.
                        if (mUdpModParameter != null) {
                            jFormattedTextFieldIP.setText(mUdpModParameter.IPaddr);
                            jFormattedTextFieldSubnet.setText(mUdpModParameter.SNaddr);
                            jFormattedTextFieldGateway.setText(mUdpModParameter.GWaddr);
                        }

                        // Every input and button is disabled so Apply, Close or a second
                        // retrieve cannot overlap the probe, which can take minutes because each
                        // silent host may wait up to 1000 ms.
                        jFormattedTextFieldIP.setEnabled(false);
                        jFormattedTextFieldGateway.setEnabled(false);
                        jFormattedTextFieldSubnet.setEnabled(false);
                        jFormattedTextFieldDNS1.setEnabled(false);
                        jFormattedTextFieldDNS2.setEnabled(false);
                        jButtonApply.setEnabled(false);
                        jButtonRetrieveIp.setEnabled(false);
                        jButtonClose.setEnabled(false);
                    }
                });

                // Candidate IP, gateway and mask are fetched one after another; each helper
                // returns an empty string when it fails, which then clears that field.
                final String candidateIP = getCandidateIPv4();
                final String gateway = getGatewayIPv4();
                final String subnetMask = getSubnetMaskIPv4();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        jFormattedTextFieldIP.setText(candidateIP);
                        jFormattedTextFieldGateway.setText(gateway);
                        jFormattedTextFieldSubnet.setText(subnetMask);
                
                        // Restores the controls in the same set that was disabled;
                        // ipSearchWorker is cleared before the buttons come back, so a new click
                        // starts a fresh worker.
                        jFormattedTextFieldIP.setEnabled(true);
                        jFormattedTextFieldGateway.setEnabled(true);
                        jFormattedTextFieldSubnet.setEnabled(true);
                        jFormattedTextFieldDNS1.setEnabled(true);
                        jFormattedTextFieldDNS2.setEnabled(true);
                        ipSearchWorker = null;
                        jButtonApply.setEnabled(true);
                        jButtonRetrieveIp.setEnabled(true);
                        jButtonClose.setEnabled(true);
                    }
                });

                return null;
            }
        };
        // Launches the construct body defined above.
        ipSearchWorker.start();
    }

    /**
     * Stores the parameter and refreshes the fields at once; a null parameter is stored but leaves
     * the fields as they were.
     */
    public void setUdpModuleParameter(NP40ProtocolParameter udpModParameter) {
        mUdpModParameter = udpModParameter;
        updateAndValidateGUI();
    }

    /**
     * Returns the same object Apply writes the edited addresses into, so a caller sees the edits
     * after Apply.
     */
    public NP40ProtocolParameter getUdpModuleParameter() {
        return mUdpModParameter;
    }

    /**
     * Hides, disposes and only then fires; old value null and new value 0 differ, so
     * firePropertyChange always delivers the event.
     */
    public void closeDialog() {
        setVisible(false);
        dispose();
        firePropertyChange(IPCONFIG_DIALOG_CLOSED, null, 0);
    }

    /**
     * Copies each parameter value into its field; with no parameter nothing changes.
     */
    private void updateAndValidateGUI() {

        if (mUdpModParameter != null) {
            jFormattedTextFieldIP.setText(mUdpModParameter.IPaddr);
            jFormattedTextFieldSubnet.setText(mUdpModParameter.SNaddr);
            jFormattedTextFieldGateway.setText(mUdpModParameter.GWaddr);
            jFormattedTextFieldDNS1.setText(mUdpModParameter.DNS1addr);
            jFormattedTextFieldDNS2.setText(mUdpModParameter.DNS2addr);
            jTextFieldModelName.setText(mUdpModParameter.modelName);
            jTextFieldFamilyName.setText(mUdpModParameter.familyName);
            jTextFieldDeviceName.setText(mUdpModParameter.deviceName);
            jTextFieldSerialNumber.setText(mUdpModParameter.serialNumber);
            jTextFieldMAC.setText(mUdpModParameter.MACaddr);
            // contentEquals is case-sensitive, so the box is checked only for exactly "DhcpYes";
            // the DHCP value must be non-null.
            jCheckBoxDHCP.setSelected(mUdpModParameter.DHCP.contentEquals("DhcpYes"));
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Every component is created before any is configured, because the layout code below
        // refers to all of them.
        jLabelModelName = new JLabel();
        jTextFieldModelName = new JTextField();
        jLabelFamilyName = new JLabel();
        jTextFieldFamilyName = new JTextField();
        jLabelDeviceName = new JLabel();
        jTextFieldDeviceName = new JTextField();
        jLabelSerialNumber = new JLabel();
        jTextFieldSerialNumber = new JTextField();
        jLabelMAC = new JLabel();
        jTextFieldMAC = new JTextField();
        jLabelIP = new JLabel();
        jFormattedTextFieldIP = new JFormattedTextField();
        jLabelSubnet = new JLabel();
        jFormattedTextFieldSubnet = new JFormattedTextField();
        jLabelGateway = new JLabel();
        jFormattedTextFieldGateway = new JFormattedTextField();
        jLabelDNS1 = new JLabel();
        jFormattedTextFieldDNS1 = new JFormattedTextField();
        jLabelDNS2 = new JLabel();
        jFormattedTextFieldDNS2 = new JFormattedTextField();
        jCheckBoxDHCP = new JCheckBox();
        jButtonClose = new JButton();
        jButtonApply = new JButton();
        jButtonRetrieveIp = new JButton();

        // The window's own close control disposes the dialog without going through closeDialog, so
        // no IPCONFIG_DIALOG_CLOSED event is fired that way.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The dialog cannot be resized below 520 by 220 pixels.
        setMinimumSize(new Dimension(520, 220));

        jLabelModelName.setText("Model Name");

        // Only the five address fields are editable; identity fields stay read-only.
        jTextFieldModelName.setEditable(false);
        jTextFieldModelName.setText("Model Name");

        jLabelFamilyName.setText("Family Name");

        jTextFieldFamilyName.setEditable(false);
        jTextFieldFamilyName.setText("Family Name");

        jLabelDeviceName.setText("Device Name");

        jTextFieldDeviceName.setEditable(false);
        jTextFieldDeviceName.setText("Device Name");

        jLabelSerialNumber.setText("Serial Number");

        jTextFieldSerialNumber.setEditable(false);
        jTextFieldSerialNumber.setText("Serial Number");

        jLabelMAC.setText("MAC");

        jTextFieldMAC.setEditable(false);
        jTextFieldMAC.setText("MAC Address");

        jLabelIP.setText("IP Address");

        // Each address field gets its own formatter factory instance.
        jFormattedTextFieldIP.setFormatterFactory(new IPAddressFormatterFactory());

        jLabelSubnet.setText("Subnet Mask");

        jFormattedTextFieldSubnet.setFormatterFactory(new IPAddressFormatterFactory());

        jLabelGateway.setText("Gateway Address");

        jFormattedTextFieldGateway.setFormatterFactory(new IPAddressFormatterFactory());

        jLabelDNS1.setText("DNS 1");

        jFormattedTextFieldDNS1.setFormatterFactory(new IPAddressFormatterFactory());

        jLabelDNS2.setText("DNS 2");

        jFormattedTextFieldDNS2.setFormatterFactory(new IPAddressFormatterFactory());

        jCheckBoxDHCP.setText("DHCP");

        jButtonClose.setText("Close");
        // Each button listener just forwards to its private handler method below.
        jButtonClose.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        jButtonApply.setText("Apply");
        jButtonApply.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });

        jButtonRetrieveIp.setText("Retrieve IP");
        jButtonRetrieveIp.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButtonRetrieveIpActionPerformed(evt);
            }
        });

        // GroupLayout on the content pane; the horizontal and vertical groups below must both name
        // every component.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: a left column of network labels with 150-pixel address fields, plus the
        // DHCP box and Retrieve IP pushed apart by a stretchable gap; a right column, 27 pixels
        // further on, with identity labels and fields that can widen; Apply and Close pushed to
        // the trailing edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabelSubnet)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                        .addComponent(jFormattedTextFieldSubnet, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelIP)
                                                .addComponent(jLabelGateway)
                                                .addComponent(jLabelDNS1)
                                                .addComponent(jLabelDNS2))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                .addComponent(jFormattedTextFieldDNS2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(jFormattedTextFieldIP, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jFormattedTextFieldGateway, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jFormattedTextFieldDNS1, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(jCheckBoxDHCP)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                                        .addComponent(jButtonRetrieveIp)))))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(27, 27, 27)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabelModelName)
                                                .addComponent(jLabelFamilyName)
                                                .addComponent(jLabelDeviceName)
                                                .addComponent(jLabelSerialNumber)
                                                .addComponent(jLabelMAC))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jTextFieldFamilyName)
                                                .addComponent(jTextFieldModelName)
                                                .addComponent(jTextFieldDeviceName)
                                                .addComponent(jTextFieldMAC)
                                                .addComponent(jTextFieldSerialNumber, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                        .addComponent(jButtonApply)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jButtonClose)))
                        .addContainerGap())
                );
        // Vertically: five rows, each centering one network row beside one identity row, then one
        // row baseline-aligning the DHCP box and the three buttons; the final container gap takes
        // any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jTextFieldModelName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelModelName)
                                .addComponent(jFormattedTextFieldIP, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelIP))
                        .addGap(9, 9, 9)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jLabelSubnet)
                                .addComponent(jFormattedTextFieldSubnet, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelFamilyName)
                                .addComponent(jTextFieldFamilyName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jLabelGateway)
                                .addComponent(jFormattedTextFieldGateway, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelDeviceName)
                                .addComponent(jTextFieldDeviceName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jLabelDNS1)
                                .addComponent(jFormattedTextFieldDNS1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelSerialNumber)
                                .addComponent(jTextFieldSerialNumber, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(jLabelDNS2)
                                .addComponent(jFormattedTextFieldDNS2, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelMAC)
                                .addComponent(jTextFieldMAC, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jCheckBoxDHCP)
                                .addComponent(jButtonRetrieveIp)
                                .addComponent(jButtonClose)
                                .addComponent(jButtonApply))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        // Gives the family-name label an accessible name and an empty description.
        jLabelFamilyName.getAccessibleContext().setAccessibleName("jLabelFamilyName");
        jLabelFamilyName.getAccessibleContext().setAccessibleDescription("");

        // Sizes the dialog to the layout's preferred size.
        pack();
    }

    /**
     * Sends edited addresses to the device only when the module description has changed.
     */
    private void jButtonApplyActionPerformed(ActionEvent evt) {

        ipConfigureWorker = new SwingWorker() {
            @Override
            public Object construct() {
                if (mUdpModParameter == null) {
                    return null;
                }
                // Captured before the fields are written into the parameter, so it can be compared
                // with the description read after the edits.
                String oldModuleDescription = mUdpModParameter.getModuleDescription();
                Log.info(CLASS_NAME, "oldModuleDescription = " + oldModuleDescription);

                // Edited text goes straight into the shared parameter; these writes remain even
                // when no change is detected.
                mUdpModParameter.IPaddr = jFormattedTextFieldIP.getText();
                mUdpModParameter.SNaddr = jFormattedTextFieldSubnet.getText();
                mUdpModParameter.GWaddr = jFormattedTextFieldGateway.getText();
                mUdpModParameter.DNS1addr = jFormattedTextFieldDNS1.getText();
                mUdpModParameter.DNS2addr = jFormattedTextFieldDNS2.getText();
                String newModuleDescription = mUdpModParameter.getModuleDescription();
                Log.info(CLASS_NAME, "newModuleDescription = " + newModuleDescription);
                // A case-insensitive match means nothing was sent: an information message is shown
                // and the worker returns, and because no control was disabled yet nothing needs
                // re-enabling.
                if (oldModuleDescription.equalsIgnoreCase(newModuleDescription)) {
                    // The controls and messages are only changed on the Swing event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(null, LRes.getString("IP_CONFIG_DIALOG_NO_CHANGE_MSG"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                    return null;

                } else {
                    // Disables all inputs so no edit, close or retrieve happens while the device
                    // is being configured.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            jFormattedTextFieldIP.setEnabled(false);
                            jFormattedTextFieldGateway.setEnabled(false);
                            jFormattedTextFieldSubnet.setEnabled(false);
                            jFormattedTextFieldDNS1.setEnabled(false);
                            jFormattedTextFieldDNS2.setEnabled(false);
                            jButtonApply.setEnabled(false);
                            jButtonRetrieveIp.setEnabled(false);
                            jButtonClose.setEnabled(false);
                        }
                    });

					// Sends the whole parameter; the boolean result chooses both the message and
					// which description is stored afterwards.
					boolean bIsSuccess = HHRSocket.configureDeviceByNP40Subservice2(mUdpModParameter);
                    if (bIsSuccess) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, LRes.getString("IP_CONFIG_DIALOG_OK_CHANGE_MSG"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                        // On success the new description is kept.
                        mUdpModParameter.setModuleDescription(newModuleDescription);
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(null, LRes.getString("IP_CONFIG_DIALOG_KO_CHANGE_MSG"), getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                        // On failure the description captured before the edit is put back.
                        mUdpModParameter.setModuleDescription(oldModuleDescription);
                    }
                }

                // Refreshes the fields from the parameter, then enables the controls that were
                // disabled before the send.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateAndValidateGUI();
                        jFormattedTextFieldIP.setEnabled(true);
                        jFormattedTextFieldGateway.setEnabled(true);
                        jFormattedTextFieldSubnet.setEnabled(true);
                        jFormattedTextFieldDNS1.setEnabled(true);
                        jFormattedTextFieldDNS2.setEnabled(true);
                        jButtonApply.setEnabled(true);
                        jButtonRetrieveIp.setEnabled(true);
                        jButtonClose.setEnabled(true);
                    }
                });
                // Cleared only on the send path.
                ipConfigureWorker = null;

                return null;
            }
        };
        ipConfigureWorker.start();
    }

    /**
     * Close goes through closeDialog so listeners get IPCONFIG_DIALOG_CLOSED.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        closeDialog();
    }

    /**
     * Starts the background search; the controls it disables stop a second start until it ends.
     */
    private void jButtonRetrieveIpActionPerformed(ActionEvent evt) {
        searchCandidateIP();
    }

    private String getGatewayIPv4() {
        Process result = null;
        BufferedReader output = null;
        try {
            String gateway = "";
            result = Runtime.getRuntime().exec("netstat -rn");
            output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line = output.readLine();
            while (line != null) {
                Log.info(CLASS_NAME, "line = " + line);
                // Only the first matching line is used; any later default route is ignored.
                if (line.trim().startsWith("default") || line.trim().startsWith("0.0.0.0")) {
                    break;
                }
                line = output.readLine();
            }
            if (line == null) {
                Log.info(CLASS_NAME, "gateway not found");
                return "";
            }

            // For a matching line with tokens A, B, C and more, A is only logged; B is returned
            // unless it is 0.0.0.0 (a mask column before the gateway), in which case C is returned.
            StringTokenizer st = new StringTokenizer(line);
            String firstToken = st.nextToken();
            Log.info(CLASS_NAME, "st1 " + firstToken);
            String secondToken = st.nextToken();
            Log.info(CLASS_NAME, "st2: " + secondToken);
            gateway = "0.0.0.0".equals(secondToken) ? st.nextToken() : secondToken;
            Log.info(CLASS_NAME, "gateway is: " + gateway);
            return gateway;
        } catch (Exception e) {
            Log.info(CLASS_NAME, e.toString());
            return "";
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.info(CLASS_NAME, e.toString());
                }
            }
            if (result != null) {
                result.destroy();
            }
        }
    }

    private String getSubnetMaskIPv4() {
        try {
            InetAddress address = Inet4Address.getLocalHost();
            // getByInetAddress returns null when no interface holds that address; the following
            // call then throws and the catch returns an empty string.
            NetworkInterface nwInterface = NetworkInterface.getByInetAddress(address);
            InterfaceAddress ifAddress = nwInterface.getInterfaceAddresses().get(0);
            for (InterfaceAddress candidate : nwInterface.getInterfaceAddresses()) {
                if (candidate.getAddress() instanceof Inet4Address) {
                    ifAddress = candidate;
                    break;
                }
            }
            int prefixLength = ifAddress.getNetworkPrefixLength();
            String prefijo = "" + prefixLength;
            int shft = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
            // The >> shift keeps the sign, so a top byte of 0xFF comes out as -1; casting to byte
            // and masking with 0xff turns it back into 255.
            int oct1 = ((byte) ((shft & 0xff000000) >> 24)) & 0xff;
            int oct2 = ((byte) ((shft & 0x00ff0000) >> 16)) & 0xff;
            int oct3 = ((byte) ((shft & 0x0000ff00) >> 8)) & 0xff;
            int oct4 = ((byte) (shft & 0x000000ff)) & 0xff;
            String subnetMask = oct1 + "." + oct2 + "." + oct3 + "." + oct4;
            Log.info(CLASS_NAME, "Subnet mask = " + subnetMask);
            return subnetMask;
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Replaces the last byte of the local host address with host numbers 1 to 254 in order and
     * returns the first one that neither answers within 1000 ms nor has a reverse DNS name. Hosts
     * that answer or have a name are skipped. If every number is taken or an exception occurs, it
     * returns an empty string.
     */
    private String getCandidateIPv4() {
        InetAddress localhost = null;
        try {
            localhost = InetAddress.getLocalHost();
            // this code assumes IPv4 is used
            byte[] ip = localhost.getAddress();
            InetAddress address = null;
            for (int i = 1; i <= 254; i++) {
                // Only the fourth byte changes; the other bytes keep the local address's network
                // part.
                ip[3] = (byte) i;
                address = InetAddress.getByAddress(ip);
                if (address.isReachable(1000)) {
                    Log.info(CLASS_NAME, address + " is online");
                } else if (!address.getHostAddress().equals(address.getHostName())) {
                    Log.info(CLASS_NAME, address + " is in a DNS lookup");
                } else {
                    Log.info(CLASS_NAME, address + " is not online");
                    // Example: if host 1 answers and host 2 has a DNS name while host 3 is silent
                    // and unnamed, the local network part with host number 3 is returned.
                    return address.getHostAddress();
                }
            }
        } catch (Exception ex) {
            // Any exception ends the scan early and falls through to the empty result.
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return "";
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		/*
		 * If Nimbus is not available, stay with the default look and feel.
		 */
        try {
            // Switches to Nimbus only if it is installed; otherwise the default look and feel
            // stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            // A failure to set the look and feel is only logged and the dialog still opens.
            Log.error(CLASS_NAME, ex.getMessage());
        }
		/* Create and display the dialog */

        EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {

                try {
                    // Diagnostic lookup of a fixed address; its result is only logged and is not
                    // passed to the dialog.
                    InetAddress ip = InetAddress.getByName("192.168.187.100");

                    Log.info(CLASS_NAME, "Current IP address : " + ip.getHostAddress());

                    // Returns null when no local interface holds that address, and the next call
                    // then throws into the catch below.
                    NetworkInterface network = NetworkInterface.getByInetAddress(ip);

                    byte[] mac = network.getHardwareAddress();

                    System.out.print("Current MAC address : ");

                    StringBuilder sb = new StringBuilder();
                    // Formats each byte as two uppercase hex digits joined by hyphens, e.g. bytes
                    // 0x0A, 0x1B give "0A-1B"; the last byte gets no hyphen.
                    for (int i = 0; i < mac.length; i++) {
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                    }
                    Log.info(CLASS_NAME, sb.toString());
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // Opens with no parameter, so only the localized placeholder text is shown.
                IPConfigDialog dialog = new IPConfigDialog(new JFrame(), true, null);
                // Closing the window with its close control ends the JVM.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
					public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                // The dialog is modal, so this call returns only once it is hidden.
                dialog.setVisible(true);
            }
        });
    }
}
