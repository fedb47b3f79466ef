/*
 * Runs a firmware upgrade requested remotely on a background thread and reports the result to the
 * client. getImmediateResponse registers the command and resolves the firmware file, either from a
 * named path or by writing the request's project XML to a temp file. startTask later uses that
 * path, can first switch a USB-COM device over to USB-HID, and then calls Upgrade.upgradeFirmware
 * with a monitor that turns progress into named status and percent. stopTask only raises a flag,
 * which reaches the upgrade through the monitor's isStopped. When the thread ends it notifies the
 * TaskComplete, sends an ACK or NACK message and unregisters the command.
 */
package legacy.smart.remote.command;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.upfirmware.Upgrade;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class UpgradeFirmwareCommand extends RemoteCommand {

	private final static String CLASS_NAME=UpgradeFirmwareCommand.class.getSimpleName();

	/**
	 * Firmware file path set by getImmediateResponse; when it is null, startTask skips the upgrade
	 * but still completes and responds.
	 */
	private String fileDFW=null;


	/**
	 * Volatile because stopTask writes it on the caller's thread while the monitor reads it on the
	 * upgrade thread.
	 */
	private volatile boolean stop=false;
	/**
	 * Result code of Upgrade.upgradeFirmware; it remains -1 when the upgrade never ran.
	 */
	private int endUpgrade=-1;
	/**
	 * When set, the upgrade call is skipped and the response carries this text as NACK instead of
	 * a result code.
	 */
	private String error=null;


	public UpgradeFirmwareCommand(Document document)
	{
		super(document);
	}

	@Override
	public void startTask(final TaskComplete tc)
	{
		Thread t=new Thread()
		{
			@Override
			public void run()
			{
				if (fileDFW!=null)
				{
					Connection connection=null;
					try
					{

						FwuMonitorInterface monitor=new FwuMonitorInterface()
						{
							public void setCurrent(String textProgress, int percent)
							{
								// A report of 42 gives status "sending firmware 42%" and percent
								// "42".
								setNamedstatus("sending firmware "+percent+"%");
								setPercentcomplete(""+percent);
							}

							public void setCurrent(String textProgress)
							{
								setNamedstatus("sending firmware");
							}

							@Override
							public boolean isStopped()
							{
								// This is the only path by which a stopTask request reaches the
								// upgrade.
								return stop;
							}

							@Override
							public boolean isConsole()
							{
								return true;
							}

							@Override
							public void setMonitor(String texte)
							{

							}

							@Override
							public void setMonitor(String textLog, STATUS status)
							{

							}

							@Override
							public void setTabPercentage(int percentage)
							{

							}

							@Override
							public void setLoader(int percentage)
							{

							}

							@Override
							public void setMonitor(String textToLog, STATUS status, boolean overwrite)
							{

							}

							@Override
							public void showNotification(String type, String text, NOTI_LEVEL level)
							{

							}

							@Override
							public void showNotification(String text) 
							{

							}

							@Override
							public void showNotification(String type, String text) 
							{

							}

							@Override
							public void showNotification(String text, NOTI_LEVEL level)
							{

							}

							@Override
							public void setStopped(boolean b)
							{

							}

							@Override
							public void emit(String uri, SDSPackageStatus status)
							{

							}
						};
						// Without a recognised BLOCK value, only the application block is
						// upgraded.
						boolean bApplication=true;
						boolean bBoot=false;
						String port=getValue("CONNECTION");
						String block=getValue("BLOCK");

						if (StringUtils.equalsIgnoreCase(block,"APPLICATION"))
						{
							bApplication=true;
							bBoot=false;
						}
						else if (StringUtils.equalsIgnoreCase(block,"BOOT"))
						{
							bApplication=false;
							bBoot=true;
						}
						else if (StringUtils.equalsIgnoreCase(block,"ALL"))
						{
							bApplication=true;
							bBoot=true;
						}

						// Only the value "false", in any case, turns off the PID check.
						boolean checkPid=true;
						String checkPidS=getValue("CHECKPID");
						if (StringUtils.equalsIgnoreCase(checkPidS,"false"))
						{
							checkPid=false;
						}

						HHRSerialUtility.clearPortList();

						boolean isUsbCom=false;
						String isUsbComS=getValue("IS_USB_COM");
						if (StringUtils.equalsIgnoreCase(isUsbComS,"true"))
						{
							isUsbCom=true;
						}
						if (isUsbCom==true)
						{
							// Identification is read at fixed settings of 9600 baud, parity N, 8
							// data bits and 1 stop bit on the given port.
							String connectionLine="RS232:"+port+":9600:N:8:1";
							try
							{
								connection=Connection.get(connectionLine);
								String id=Connection.readIdentification(connection);

								if (StringUtils.isEmpty(id))
								{
									error="DEVICE NOT FOUND ON CONNECTION "+port;
								}
								else
								{
									Log.info(CLASS_NAME,"reset device to USB-HID $?#G1");
									connection.sendReceive("$S,i");
									// After the reset command and a one-second wait, the upgrade
									// targets "USB-HID" instead of the COM port.
									Thread.sleep(1000);
									port="USB-HID";
								}
							}
							catch (Exception x)
							{
								x.printStackTrace();
								error="DEVICE NOT FOUND ON CONNECTION "+port;
							}
						}
						if (error==null)
						{
							endUpgrade=Upgrade.upgradeFirmware(port,fileDFW,bApplication,bBoot,checkPid,monitor);
							// COMPLETE and 100 are set whatever code came back; the code alone
							// decides between ACK and NACK.
							setNamedstatus("COMPLETE");
							setPercentcomplete("100");
						}
					}
					catch (Exception ex)
					{
						Log.error(CLASS_NAME,ex.getMessage());
						// Any exception becomes this generic NACK text, replacing any earlier
						// error.
						error="FIRMWARE_UPGRADE_ERROR";
					}
				}
				// The completion callback runs before the response is sent.
				if (tc!=null)
				{
					tc.complete(UpgradeFirmwareCommand.this);
				}
				sendResponse();
			}
		};
		t.start();
	}

	@Override
	public void stopTask(TaskComplete tc)
	{
		stop=true;
	}


	private void sendResponse()
	{
		String rs="<"+getCommandName()+">\n<COMMANDID>\n"+getId()+"</COMMANDID>\n";
		if (error!=null)
		{
			rs+="<NACK>"+error+"</NACK>";
		}
		else
		{
			// result code returned by Upgrade.upgradeFirmware
			switch(endUpgrade)
			{
				case 0:
					rs+="<ACK/>";
					break;
				case 1:
					rs+="<NACK>FIRMWARE_DATA_ERROR</NACK>";
					break;
				case 2:
					rs+="<NACK>PORT_ERROR</NACK>";
					break;
				case 3:
					rs+="<NACK>FIRMWARE_UPGRADE_ERROR</NACK>";
					break;
				// -1, meaning no upgrade ran, and any other unlisted code add neither ACK nor
				// NACK.
				default:
					break;
			}
		}
		rs+="</"+getCommandName()+">";
		try
		{
			RemoteUtil.sendMessage(out, rs);
		}
		catch (Exception ex)
		{
			Log.error(CLASS_NAME,ex.getMessage());
		}
		// Undoes the registration made by puCommand in getImmediateResponse.
		RemoteUtil.removeCommand(this);
	}

	@Override
	protected String getImmediateResponse()
	{
		RemoteUtil.puCommand(this);
		try
		{
			String fileName=getValue("FILENAME");
			if (StringUtils.isNotBlank(fileName))
			{
				fileDFW=fileName;
			}
			else
			{
				// Without FILENAME, the project element's content is prefixed with a UTF-8 XML
				// declaration and saved to a temp file, whose absolute path becomes the firmware
				// file.
				String stream=getXMLValue("project");
				File tempFile=FileUtil.createTempFile("remoteDFW");
				stream="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+stream;
				FileUtil.writeEntireFile(tempFile,stream);
				fileDFW=tempFile.getAbsolutePath();
			}
			return getStandardImmediateResponse();
		}
		catch (Exception ex)
		{
			Log.error(CLASS_NAME,ex.getMessage());
			// On failure fileDFW stays unset, and the client gets a NACK carrying the exception
			// message.
			return getStandardImmediateResponseNack(ex.getMessage());
		}
	}
}
