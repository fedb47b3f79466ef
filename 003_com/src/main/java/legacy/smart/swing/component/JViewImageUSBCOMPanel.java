/*
 * Shows a modal dialog that fetches images itself over the device connection and renders each one
 * in a closeable tab. When the dialog is first activated, a one-shot window listener fires the
 * initial read. Later reads come from a read button or four preset buttons, each sending its own
 * command string. getViewImageWorker moves the work off the event thread; getViewImage opens a
 * monitor, calls getImage and adds the tab; getImage polls the connection until it goes quiet.
 * Typed text is sent raw, and start and stop only suspend and resume the connection log.
 */
package legacy.smart.swing.component;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

/**
 * Modal dialog that reads images directly from the connection and shows each one in a tab.
 */
public class JViewImageUSBCOMPanel
   extends JDialog
{
   private static final String CLASS_NAME = JViewImageUSBCOMPanel.class.getSimpleName();
    // declarations

    // Instance (Fields)
    // ---------------------------------------------------------------
    private CloseableTabbedPane jTP;

    /**
     * Free-text entry; its content goes straight to the connection with no reply read.
     */
    private JTextField jTextFieldSend;

    /**
     * Captured from the device in init. Every read and send in this dialog uses it directly.
     */
    private Connection connection;

    // ---------------------------------------------------------------
   DeviceManager deviceManager;
    /**
     * Shared by every read worker: each getViewImage call replaces it, and its finally block stops
     * it.
     */
    JmProgressMonitor monitor = null;

    /**
     * Kept in a field so the activation handler can remove itself.
     */
    WindowListener listener = null;

    /**
     * Creates the dialog owned by the active window.
     *
     * @param _deviceManager
     * @throws java.lang.Exception
     */
    public static JViewImageUSBCOMPanel get(DeviceManager _deviceManager)
       throws Exception
    {
        // The owner is the active window. Anything that is not a Frame is cast to Dialog, so it
        // must be one of the two.
        Window wi = ActiveWindowTracker.findActiveWindow();

        if (wi instanceof Frame) {
            return new JViewImageUSBCOMPanel((Frame) wi, _deviceManager);
        } else {
            return new JViewImageUSBCOMPanel((Dialog) wi, _deviceManager);
        }
    }

    // Constructors
    // ---------------------------------------------------------------
    /**
     *
     * @param parent
     * @param _deviceManager
     * @throws java.lang.Exception
     */
    protected JViewImageUSBCOMPanel(Frame parent, DeviceManager _deviceManager)
       throws Exception
    {
        super(parent, true);//modal
        this.parent = parent;
     this.init(_deviceManager);
    }

    /**
     * Owner window, used as the parent for every progress monitor.
     */
    Window parent;

    /**
     *
     * @param parent
     * @param _deviceManager
     * @throws java.lang.Exception
     */
    protected JViewImageUSBCOMPanel(Dialog parent, DeviceManager _deviceManager)
       throws Exception
    {
        super(parent, true);//modal
        this.parent = parent;
     this.init(_deviceManager);
    }

    private void init(DeviceManager _deviceManager)
       throws Exception
    {
        this.deviceManager = _deviceManager;
        // Obtained once; the device must already hold a connection when the dialog is built.
        connection = deviceManager.getDevice().getConnection();

       initComponents();

       // Layout
       setLayout(new BorderLayout());
       setMinimumSize(new Dimension(1, 1));

       // Creates the tabbed pane
       jTP = new CloseableTabbedPane();

       // Creates Welcome Panel
       JPanel jpWelcome = new JPanel(new BorderLayout());
       String title;
       // The title, and thus the welcome label, depends only on whether the connection is USB-COM.
       if ( connection.isUSBCOM() )
          title = LRes.getString("IMAGEVISUALIZER_TITLE_USB_COM");
       else
          title = LRes.getString("IMAGEVISUALIZER_TITLE");
      
      JLabel jlWelcome = new JLabel(title);
       jlWelcome.setHorizontalAlignment(SwingConstants.CENTER);

       jpWelcome.add(jlWelcome, BorderLayout.CENTER);
       // The welcome tab always sits at index 0, which the tab cap in getViewImage relies on.
       jTP.addTab("",  JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")),jpWelcome);

       add(jTP, BorderLayout.CENTER);
       add(this.getTerminalPane(),BorderLayout.SOUTH);
      setTitle(" " + title);

      // reads the first image once the dialog is activated
      listener = new WindowAdapter() {
         public void windowActivated(WindowEvent w) {
            // The listener removes itself before reading, so the initial read happens on the first
            // activation only, not each time the dialog regains focus.
            removeWindowListener(listener);
            getViewImageWorker("$?#F0");
         }
      };
      addWindowListener(listener);
        
    }

   /**
    * Uses the same preamble as getImage but lets connection.receiveImage collect the whole frame
    * in one call instead of polling.
    */
   public byte[] _getImage(String cmd, ProgressMonitorInterface monitor)
       throws Exception
    {
       monitor = SafeMonitor.getSafeMonitor(monitor);

       // For this one command string, two empty sendReceive exchanges go out before the command;
       // every other command is sent directly.
       if ( cmd.equals("$?#F0")){
          connection.sendReceive("");
          connection.sendReceive("");
       }
       connection.send(cmd);
       Log.info(CLASS_NAME, "image read by connection.receiveImage()");
       byte [] image  = connection.receiveImage();
       Log.info(CLASS_NAME, "image read: "+image.length);
       return image;
    }

   public byte[] getImage(String cmd, ProgressMonitorInterface monitor)
       throws Exception
    {
       monitor = SafeMonitor.getSafeMonitor(monitor);

       if ( cmd.equals("$?#F0")){
          connection.sendReceive("");
          connection.sendReceive("");
       }
       connection.send(cmd);
       
       // Fixed 2,048,000-byte staging buffer; on return the data is copied out at its exact
       // received length.
       byte [] frameRx = new byte[2048000];
       int i = 0;
       int len = 0;
       int retry = 0;
       // reads until no data arrives for more than 20 consecutive attempts
       while(true){
          // Each non-empty chunk resets the idle count and is appended at len. The monitor is told
          // the byte count before the chunk is added, e.g. 0 for the first chunk and 4096 after
          // one 4096-byte chunk.
          byte [] b = connection.receiveFast();
          if ( b.length > 0 ){
             retry = 0;
             monitor.setCurrent("tx", len);
             System.arraycopy(b, 0, frameRx, len, b.length);
             len += b.length;
          }
          Log.info(CLASS_NAME, "read byte "+b.length+", try "+retry);
          if ( b.length == 0 ){
             // retry is compared before it is incremented. The loop therefore returns on the 22nd
             // consecutive empty read, after 21 sleeps of 50 ms: about 1.05 s of silence plus read
             // time.
             if ( retry++ > 20 ){
                Log.info(CLASS_NAME, "end read image for retry "+retry);
                byte [] image = new byte[len];
                System.arraycopy(frameRx, 0, image, 0, len);
                Log.info(CLASS_NAME, "image read: "+image.length);
                return image;
             }
             Thread.sleep(50);
          }
       }
    }

    /**
     * Runs getViewImage on a SwingWorker thread so activation and button clicks do not block the
     * event thread while data is polled.
     */
    private void getViewImageWorker(final String cmd) {
       SwingWorker worker = new SwingWorker() {

          @Override
          public Object construct() {
             getViewImage(cmd);
             return null;
          }
       };
       worker.start();
    }
   
    private void getViewImage(String cmd) {
        try {
            // A fresh modal monitor covers polling and rendering, and is stopped in finally even
            // on failure.
            monitor = ProgressUtil.createModalProgressMonitor(parent);

            // now read the image.
            monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
            Log.info(CLASS_NAME, "start read image");
            
            // Progress is shown as the running byte count, e.g. "<label> (8192 bytes)". isStopped
            // always returns false, so polling is never cancelled from here.
            byte [] rxByte  = getImage(cmd, new ProgressMonitorInterface(){

               public void setCurrent(String status, int current) {
                        monitor.setCurrent(
                           LRes.getString("READING_FROM_DEVICE_LABEL")+" ("+current+" bytes)");
                    }

                    public void setCurrent(String status) {
                    }
                    
                    public boolean isStopped() {
                       return false;
                    }
                    
                    public boolean isConsole() {
                       return true;
                    }
                });
             monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));
             Log.info(CLASS_NAME, "rendering image of "+rxByte.length);

             final ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);

             // The tabs are only changed on the Swing event thread.
             SwingUtilities.invokeLater(new Runnable() {
                public void run() {
             int numTab = jTP.getTabCount();
               // Tab 0 is the welcome panel, so index 1 is the oldest image. At 10 tabs it is
               // dropped, and the count stays at 10 after the add.
               if ( numTab >= 10 )
                  jTP.removeTabAt(1);
               
               // Title is the local time plus the viewer's format, e.g. 12:05:33.<format>; the new
               // tab is then selected.
               jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date())+"."+iview.getFormat(), iview);
               jTP.setSelectedIndex(jTP.getTabCount() - 1);
                }
             });

            } catch (final Exception ex) {
                // Read or render failures are shown in a dialog, on the Swing event thread, rather
                // than escaping the worker.
                SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                      JException.showException(ex);
                   }
                });
            } finally {
                ProgressUtil.stopMonitor(monitor);
            }
        }
    
    /**
     * Eleven columns: the stretching text field in column 1, the read button in column 3 and the
     * four presets in columns 5, 7, 9 and 11, with gap columns between.
     */
    private JPanel getTerminalPane() {
        JPanel terminalPane = new JPanel();
        CellConstraints cc = new CellConstraints();
        ColumnSpec[] columnSpec = new ColumnSpec[]{
           new ColumnSpec(ColumnSpec.FILL, Sizes.dluX(100), 1), //column 1
           FormFactory.LABEL_COMPONENT_GAP_COLSPEC, // column 2
           new ColumnSpec("max(40dlu;pref)"), // column 3
           FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //column 4
           new ColumnSpec("max(40dlu;pref)"),//column 5
           FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //column 6
           new ColumnSpec("max(40dlu;pref)"),//column 7
           FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //column 8
           new ColumnSpec("max(40dlu;pref)"),//column 9
           FormFactory.LABEL_COMPONENT_GAP_COLSPEC, //column 10
           new ColumnSpec("max(40dlu;pref)")//column 11
        };

        terminalPane.setLayout(
           new FormLayout(
              columnSpec,
              new RowSpec[]{
                 FormFactory.PREF_ROWSPEC
              }));

        jTextFieldSend = new JTextField();
        jTextFieldSend.addActionListener(new ActionListener() {

           public void actionPerformed(ActionEvent evt) {
              String text = jTextFieldSend.getText();
              // An empty field sends "\r", so a bare Enter still writes something to the
              // connection.
              if (text == null || text.length() == 0) {
                 text = "\r";
              }

              sendCommand(text);
           }
        });
        terminalPane.add(jTextFieldSend, cc.xy(1, 1));

        // x advances by 2 before each add to skip gap columns, giving 3, 5, 7, 9, 11.
        int x = 1;
        Icon icon = JUtil.getIcon(LRes.getString("ACT_READ_IMAGE.IMAGE"));
        JButton readI = new JButton(LRes.getString("ACT_READ_IMAGE.LABEL"), icon);
        readI.addActionListener(new ActionListener() {

           public void actionPerformed(ActionEvent evt) {
              // Sends the same command string as the first-activation read, including its
              // two-exchange preamble.
              getViewImageWorker("$?#F0");
           }
        });
        x += 2;
        terminalPane.add(readI, cc.xy(x, 1));

        JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"));
        p1.addActionListener(new ActionListener() {
           public void actionPerformed( ActionEvent evt) {
              // Each preset triggers a full image read with its own command string and skips the
              // preamble.
              getViewImageWorker("$?GI0");
           }
        });
        x += 2;
        terminalPane.add(p1, cc.xy(x, 1));
        JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"));
        p2.addActionListener(new ActionListener() {
           public void actionPerformed( ActionEvent evt) {
              getViewImageWorker("$?GI1");
           }
        });
        x += 2;
        terminalPane.add(p2, cc.xy(x, 1));
        JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"));
        p3.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              getViewImageWorker("$?GI2");
           }
        });
        x += 2;
        terminalPane.add(p3, cc.xy(x,1));
        JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"));
        p4.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
              getViewImageWorker("$?GI3");
           }
        });
        x += 2;
        terminalPane.add(p4, cc.xy(x,1));

        return terminalPane;
    }

   /**
    * Sends the text without reading any reply. Failures are only logged, unlike the read path,
    * which shows them in a dialog.
    */
   private void sendCommand(String command) {
      try {
         connection.send(command);
      } catch (Exception ex) {
         Log.error(CLASS_NAME, ex.getMessage());
      }
   }
   
   /**
    *
    * suspend the connection log
    */
    public void start(){
       // Only suspends the connection log; no image is read here.
       connection.suspendLog(true);
   }

    /**
    *
    * resume the connection log
    */
    public void stop(){
       // Only resumes the connection log that start suspended.
       connection.suspendLog(false);
    }

    private JToolBar jToolBar1;

    /**
     * Adds an empty toolbar in NORTH; init calls it before building the rest of the dialog.
     */
    private void initComponents() {

        jToolBar1 = new JToolBar();

        setLayout(new BorderLayout());

        add(jToolBar1, BorderLayout.NORTH);

    }
   
}
