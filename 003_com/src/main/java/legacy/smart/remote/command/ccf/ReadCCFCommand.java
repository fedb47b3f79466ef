/*
 * Reads the current device's custom configuration on a background thread and writes the text to
 * the file named in the request. getImmediateResponse registers the command and stores FILENAME.
 * startTask gets the device manager from the client session, fetches the configuration text
 * through CustomConfigurationFile and writes it out. It then notifies the TaskComplete and sends
 * an ACK, or a NACK with the escaped exception message, and unregisters the command.
 */
package legacy.smart.remote.command.ccf;

import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ReadCCFCommand extends RemoteCommand {

	private final static String CLASS_NAME=ReadCCFCommand.class.getSimpleName();

	/**
	 * Stays null when FILENAME is blank.
	 */
	private String file=null;
	private boolean stop=false;
	private String error=null;

	public ReadCCFCommand(Document document)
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
				try
				{
					String write=LRes.getString("ACT_WRITE_CUSTOMCONFIG.LABEL")+" ";
					DeviceManager dm=getClientSession().getDeviceManager();
					CustomConfigurationFile ccf=new CustomConfigurationFile();
					// no home page shows a remote read's progress: its messages go to the log
					String text=ccf.getCCF(dm,new AngularProgressMonitorInterface()
					{
						public void start() {}
						public void stop() {}
						public void sendMessageToAngular(String message) { Log.info(CLASS_NAME,message); }
						// The monitor always reports the FINISHED state.
						public STATE getProcessState() { return STATE.FINISHED; }
					});
					FileUtil.writeEntireFile(file,text);
				}
				catch (Exception ex)
				{
					Log.error(CLASS_NAME,ex.getMessage());
					// Any exception from the read or the file write becomes the NACK text.
					error=ex.getMessage();
				}
				// The completion callback runs before the response is sent.
				if (tc!=null)
				{
					tc.complete(ReadCCFCommand.this);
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
		if (error==null)
		{
			rs+="<ACK/>";
		}
		else
		{
			// Exception messages are escaped so that they cannot break the XML reply.
			rs+="<NACK>"+StringEscapeUtils.escapeXml(error)+"</NACK>";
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
				file=fileName;
			}
			return getStandardImmediateResponse();
		}
		catch (Exception ex)
		{
			Log.error(CLASS_NAME,ex.getMessage());
			return getStandardImmediateResponseNack(ex.getMessage());
		}
	}
}
