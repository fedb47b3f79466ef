/*
 * Shows a Swing window where the user picks an audio file and one or two transcript files, then
 * opens the system browser on a page served by the local Jetty server. The constructor builds the
 * frame and binds its text fields and checkbox to a Model through Beans Binding. It then starts
 * the server on a SwingWorker thread, keeping the launch button disabled until that work finishes.
 * Launching turns the Model into a URL whose fragment holds display settings and /grab links,
 * through which the page fetches the local files. Menu actions open a demo, an instructions page,
 * an About box or exit.
 */
package launcher;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import launcher.tasks.NewVersionChecker;
import launcher.util.AppConfiguration;
import launcher.util.HttpUtil;
import launcher.util.Utilities;

import org.eclipse.jetty.server.Server;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingLauncher {

    static Logger logger = LoggerFactory
            .getLogger(SwingLauncher.class);
    
    /** Port of the local Jetty webserver.
     */
    private static final int JETTY_PORT = 8010;

    private JFrame frmCalrivikDesktopPlayer;
    private final Action exitAction = new ExitAction();
    /**
     * Filled in by the bindings from initDataBindings as the user edits the widgets; launchReader
     * reads it when the button is pressed.
     */
    Model model = new Model();
    /**
     * Assigned on the SwingWorker thread, so it stays null until initWhileUIWaits has run.
     */
    Server jettyServer;
    private JTextField trsfileTextField;
    private JTextField trsfileTextField2;
    private JCheckBox chckbxUseSecondTrs;
    private JButton btnSelectTrs2;
    private JButton btnLaunchPlayer;
    private JTextField mp3fileTextField;
    private final Action aboutAction = new AboutAction();
    private final Action visitHomepageAction = new VisitHomepageAction();
    private final Action launchDemoAction = new LaunchDemoAction();
    
    
    /**
     * Shared by all three file fields, so a chooser opened on an empty field starts from whichever
     * file was picked most recently.
     */
    private String lastSelectedPath = null;

    /**
     * Bean whose getter and setter names must match the property strings in initDataBindings
     * ("trsFile", "trsFile2", "includeTrs2", "audioFile"). Those strings are resolved by
     * reflection at runtime, so the compiler will not catch a rename.
     */
    public static class Model {
        
        private String audioFile;
        private String trsFile;
        private String trsFile2;
        private boolean includeTrs2;
        
        public String getTrsFile() {
            return trsFile;
        }
        public String getAudioFile() {
            return audioFile;
        }
        public String getTrsFile2() {
            return trsFile2;
        }
        public boolean isIncludeTrs2() {
            return includeTrs2;
        }
        public void setTrsFile(String trsFile) {
            this.trsFile = trsFile;
        }
        public void setAudioFile(String audioFile) {
            this.audioFile = audioFile;
        }
        public void setTrsFile2(String trsFile2) {
            this.trsFile2 = trsFile2;
        }
        public void setIncludeTrs2(boolean includeTrs2) {
            this.includeTrs2 = includeTrs2;
        }
        
        /**
         * Multi-line dump for logging, with one field per line, e.g. includeTrs2=false.
         */
        @Override
        public String toString() {
            return "Model[\n"
                    + "audioFile  =" + audioFile + ",\n"
                    + "trsFile    =" + trsFile	+ ",\n"
                    + "includeTrs2=" + includeTrs2 + ",\n"
                    + "trsFile2   =" + trsFile2 + "\n"
                    + "]";
        }
        
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // Swing components are created and shown on the event dispatch thread. If the constructor
        // throws, the stack trace is printed and no window appears.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    SwingLauncher window = new SwingLauncher();
                    window.frmCalrivikDesktopPlayer.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the application.
     */
    public SwingLauncher() throws Exception {
        // The look and feel is set before initialize so that every component built there picks it
        // up. Only UnsupportedLookAndFeelException is swallowed; other exceptions from
        // setLookAndFeel leave the constructor.
        try {
            final String systemLaF = UIManager.getSystemLookAndFeelClassName();
            logger.info("Using 'system' look and feel: "+ systemLaF);
            UIManager.setLookAndFeel(systemLaF);
        } catch (UnsupportedLookAndFeelException e) {
            Utilities.swallowException("Can't set LookAndFeel. Ignoring.", e);
        }
        
        // Build the frame contents
        initialize();

        // The label is saved so that done can put it back after the temporary "Initializing..."
        // text.
        final String oldLabel = btnLaunchPlayer.getText();
        btnLaunchPlayer.setEnabled(false);
        btnLaunchPlayer.setText("Initializing...");
        // The demo also opens a page on the local server, so it stays disabled together with the
        // launch button until the server start has been attempted.
        launchDemoAction.setEnabled(false);
        // Perform time-consuming initialization while the UI waits for user input.
        new SwingWorker<Object, Void>(){
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    initWhileUIWaits();
                } catch (Exception e) {
                    Utilities.alertError(frmCalrivikDesktopPlayer, 
                            "Error launching Jetty webserver.", e);
                }
                return null;
            }
            protected void done() {
                btnLaunchPlayer.setText(oldLabel);
                btnLaunchPlayer.setEnabled(true);
                launchDemoAction.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Use this instead of constructor for initialization that happens while the UI
     * is waiting for user input, rather than delaying when the application GUI is first displayed.
     */
    private void initWhileUIWaits() throws Exception
    {
        // Asynchronously check for newer version
        NewVersionChecker.checkForNewVersionInBackground(AppConfiguration.APP_VERSION, 
                new Runnable(){ public void run() { alertNewVersionAvailable(); } });

        // Start jetty for current port
        jettyServer = JettyLaunch.newJettyServer(JETTY_PORT);
        // Unlike JettyLaunch.main there is no join, so this returns once the server is listening
        // and the worker can finish.
        jettyServer.start();
    }
    
    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        frmCalrivikDesktopPlayer = new JFrame();
        frmCalrivikDesktopPlayer.setIconImage(Toolkit.getDefaultToolkit().getImage(
                SwingLauncher.class.getClassLoader().getResource("favicon.png")
                ));
        frmCalrivikDesktopPlayer.setTitle("Example Labs Desktop Player for Listening-Reading");
        frmCalrivikDesktopPlayer.setBounds(100, 100, 605, 315);
        // Closing the window ends the JVM, which also stops the embedded server.
        frmCalrivikDesktopPlayer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        JMenuBar menuBar = new JMenuBar();
        frmCalrivikDesktopPlayer.setJMenuBar(menuBar);
        
        JMenu mnFile = new JMenu("File");
        mnFile.setMnemonic('f');
        menuBar.add(mnFile);

        
        // Dual-Transcript demo menu item
        mnFile.add(launchDemoAction);
        
        JMenuItem mntmExit = new JMenuItem("Exit");
        mntmExit.setAction(exitAction);

        mnFile.add(mntmExit);
        
        JMenu mnHelp = new JMenu("Help");
        mnHelp.setMnemonic('h');
        menuBar.add(mnHelp);
        
        // Visit homepage
        mnHelp.add(visitHomepageAction);
        
        // About
        mnHelp.add(aboutAction);
        
        // Nine columns and 27 rows alternate gap and content specs, so content sits in even
        // columns (2, 4, 6, 8) and even rows. Constraints are 1-based: "6, 8, 3, 1" spans columns
        // 6 to 8 of row 8. Column 6 grows, so the text fields stretch as the window widens.
        frmCalrivikDesktopPlayer.getContentPane().setLayout(new FormLayout(new ColumnSpec[] {
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,
                ColumnSpec.decode("default:grow"),
                FormFactory.RELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC,},
            new RowSpec[] {
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.RELATED_GAP_ROWSPEC,}));
        
        JButton btnSelectMp3 = new JButton("Select MP3 File");
        btnSelectMp3.setToolTipText("Select Audio File (*.mp3)");
        btnSelectMp3.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// The chooser result is written into the text field; the binding then carries it
        		// into the Model's audioFile.
        		selectFileForTextField(mp3fileTextField
        		        , Utilities.newFileFilter("MP3 Files", "mp3")
        		        );
        	}
        });
        
        JLabel lblSelectFilesTo = new JLabel("Select files to view, then click 'Launch Player'.");
        // Spans columns 4 to 6 and aligns to the bottom of row 4.
        frmCalrivikDesktopPlayer.getContentPane().add(lblSelectFilesTo, "4, 4, 3, 1, default, bottom");
        frmCalrivikDesktopPlayer.getContentPane().add(btnSelectMp3, "4, 8");
        
        mp3fileTextField = new JTextField();
        mp3fileTextField.setColumns(10);
        frmCalrivikDesktopPlayer.getContentPane().add(mp3fileTextField, "6, 8, 3, 1, fill, default");
        
        JButton btnSelectTrs = new JButton("Select TRS File");
        btnSelectTrs.setToolTipText("Select Transcriber file (*.trs)");
        btnSelectTrs.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        	    selectFileForTextField(trsfileTextField, trsFileFilter());
        	}
        });
        frmCalrivikDesktopPlayer.getContentPane().add(btnSelectTrs, "4, 10");
        
        trsfileTextField = new JTextField();
        frmCalrivikDesktopPlayer.getContentPane().add(trsfileTextField, "6, 10, 3, 1, fill, default");
        trsfileTextField.setColumns(10);
        
        btnSelectTrs2 = new JButton("Select 2nd TRS File");
        btnSelectTrs2.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        	    selectFileForTextField(trsfileTextField2, trsFileFilter());
        	}
        });
        
        // The two READ bindings in initDataBindings make this box's selected state control whether
        // the second-transcript button and field are visible.
        chckbxUseSecondTrs = new JCheckBox("Display dual-transcripts?");
        frmCalrivikDesktopPlayer.getContentPane().add(chckbxUseSecondTrs, "4, 12, 3, 1");
        frmCalrivikDesktopPlayer.getContentPane().add(btnSelectTrs2, "4, 14");
        
        trsfileTextField2 = new JTextField();
        trsfileTextField2.setColumns(10);
        frmCalrivikDesktopPlayer.getContentPane().add(trsfileTextField2, "6, 14, 3, 1, fill, default");
        
        btnLaunchPlayer = new JButton("Launch Player");
        btnLaunchPlayer.setFont(new Font("Tahoma", Font.BOLD, 14));
        btnLaunchPlayer.setBackground(UIManager.getColor("Button.background"));
        btnLaunchPlayer.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        	    // The bindings keep the shared model in step with the widgets, so it already holds
        	    // the current field values.
        	    launchReader(model);
        	}
        });
        // Spans columns 4 to 8 of row 18 and is centered within that span.
        frmCalrivikDesktopPlayer.getContentPane().add(btnLaunchPlayer, "4, 18, 5, 1, center, default");
        // Must run after every bound widget has been created, since the bindings take the field
        // references as they stand at call time.
        initDataBindings();
    }

    /**
     * Runs as the version checker's callback. Only a Yes answer opens the browser, and browser
     * errors are reported by Utilities.
     */
    private void alertNewVersionAvailable() {
        String downloadUrl = "http://www.examplelabs.example/download";
        int response = JOptionPane.showConfirmDialog(frmCalrivikDesktopPlayer, 
                "Great news!\nA new version is now available.\n\nDo you want to visit the download page in your browser now?\n\n   " + downloadUrl, 
                "New Version Available",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE
                );
        if (response == JOptionPane.YES_OPTION) {
            Utilities.launchURLInBrowserHandleError(frmCalrivikDesktopPlayer, downloadUrl);
        }
        
    }

    /**
     * If getBrowserUrl throws, url is still null and the error message shows "null" in its place.
     */
    private void launchReader(Model model) {
        String url = null;
        try {
            url = getBrowserUrl (model);
            Utilities.launchURLInBrowser(url);
        } catch(Exception e) {
            Utilities.alertError(frmCalrivikDesktopPlayer, "Error launching browser to visit URL:\n"+ url, e);
        }
    }
    
    /** Generate a valid browser URL for the user to access their files.
     */
    private static String getBrowserUrl(Model model) throws UnsupportedEncodingException {
        final String audioFile = model.getAudioFile();
        final String trsFile = model.getTrsFile();
        final String trsFile2 = model.getTrsFile2();
        
        StringBuilder url = new StringBuilder();
        url.append(getRootUrl())
            .append("/InteractiveTranscript.html#")
            .append("e:=true");
        
        // The name and first-transcript font settings are added whenever either the audio file or
        // the first transcript is given. "%25" is a URL-encoded percent sign, so the value decodes
        // to 135%.
        if ( (!isEmpty(audioFile)) || (!isEmpty(trsFile)) ) {
            if (!isEmpty(audioFile)) {
                url.append(",a:=").append(getGrabURL(audioFile));
            }
            url.append(",n:=Untitled");
            if (!isEmpty(trsFile)) {
                url.append(",t:=").append(getGrabURL(trsFile));
            }
            url.append(",f:=18,ff:=Serif,l:=135%25");
        }
        // The second transcript is added only when the checkbox is ticked and its path is
        // non-blank, even if the block above was skipped.
        if (model.isIncludeTrs2() && !isEmpty(trsFile2)) {
            url.append(
                    new StringBuilder()
                    .append(",t2:=")
                    .append(getGrabURL(trsFile2))
                    .append(",f2:=18,ff2:=Serif,l2:=135%25")
                    .toString());
        }
        logger.info("Generated new URL: " + url.toString());
        return url.toString();
    }
    
    /**
     * Treats null, "" and whitespace-only strings such as "  " as empty.
     */
    public static boolean isEmpty(String string) {
        if ((string == null) || (string.trim().length() == 0)) { return true; }
        return false;
    }

    private static String getRootUrl() {
        return "http://localhost:"+ JETTY_PORT;
    }
    
    /**
     * File.toURI turns the path into an absolute file: URI, resolving a relative path against the
     * working directory and percent-encoding spaces. That URI is then passed through
     * HttpUtil.urlencode twice before it becomes the path query parameter.
     */
    private static String getGrabURL(String file) throws UnsupportedEncodingException {
        String fileAsUrl = new File(file).toURI().toString();
        return getRootUrl()
                + "/grab/?path=" 
                + HttpUtil.urlencode( HttpUtil.urlencode(fileAsUrl)) ;
    }

    /**
     * The chooser starts at the field's current text, else the last selected path, else "".
     */
    private void selectFileForTextField(JTextField textField, FileFilter fileFilter) {
        
        // open file-choosing dialog
        String basePath = firstNonEmpty(textField.getText(), lastSelectedPath, "");
        final JFileChooser fc = new JFileChooser( basePath);
        
        // provide a filter for files, if available
        if (fileFilter != null) { fc.addChoosableFileFilter(fileFilter); }
        
        final int returnVal = fc.showOpenDialog(frmCalrivikDesktopPlayer);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            // bind result to Model
            String path = fc.getSelectedFile().getAbsolutePath();
            // lastSelectedPath is updated only when the user approves a file; a cancelled dialog
            // changes nothing.
            lastSelectedPath = path;
            // setText fires a text property change, which the READ_WRITE binding copies into the
            // Model, so no direct Model call is needed here.
            textField.setText(path); // hard-wire String from file-chooser
            logger.debug("Selected file: {}", path);
        }        
    }

    /**
     * Returns the first of a and b that is not blank. c is returned without a check, e.g. ("",
     * null, "") gives "".
     */
    private static String firstNonEmpty(String a, String b, String c) {
        if (!isEmpty(a)) { return a; }
        if (!isEmpty(b)) { return b; }
        return c;
    }
    
    private static FileFilter trsFileFilter() {
        return Utilities.newFileFilter("Transcriber transcripts", "trs");
    }
    
    /**
     * Disposes the frame, then ends the JVM with status 0, which also stops the Jetty threads.
     */
    private class ExitAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        public ExitAction() {
            putValue(NAME, "Exit");
            putValue(SHORT_DESCRIPTION, "Some short description");
        }
        public void actionPerformed(ActionEvent e) {
            logger.info("Exiting app...");
            frmCalrivikDesktopPlayer.dispose();
            System.exit(0);            
        }
    }
    
    private class AboutAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        public AboutAction() {
            putValue(NAME, "About");
            putValue(SHORT_DESCRIPTION, "About this application.");
        }
        public void actionPerformed(ActionEvent e) {

            // A new About window is created on each click.
            new About().setVisible(true);

        }
    }
    
    private class VisitHomepageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        public VisitHomepageAction() {
            putValue(NAME, "Instructions...");
            putValue(SHORT_DESCRIPTION, "View instructions.");
        }
        public void actionPerformed(ActionEvent e) {
            Utilities.launchURLInBrowserHandleError(frmCalrivikDesktopPlayer, "http://www.examplelabs.example/desktop-player");
        }
    }

    /**
     * Opens a fixed page URL whose fragment names remote audio and two remote transcripts. The
     * page itself is still served by the local server, which is why this action stays disabled
     * until initialization finishes.
     */
    private class LaunchDemoAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        public LaunchDemoAction() {
            putValue(NAME, "Launch Dual-Transcript Demo");
            putValue(SHORT_DESCRIPTION, "Launch dual-transcript example in browser.");
        }
        public void actionPerformed(ActionEvent e) {
                    final String demoTranscript = "http://localhost:"+JETTY_PORT+"/InteractiveTranscript.html#a:=http://library.examplelabs.example/books/8/44.mp3,n:=Cultural%20Interviews%20with%20Chinese-Speaking%20Professionals%20by%20University%20of%20Texas%20at%20Austin,e:=true,t:=https://sites.google.com/site/examplelabs/files/cour02hsi-zw.trs?attredirects=0&d=1,f:=20,ff:=SimSun,l:=150%25,t2:=https://sites.google.com/site/examplelabs/files/cour02hsi-en.trs?attredirects=0&d=1,f2:=18,ff2:=Serif,l2:=150%25";
            Utilities.launchURLInBrowserHandleError(frmCalrivikDesktopPlayer, demoTranscript);
        }
    }
    /**
     * Four READ_WRITE bindings link Model properties to the three text fields and the checkbox.
     * Two READ bindings copy the checkbox's selected state into the visible property of the
     * second-transcript button and field. When a binding is bound it sets its target from its
     * source, so those two widgets start hidden while the box is unticked.
     */
    protected void initDataBindings() {
        BeanProperty<Model, String> modelBeanProperty = BeanProperty.create("trsFile");
        BeanProperty<JTextField, String> jTextFieldBeanProperty = BeanProperty.create("text");
        AutoBinding<Model, String, JTextField, String> autoBinding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, model, modelBeanProperty, trsfileTextField, jTextFieldBeanProperty);
        autoBinding.bind();
        BeanProperty<Model, String> modelBeanProperty_1 = BeanProperty.create("trsFile2");
        BeanProperty<JTextField, String> jTextFieldBeanProperty_1 = BeanProperty.create("text");
        AutoBinding<Model, String, JTextField, String> autoBinding_1 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, model, modelBeanProperty_1, trsfileTextField2, jTextFieldBeanProperty_1);
        autoBinding_1.bind();
        BeanProperty<Model, Boolean> modelBeanProperty_2 = BeanProperty.create("includeTrs2");
        BeanProperty<JCheckBox, Boolean> jCheckBoxBeanProperty = BeanProperty.create("selected");
        AutoBinding<Model, Boolean, JCheckBox, Boolean> autoBinding_2 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, model, modelBeanProperty_2, chckbxUseSecondTrs, jCheckBoxBeanProperty);
        autoBinding_2.bind();
        BeanProperty<Model, String> modelBeanProperty_3 = BeanProperty.create("audioFile");
        BeanProperty<JTextField, String> jTextFieldBeanProperty_2 = BeanProperty.create("text");
        AutoBinding<Model, String, JTextField, String> autoBinding_3 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, model, modelBeanProperty_3, mp3fileTextField, jTextFieldBeanProperty_2);
        autoBinding_3.bind();
        BeanProperty<JButton, Boolean> jButtonBeanProperty = BeanProperty.create("visible");
        AutoBinding<JCheckBox, Boolean, JButton, Boolean> autoBinding_4 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, chckbxUseSecondTrs, jCheckBoxBeanProperty, btnSelectTrs2, jButtonBeanProperty);
        autoBinding_4.bind();
        BeanProperty<JTextField, Boolean> jTextFieldBeanProperty_3 = BeanProperty.create("visible");
        AutoBinding<JCheckBox, Boolean, JTextField, Boolean> autoBinding_5 = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, chckbxUseSecondTrs, jCheckBoxBeanProperty, trsfileTextField2, jTextFieldBeanProperty_3);
        autoBinding_5.bind();
    }
}
