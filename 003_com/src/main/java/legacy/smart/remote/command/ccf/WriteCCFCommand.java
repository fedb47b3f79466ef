/*
 * Sends the rows of a custom configuration file to the current device one command at a time, on a
 * background thread. getImmediateResponse registers the command and stores FILENAME. startTask
 * reads the file, parses its rows, enters config mode and sends each row with a pause between
 * rows. Once config mode is entered, it always sends "$r02" and calls readBack, whether the rows
 * succeeded or not. stopTask sets a volatile flag that is checked after each accepted row. The
 * outcome is reported as ACK or as NACK with the escaped error, after the TaskComplete is
 * notified, and the command is then unregistered.
 */
package legacy.smart.remote.command.ccf;

import com.belnozo.model.data.configuration.DataRowCCF;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class WriteCCFCommand extends RemoteCommand {

	private final static String CLASS_NAME=WriteCCFCommand.class.getSimpleName();

	private String file=null;
	private volatile boolean stop=false;
	private String error=null;

	public WriteCCFCommand(Document document)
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
					// If the device is not a DeviceMuseo the cast throws, and the catch below
					// turns that into a NACK.
					DeviceMuseo device=(DeviceMuseo)dm.getDevice();
					String ccf=FileUtil.readFully(file);
					List cmdListError=new ArrayList();

		            List<DataRowCCF> cmdList=MuseoTexUtil.getCmdList(ccf);
					// A null or empty row list sends nothing, skips enterConfig and ends in an
					// ACK.
					if (cmdList!=null && cmdList.size()>0)
					{
						device.enterConfig();
						// The pause defaults to 1000 ms; a parsable "waitCCF" resource overrides
						// it, otherwise the exception is ignored and 1000 is kept.
						int waitCCF=1000;
						try
						{
							waitCCF=Integer.parseInt(ARes.getString("waitCCF"));
						}
						catch (Exception ex)
						{
							;
						}
						Log.debug(CLASS_NAME,"waitCCF timeout: "+waitCCF);
						try
						{
						for (DataRowCCF row : cmdList)
						{
							Log.debug(CLASS_NAME,write+row.getRowData());
							String response=device.sendReceive(row.getRowData());
							// A reply has to start with "$>" for the row to count as accepted;
							// otherwise the row and reply become the error and sending stops.
							if (response.startsWith("$>")==false)
							{
								error="error on "+row.getRowData()+": "+response;
								cmdListError.add(row.getRowData()+": "+response);
								break;
							}
							else if (stop)
							{
								error="stop request by client";
								break;
							}
							// The pause also follows the last row.
							Thread.sleep(waitCCF);
						}
						}
						finally
						{
						// This block runs after success, rejection, a stop or an exception, as
						// long as enterConfig has been called.
						Log.debug(CLASS_NAME,write+"$r02");
						device.sendReceive("$r02");
						dm.readBack();
						}
					}
				}
				catch (Exception ex)
				{
					Log.error(CLASS_NAME,ex.getMessage());
					// An exception, including one thrown from the finally block, replaces any
					// earlier error text.
					error=ex.getMessage();
				}
				if (tc!=null)
				{
					tc.complete(WriteCCFCommand.this);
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
			// Error text can include raw device replies, so it is escaped before going into the
			// XML.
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
