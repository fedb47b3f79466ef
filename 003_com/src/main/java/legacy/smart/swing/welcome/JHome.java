/*
 * Builds the welcome screen's home page: a titled main panel with a row of action buttons, tied to
 * the device selected in the shared WelcomeDeviceList. Listeners on that list keep this page's
 * device in step with the selection and clear it when that device is removed. A
 * NEW_FIRMWARE_IS_FOUND event fired on this page starts a worker that finds the firmware folder
 * for the new device and asks the user to confirm the upgrade. If the user does not confirm, the
 * worker restores the old device. startSearchWorker replaces a device in the shared list with
 * whatever a search on its connection line returns, under a modal progress monitor.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

/**
 * Manages the first application's page.
 */
public class JHome extends JWelcomeAbstract
{

	/** Used as log file parameter. */
	private static final String CLASS_NAME = JHome.class.getSimpleName();

	/** The property for new firmware found. */
	public final String JHOME_NEW_FIRMWARE_FOUND = "JHOME_NEW_FIRMWARE_FOUND";
            
    /**
     * Constructor.
     * 
     * @param jfParent
     * 			the parent
     */
    public JHome(JFrameMain jfParent)
    {
        // The parent frame is stored first because the dialogs and the action buttons built below
        // use jf.
        jf = jfParent;
        initComponents();
        

        WelcomeDeviceList.get().addPropertyChangeListener("DEVICESELECTEDCHANGE" ,new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                // Every selection change in the shared list replaces this page's device with the
                // list's current selection.
                setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
                

            }
        });
        
        WelcomeDeviceList.get().addPropertyChangeListener("DEVICE_REMOVED" ,new PropertyChangeListener() {
        	
			@Override
			public void propertyChange(PropertyChangeEvent _evt) {
				// The event's new value is the removed DeviceId. Only the removal of the device
				// this page shows resets it to null.
				DeviceId deviceIdR = (DeviceId)_evt.getNewValue();
				if (deviceIdR.equals(getDevice()))  {
					 setDeviceId(null);
				}

			}
		});
	   
        this.addPropertyChangeListener("NEW_FIRMWARE_IS_FOUND" ,new PropertyChangeListener() {
        	
			@Override
			public void propertyChange( final PropertyChangeEvent _evt ) {
				
				// The old value is the device before the change and the new value is the device
				// with the new firmware. Both are final so the worker can read them.
				final DeviceId _oldDeviceId = (DeviceId)_evt.getOldValue() ;
				final DeviceId _newDeviceId = (DeviceId)_evt.getNewValue();
				
				// start the worker
				SwingWorker worker = new SwingWorker()
				{
					@Override
					public Object construct()
					{
						
						try {

							
							// The folder is <app
							// data>\resource\ConfigRepository\<product>_<release>. For example,
							// product P and release 2.0 give ...\ConfigRepository\P_2.0.
							String sRepositoryPath = AppDataProps.get().getAppDataPath() + "\\resource\\" +  "ConfigRepository\\" +  _newDeviceId.getProductName() + "_" + _newDeviceId.getFirmwareRelease();

							File dir = new File(sRepositoryPath);
							// listFiles yields null when the folder is missing. The click handler
							// treats null the same as an empty result.
							final File[] fileRelNoteList = dir.listFiles(new FilenameFilter() {
							    @Override
							    public boolean accept(File dir, String name) {
							    	
							    	// The match ignores case, so a name with the required prefix
							    	// and any case of ".pdf" is accepted.
							    	if(name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf")){
										return true;
							    	}
									return false;
							      
							    }
							});
								
								
								String sHyperText = "";
								final JLabel jlReleaseNote = new JLabel("");
								
								jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
								
								jlReleaseNote.addMouseListener(new MouseAdapter() {
									
									@Override
									public void mouseClicked(MouseEvent e) {
										
										try {
											// Only the first matching file is opened. A missing
											// note is thrown on purpose so that one catch shows
											// the error dialog for both a missing note and a
											// failed open.
											if(fileRelNoteList != null && fileRelNoteList.length > 0){
												Desktop.getDesktop().open(fileRelNoteList[0]);
											}else{
												throw new Exception("The release note does not exist.");
											}
											
										} catch (Exception e1) {
											
											MessageFormat mfErr = new MessageFormat(LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
											// The firmware release fills placeholder {0} of the
											// localized error text.
											Object objErr[] = { _newDeviceId.getFirmwareRelease() };
											String errMsg = mfErr.format(objErr);
											
											JOptionPane.showMessageDialog(jf, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
											e1.printStackTrace();

										}
									}

									@Override
									public void mouseExited(MouseEvent e) {
										
										jlReleaseNote.setText("");

									}

									@Override
									public void mouseEntered(MouseEvent e) {
										
										jlReleaseNote.setText("");

									}	
									
								});
										
							// <release>.DFW is preferred. If it does not exist, the name switches
							// to <release>_z.DFW without checking that this file exists.
							String sNewFwFile = AppDataProps.get().getAppDataPath() + "\\resource\\" +  "ConfigRepository\\" +  _newDeviceId.getProductName() + "_" + _newDeviceId.getFirmwareRelease() + "\\" + _newDeviceId.getFirmwareRelease()+".DFW";
							
							if(!new File(sNewFwFile).exists()){
								sNewFwFile = AppDataProps.get().getAppDataPath() + "\\resource\\" +  "ConfigRepository\\" +  _newDeviceId.getProductName() + "_" + _newDeviceId.getFirmwareRelease() + "\\" + _newDeviceId.getFirmwareRelease()+"_z.DFW";
							}
													
							MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
							// Placeholder {0} is the firmware release and {1} is the product name.
							Object objArray[] = { _newDeviceId.getFirmwareRelease(), _newDeviceId.getProductName()};
							String msgConfirm = mf.format( objArray );
							
							// The dialog body stacks the message, the release-note label and an
							// extra HTML label.
							Object[] params = {msgConfirm, jlReleaseNote, new JLabel("<html></br></html>")};

							int iOptVal = JOptionPane.showConfirmDialog(jf, params, LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"),  JOptionPane.YES_NO_OPTION);
							
							// Any answer other than Yes, including closing the dialog, puts the
							// previous device back. Only an explicit Yes keeps the new device.
							if ( iOptVal != JOptionPane.YES_OPTION )  {
	                        	setDeviceId(_oldDeviceId);
							}

						}
						catch (Exception ex)
						{
							// A failure here is only logged, and the device is left as the event
							// set it.
							Log.error( CLASS_NAME, ex.getMessage() );
						}

						return null;
					}

				};

				worker.start();
				
				
			}
		});
		
        // The title joins the application name and short version with " v", for example "App
        // v1.0".
        JPanel p = getMainPanel(false,  ARes.getApplicationName() + "  v" + ARes.getShortVersion());
        add(p);

        // The initial device comes from the current selection, so the page matches the list before
        // any event arrives.
        setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());

    }

	@Override
	protected JPanel getActionPanel()
	{
		ARes.getBoolean("configUpdater");
		ARes.getBoolean("addressBook");
		DefaultFormBuilder builder = null;
			if(!ARes.isHP())
			{
				// The four buttons sit in the even 150px columns 2, 4, 6 and 8, with 25px gaps
				// between them and a leading 0px column.
				FormLayout layout = new FormLayout(
					"0px, 150px, 25px, 150px, 25px, 150px, 25px, 150px",
						"top:p");
						
				builder = getFormBuilder( layout, false );
				CellConstraints cc = new CellConstraints();
				builder.add(getJButtonV(jf.ACT_AUTODETECTION),cc.xy(2,1));
				builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE),cc.xy(4,1));
				builder.add(getJButtonV(jf.ACT_PREFERENCE),cc.xy(6,1));
				// The help button is kept in the public field and replaced on every call.
				jbHelp = getJButtonV(jf.ACT_HELP);
				builder.add(jbHelp,cc.xy(8,1));
				

			}else //HP build
			{
				// The HP layout drops the preferences button and widens the remaining three
				// buttons to 200px.
				FormLayout layout = new FormLayout(
					"0px, 200px, 25px, 200px, 25px, 200px",
						"top:p");
						
				builder = getFormBuilder( layout, false );
				CellConstraints cc = new CellConstraints();
				builder.add(getJButtonV(jf.ACT_AUTODETECTION),cc.xy(2,1));
				builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE),cc.xy(4,1));
				jbHelp = getJButtonV(jf.ACT_HELP);
				builder.add(jbHelp,cc.xy(6,1));
				

			}
		JPanel panel = builder.getPanel();
		setLF(panel);
		return panel;
	}
	
	/**
	 * Performs the device list scanning.
	 * 
	 * @param _deviceId
	 * 			the device to find.
	 */	
	private void startSearchWorker(final DeviceId _deviceId)
	{
		// start the worker
		SwingWorker worker = new SwingWorker()
		{
			@Override
			public Object construct()
			{
			    // The monitor is created before the try, so the finally stops it on every path,
			    // including a search that throws.
			    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor( jf, false, false );
			    monitor.setCurrent( LRes.getString( "WAIT_STRING_LABEL" ) );
				try
				{
					// A null device skips the search, so only the monitor is shown and then
					// closed.
					if (_deviceId != null)
					{
							// The old entry is removed before the search. If the search throws,
							// the exception is swallowed and nothing is added back.
							WelcomeDeviceList.get().removeDevice(_deviceId);
			                List listDeviceId = Connection.searchDevice(_deviceId.getConnectionLine());
							if(listDeviceId.size() > 0){
								  Iterator it = listDeviceId.iterator();
								  while(it.hasNext()) {
									  DeviceId foundDeviceId = (DeviceId) it.next();
									  // Each found device is flagged for web search before it
									  // enters the shared list.
									  foundDeviceId.setSearchOnWeb(true);
									  
									  WelcomeDeviceList.get().addDeviceId(foundDeviceId);
								  }
                            }  
					}
				}
				catch (Exception e)
				{
					return null;
				}
				finally
				{
					ProgressUtil.stopMonitor( monitor );
				}

				return null;
			}

		};

		worker.start();
	}

    
    /** This method is called from within the constructor to
      * initialize the form.
      */
    private void initComponents()
    {      
    }
    
    /** Used to launch the online help. */
    public JButton jbHelp;

}
