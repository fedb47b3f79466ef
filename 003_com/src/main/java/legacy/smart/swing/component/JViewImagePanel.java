/*
 * Shows a modal dialog in which images fetched by a ReadImageTask are rendered, each in its own
 * closeable tab. init picks the task variant from the connection type and device id, and hands
 * that task the imageReadyAction callback. start and stop ask the task to begin or end reading on
 * a SwingWorker thread. When the task signals a ready image, imageReady pulls the bytes from the
 * task, builds an ImageVisualizerPane and appends a timestamped tab. A bottom bar sends typed text
 * or four preset command strings through the same task. Every worker and the callback keep their
 * own monitor in a local variable.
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
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTask;
import legacy.smart.hhr.readimage2D.ReadImageTaskMPX;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.hhr.readimage2D.ReadImageTaskXModem1k;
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

/**
 * Modal dialog that reads images from the device and shows each one in a tab.
 */
public class JViewImagePanel
   extends JDialog
{
   private static final String CLASS_NAME = JViewImagePanel.class.getSimpleName();
    // declarations

    // Instance (Fields)
    // ---------------------------------------------------------------
    private CloseableTabbedPane jTP;

    /**
     * Free-text command entry; an empty entry is sent as a lone carriage return.
     */
    private JTextField jTextFieldSend;

    /**
     * Taken from the device in init and passed to whichever ReadImageTask is built there.
     */
    private Connection connection;

    /**
     * Assigned once in init. start, stop, sendCommand and imageReady all go through it, so init
     * must finish before any of them runs.
     */
    ReadImageTask readImageTask;

    // ---------------------------------------------------------------
   DeviceManager deviceManager;

    WindowListener listener = null;

    /**
     * Callback handed to the read task in init. Only imageReady does work here; the video, web and
     * addImage hooks are empty.
     */
    private ImageReadyAction imageReadyAction = new ImageReadyAction() {

        public void imageReady() {
            JmProgressMonitor localMonitor = null;
            try {
                // A fresh modal monitor over the owner window covers both the transfer and the
                // rendering. It is stopped in finally even when reading or decoding throws.
                localMonitor = ProgressUtil.createModalProgressMonitor(parent);
                final JmProgressMonitor monitor = localMonitor;
                // now read the image.
               monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));
                Log.debug(CLASS_NAME, "start read image");
                // The inline monitor forwards only the numeric progress into the dialog label,
                // e.g. "<label> (4096)". Because isStopped always returns false, the task is never
                // asked to cancel from here.
                byte [] rxByte  = readImageTask.getImage(new ProgressMonitorInterface(){
                    public void setCurrent(String status, int current) {
                        monitor.setCurrent(
                           LRes.getString("READING_FROM_DEVICE_LABEL")+" ("+current+")");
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
                Log.debug(CLASS_NAME, "rendering image of "+rxByte.length);
                ImageVisualizerPane iview = new ImageVisualizerPane(rxByte);

                // Tab 0 is the welcome panel, so removing index 1 drops the oldest image. With 10
                // tabs (welcome plus 9 images), the oldest image goes and the new one keeps the
                // count at 10.
                int numTab = jTP.getTabCount();
                  if ( numTab >= 10 )
                     jTP.removeTabAt(1);
                  
                  // The title is the local clock time plus the format reported by the viewer, e.g.
                  // 12:05:33.<format>. Selecting the last index brings the new image to the front.
                  jTP.addTab(new SimpleDateFormat("HH:mm:ss").format(new Date())+"."+iview.getFormat(), iview);
                  jTP.setSelectedIndex(jTP.getTabCount() - 1);
                // Fit is applied only after the pane has joined the tabbed pane.
                iview.setFit();
            } catch (Exception ex) {
                // Any failure in reading or rendering is shown through JException instead of
                // leaving imageReady as an exception.
                JException.showException(ex);
            } finally {
                ProgressUtil.stopMonitor(localMonitor);
            }
        }

       public void errorHandling(String errMsg) {
          throw new UnsupportedOperationException("Not supported yet.");
       }

       public void updateVideoImage(Image imageToShow) {
       }

       public void showVideoToWeb(String imgString) {
       }

       public void addImage(byte[] imageData, ReadImageTaskMuseo.ImageInfo info) {
       }
    };

    /**
     * Creates the dialog owned by the active window.
     *
     * @param _deviceManager
     * @throws java.lang.Exception
     */
    public static JViewImagePanel get(DeviceManager _deviceManager)
       throws Exception
    {
        // The owner is whatever window is active. Anything that is not a Frame is cast to Dialog,
        // so the active window must be one of the two.
        Window wi = ActiveWindowTracker.findActiveWindow();

        if (wi instanceof Frame) {
            return new JViewImagePanel((Frame) wi, _deviceManager);
        } else {
            return new JViewImagePanel((Dialog) wi, _deviceManager);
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
    protected JViewImagePanel(Frame parent, DeviceManager _deviceManager)
       throws Exception
    {
        // The modal flag is true. parent is kept separately because every progress monitor is
        // opened over it.
        super(parent, true);//modal
        this.parent = parent;
     this.init(_deviceManager);
    }

    /**
     * Owner window, used as the parent for every progress monitor this dialog opens.
     */
    Window parent;

    /**
     *
     * @param parent
     * @param _deviceManager
     * @throws java.lang.Exception
     */
    protected JViewImagePanel(Dialog parent, DeviceManager _deviceManager)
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
        // The connection must already exist on the device. It is captured once here and never
        // refreshed.
        connection = deviceManager.getDevice().getConnection();

       initComponents();

       // Layout
       setLayout(new BorderLayout());
       // A 1x1 minimum lets the dialog be shrunk freely.
       setMinimumSize(new Dimension(1, 1));

       // Creates the tabbed pane
       jTP = new CloseableTabbedPane();

       // Creates Welcome Panel
       JPanel jpWelcome = new JPanel(new BorderLayout());
       String title = LRes.getString("IMAGEVISUALIZER_TITLE");
       JLabel jlWelcome = new JLabel(title);
       jlWelcome.setHorizontalAlignment(SwingConstants.CENTER);

       jpWelcome.add(jlWelcome, BorderLayout.CENTER);
       // The welcome tab has an icon and an empty title. It always sits at index 0, which the tab
       // cap in imageReady relies on.
       jTP.addTab("",  JUtil.getIcon(LRes.getString("ACT_VIEW_IMAGE.IMAGE")),jpWelcome);

       add(jTP, BorderLayout.CENTER);
       add(this.getTerminalPane(),BorderLayout.SOUTH);
       setTitle(" " + title);

       /**
         * choose the reader 
         */
        boolean usbcom = deviceManager.getDevice().getConnection().isUSBCOM();
        boolean mpx = deviceManager.getDevice().getDeviceId().isMpx();

        // Only a USB-COM connection to an MPX device gets ReadImageTaskMPX. Every other
        // combination, including every non-USB-COM connection, uses ReadImageTaskXModem1k.
        if ( usbcom ){
           if ( mpx )
              readImageTask = new ReadImageTaskMPX(connection, imageReadyAction);
           else
              readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
        }else{
           readImageTask = new ReadImageTaskXModem1k(connection, imageReadyAction);
        }
    }

   /**
    * Builds the bottom bar: a stretching text field in column 1 and four preset buttons in columns
    * 3, 5, 7 and 9, with gap columns between them.
    */
   private JPanel getTerminalPane()
   {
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
         new ColumnSpec("max(40dlu;pref)")//column 9
      };

      terminalPane.setLayout(
         new FormLayout(
            columnSpec,
            new RowSpec[]{
                  FormFactory.PREF_ROWSPEC
               }));

      jTextFieldSend = new JTextField();
      // Enter in the field sends its text. An empty field sends "\r", so a bare Enter still
      // produces a send.
      jTextFieldSend.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent evt) {
            String text = jTextFieldSend.getText();
            if (text == null || text.length() == 0) {
               text = "\r";
            }

            sendCommand(text);
         }
      });
      terminalPane.add(jTextFieldSend, cc.xy(1, 1));

      // x advances by 2 before each add so the buttons skip the gap columns: 3, 5, 7, then 9.
      int x = 1;
      JButton p1 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET1"),
         JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
      p1.addActionListener(new ActionListener() {
         public void actionPerformed( ActionEvent evt) {
            // Each preset sends its own fixed command string through sendCommand.
            sendCommand("$?#A0");
         }
      });
      x += 2;
      terminalPane.add(p1, cc.xy(x, 1));
      JButton p2 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET2"),
         JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
      p2.addActionListener(new ActionListener() {
         public void actionPerformed( ActionEvent evt) {
            sendCommand("$?#A1");
         }
      });
      x += 2;
      terminalPane.add(p2, cc.xy(x, 1));
      JButton p3 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET3"),
         JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
      p3.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            sendCommand("$?#A2");
         }
      });
      x += 2;
      terminalPane.add(p3, cc.xy(x,1));
      JButton p4 = new JButton(LRes.getString("IMAGEVISUALIZER_PRESET4"),
         JUtil.getIcon(LRes.getString("VIEW_IMAGE_ICON")));
      p4.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            sendCommand("$?#A3");
         }
      });
      x += 2;
      terminalPane.add(p4, cc.xy(x,1));

      return terminalPane;
   }

   /**
    * Runs readImageTask.sendCommand off the event thread under a modal monitor; errors are shown
    * in a dialog, not thrown.
    */
   private void sendCommand(final String command) {
          SwingWorker worker = new SwingWorker() {
          @Override
          public Object construct() {
             JmProgressMonitor monitor = null;
             try {
                monitor = ProgressUtil.createModalProgressMonitor(parent);
                readImageTask.sendCommand(command);
             } catch (Exception ex) {
                JException.showException(ex);
             } finally {
                ProgressUtil.stopMonitor(monitor);
             }
             return null;
          }
       };
       worker.start();
    }

   /**
    *
    * start the reader
    */
    public void start(){
      // startRead runs on a worker thread so the modal monitor does not block the event thread.
      // Images then arrive through the imageReadyAction given to the task in init.
      SwingWorker worker = new SwingWorker() {

         @Override
         public Object construct() {
            JmProgressMonitor monitor = null;
            try {
                monitor = ProgressUtil.createModalProgressMonitor(parent);
                readImageTask.startRead();
            } catch (Exception ex) {
                JException.showException(ex);
            }finally{
                ProgressUtil.stopMonitor(monitor);
            }
            return null;
         }
       };
       worker.start();
    }

    /**
    *
    * stop the reader
    */
    public void stop(){
      // Mirrors start: stopRead runs on a worker under its own monitor, which is closed even if
      // stopping fails.
      SwingWorker worker = new SwingWorker() {

         @Override
         public Object construct() {
            JmProgressMonitor monitor = null;
            try {
                monitor = ProgressUtil.createModalProgressMonitor(parent);
                readImageTask.stopRead();
            } catch (Exception ex) {
                JException.showException(ex);
            }finally{
                ProgressUtil.stopMonitor(monitor);
            }
            return null;
         }
       };
       worker.start();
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
