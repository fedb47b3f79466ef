/*
 * Dialog that lets the user run a macro, a sequence of IMacro steps decoded from XMLEncoder files.
 * Macros found in the resource/utilities folder on the class path fill a combo box, and choosing
 * one runs it at once. The Open button instead picks an XML file and runs it. runMacro sizes one
 * shared progress monitor from all the steps, runs each macro in turn with that monitor and the
 * parent frame, then closes the dialog.
 */
package legacy.smart.swing;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import legacy.smart.macro.FwUpgradeMultisteps;
import legacy.smart.macro.IMacro;
import legacy.smart.macro.MacroConfiguration;
import legacy.smart.macro.ServicePortCommands;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unchecked")
public class JDialogMacro extends javax.swing.JDialog {

    private static final String CLASS_NAME = JDialogMacro.class.getSimpleName();

    public static final int RET_CANCEL = 0;
    /**
     * Self reference for the anonymous combo listener, where this would name the listener rather
     * than the dialog.
     */
    private JDialogMacro jDialogMacro;
    private Frame parent;
    private JTextField jfile;
    private JButton open;
    /**
     * Last file picked with Open.
     */
    private File macroFile;
    private JmProgressMonitor monitor;
    private JComboBox jcbMacro;
    /**
     * Kept in the same order as the combo items, so a selected index picks the matching
     * configuration.
     */
    private List<MacroConfiguration> defaultMacroConfigurations = null;

    /**
     * The dialog is centred horizontally on the parent and placed 140 pixels below its top edge.
     * For a modal dialog, setVisible blocks until the dialog closes, so this returns only after it
     * is gone.
     */
    public static JDialogMacro openJDialogMacro(final java.awt.Frame parent, boolean modal) {
        JDialogMacro jd = new JDialogMacro(parent, modal);
        Point parentTopLeftCorner = parent.getLocationOnScreen();
        int x = parentTopLeftCorner.x + parent.getWidth() / 2 - jd.getWidth() / 2;
        int y = parentTopLeftCorner.y + 140;
        jd.setLocation(x, y);
        jd.setVisible(true);
        System.gc();
        return jd;
    }

    public JDialogMacro(final java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        jDialogMacro = this;
        this.parent = parent;
        setTitle(" " + LRes.getString("ACT_MACRO.LABEL"));
        // initComponents puts the Cancel panel in the south region before the macro panel goes in
        // the centre; pack runs again after both are added.
        initComponents();

        jfile = new JTextField();

        // bottone Open
        open = new JButton(LRes.getString("LOAD_MACRO_LABEL"));
        open.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openMacroFile();
                System.gc();
            }
        });

        add(getMacroPanel(), BorderLayout.CENTER);

        pack();
    }

    public JPanel getMacroPanel() {
        FormLayout layout = new FormLayout(
                "right:pref, 3dlu, max(p;300px):grow",
                "top:pref");

        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        CellConstraints cc = new CellConstraints();

        builder.setDefaultDialogBorder();
        JLabel jHelp = new JLabel("");
        jHelp.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel jpHelp = new JPanel(new BorderLayout());
        jpHelp.add(jHelp, BorderLayout.CENTER);

        JPanel jpHelpContainer = new JPanel(new BorderLayout());
        jpHelpContainer.add(jpHelp, BorderLayout.CENTER);

        jcbMacro = new JComboBox(new Vector());

        defaultMacroConfigurations = new ArrayList();

        try {
            // File(URI) accepts only a file URI, so this works only when the folder is on disk. A
            // packed or missing resource throws, the outer catch logs it, and the combo stays
            // empty.
            URI uri = new URI(JUtil.instance.getClass().getClassLoader().getResource("resource/utilities").toString());
            File macros = new File(uri);

            for (File file : macros.listFiles()) {
                if (file.isFile()) {

                    try {
                        // A file that fails to decode is logged and skipped, so neither list gets
                        // an entry and the indexes stay aligned.
                        MacroConfiguration macroConfiguration = readMacro(file);

                        jcbMacro.addItem(macroConfiguration.getName());
                        defaultMacroConfigurations.add(macroConfiguration);

                    } catch (Exception e) {
                        Log.info(CLASS_NAME, "Unable to load macro " + file.getName() + ": " + e.toString());
                    }

                }
            }

            // Clears the selection that the first addItem makes, so no macro appears chosen.
            jcbMacro.setSelectedIndex(-1);

        } catch (Exception e) {
            Log.info(CLASS_NAME, "Unable to read macro folder: " + e.toString());
        }

        // The listener is attached only after the items are added, so filling the combo does not
        // run a macro.
        jcbMacro.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    if (defaultMacroConfigurations != null) {
                        // Any selection runs its macro at once; an exception is shown and the
                        // dialog closes.
                        runMacro(defaultMacroConfigurations.get(jcbMacro.getSelectedIndex()));
                    }
                } catch (Exception e) {
                    JException.showException(jDialogMacro, e);
                    doClose(RET_CANCEL);
                }
            }
        });

        // Without default macros, only the Open row is built.
        if (jcbMacro.getItemCount() > 0) {

            JLabel userMessage = new JLabel(LRes.getString("MACRO_START_MESSAGE"));
            userMessage.setHorizontalAlignment(SwingConstants.CENTER);
            // In a BorderLayout a later component in the same region replaces the earlier one, so
            // the message takes jpHelp's place in the centre.
            jpHelpContainer.add(userMessage, BorderLayout.CENTER);
            jpHelpContainer.setBorder(BorderFactory.createEmptyBorder(4, 10, 5, 10));

            builder.add(jpHelpContainer, cc.xyw(1, 1, 3));
            builder.nextRow();
            builder.append(LRes.getString("MACRO_DEFAULT") + ":", jcbMacro);
        }
        builder.append(open, jfile);

        return builder.getPanel();
    }

    // Reads a macro saved with XMLEncoder; the file is closed whether or not decoding succeeds.
    private static MacroConfiguration readMacro(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                XMLDecoder decoder = new XMLDecoder(fis)) {
            return (MacroConfiguration) decoder.readObject();
        }
    }

    private void openMacroFile() {

        try {
            // The preference key xml keeps the last folder with a trailing "/."; that suffix is
            // stripped before the folder is used as the chooser's start.
            String ext[] = {"xml", "xml"};
            String lastFile = AppPreference.get().getProperty("xml", null);
            if (lastFile == null) {
                lastFile = "";
            }
            macroFile = JUtil.getFileOpen(ext, "xml",
                    lastFile.replaceAll("/\\.$", ""));

            if (macroFile != null) {
                // The folder is saved in the same "/." form the lookup above strips.
                AppPreference.get().setProperty("xml", macroFile.getParentFile().getAbsolutePath() + "/.");
                jfile.setText(macroFile.getName());

                // The chosen macro runs right after loading, with no separate confirmation.
                runMacro(readMacro(macroFile));


            }
        } catch (Exception x) {
            // An exception whose text contains the character 0 gets the generic macro error
            // dialog; any other is shown in full.
            if (!x.toString().contains("0")) {
                JException.showException(this, x);
            } else {
                String t = "<html>" + LRes.getString("MACRO_ERROR") + "</html>";
                JOptionPane.showMessageDialog(parent, t,
                        ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE);

            }
        }

    }

    private void runMacro(MacroConfiguration macroConfiguration) {

        if (macroConfiguration != null) {
            monitor = ProgressUtil.createModalProgressMacroMonitor(this, false, false);
            // TotalSteps starts at 1 and adds each macro's getSteps; two macros of 3 and 4 steps
            // give 8, with CurrentStep at 1.
            monitor.TotalSteps = 1;
            monitor.CurrentStep = 1;
            for (IMacro m : macroConfiguration.getMacroList()) {
                monitor.TotalSteps += m.getSteps();
            }

            String macroText = LRes.getString("MACRO_EXECUTION");
            // Fills the ${0} and ${1} placeholders and rewrites the "Step ${2} completed" phrase
            // so that no steps show as done yet.
            macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
            macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
            macroText = StringUtils.replace(macroText, "Step ${2} completed", "0 step completed");
            monitor.setCurrent(macroText);


            // Macros run in list order on the calling thread; one that reports getForceClosing
            // ends the run, and the rest are skipped.
            for (IMacro m : macroConfiguration.getMacroList()) {
                m.setMonitor(monitor);
                m.setParentGUI(parent, isModal());
                m.runMacro();
                if (m.getForceClosing()) {
                    break;
                }

            }

        }

        // The dialog closes after every run, and also when the configuration is null.
        doClose(RET_CANCEL);
    }

    /**
     * Builds a fixed three-entry configuration: a service-port read, a boot and application
     * firmware upgrade, and a service-port write. It saves the result with XMLEncoder to
     * macroFile, which must already be set.
     */
    private void generateMacroTest() {

        try {
            MacroConfiguration macroConfiguration = new MacroConfiguration();
            macroConfiguration.setName("Wegmans");
            List<IMacro> iMacroList = new ArrayList<IMacro>();

            ServicePortCommands servicePortCommands = new ServicePortCommands();
            servicePortCommands.setDialog(ServicePortCommands.Dialogs.ForceDeviceConnection);
            List<String> commandList = new ArrayList<String>();
            commandList.add("ReadEntireConfiguration");
            servicePortCommands.setServicePortCommandsList(commandList);
            iMacroList.add(servicePortCommands);


            FwUpgradeMultisteps fwUpgradeMultisteps = new FwUpgradeMultisteps();
            fwUpgradeMultisteps.setBoot(true);
            fwUpgradeMultisteps.setCheckPidBoot(true);
            fwUpgradeMultisteps.setApplication(true);
            fwUpgradeMultisteps.setCheckPidApplication(false);

            iMacroList.add(fwUpgradeMultisteps);

            servicePortCommands = new ServicePortCommands();
            servicePortCommands.setDialog(ServicePortCommands.Dialogs.ForceDeviceConnection);
            commandList = new ArrayList<String>();
            commandList.add("$Fh03");
            commandList.add("WriteEntireConfiguration");
            commandList.add("468E12E286");

            servicePortCommands.setServicePortCommandsList(commandList);
            iMacroList.add(servicePortCommands);


            macroConfiguration.setMacroList(iMacroList);

            FileOutputStream fos = new FileOutputStream(macroFile.getAbsolutePath());
            XMLEncoder encoder = new XMLEncoder(fos);
            encoder.setExceptionListener(new ExceptionListener() { // report any exception that occurred while persisting
                public void exceptionThrown(Exception e) {
                    Log.info(CLASS_NAME, "Exception! :" + e.toString());
                }
            });

            encoder.writeObject(macroConfiguration);
            encoder.close();
            fos.close();
        } catch (Exception x) {
            JException.showException(this, x);
        }
    }

    /**
     * Window closing and Cancel both go through doClose, so either way the dialog is hidden and
     * disposed.
     */
    private void initComponents() {
        jCancelPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        cancelButton.setText("Cancel");
        // 2 is SwingConstants.LEFT, used for both the alignment and the text position.
        cancelButton.setHorizontalAlignment(2);
        cancelButton.setHorizontalTextPosition(2);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jCancelPanel.add(cancelButton);

        getContentPane().add(jCancelPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void doClose(int retStatus) {
        Log.info(CLASS_NAME, "Closing JDialogMacro");
        setVisible(false);
        dispose();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        doClose(RET_CANCEL);
    }

    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel jCancelPanel;
    // End of variables declaration
}
