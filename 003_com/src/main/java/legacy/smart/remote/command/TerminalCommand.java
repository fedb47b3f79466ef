/*
 * Relays one device connection's log traffic to the remote client as XML messages. When TERMINAL
 * is ON, getImmediateResponse registers the command and builds the connection line from the
 * request values. startTask then looks up that connection and attaches the log listener, and
 * stopTask detaches it. Each forwarded chunk goes through addLogString, which ensures a trailing
 * newline and wraps the escaped text in a VALUE element. The line is set only in
 * getImmediateResponse, so that call has to come before startTask.
 */
package legacy.smart.remote.command;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.RxTxLogEventListenerInterface;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class TerminalCommand extends RemoteCommand {

	private final static String CLASS_NAME=TerminalCommand.class.getSimpleName();

	/**
	 * Connection line built by getImmediateResponse; it stays empty when TERMINAL is not ON.
	 */
	String line="";
	Connection connection;

	protected RxTxLogEventListenerInterface logListener=new RxTxLogEventListenerInterface() 
	{
		@Override
		public void log(byte []b,int lineType) 
		{
			// Only chunks of line types 0 and 2 are forwarded; every other type is dropped.
			switch (lineType)
			{
				case 0:
					addLogString(new String(b));
					break;

				case 2:
					addLogString(new String(b));
					break;

				default:
					break;
			}
		}
	};



	public TerminalCommand(Document document)
	{
		super(document);
	}

	@Override
	public void startTask(TaskComplete tc)
	{
		Log.debug(CLASS_NAME,"start terminal on "+line);
		try
		{
			connection=Connection.get(line);
			// When Connection.get returns null, no listener is attached and the terminal sends
			// nothing.
			if (connection!=null)
			{
				connection.addLogListener(logListener);
				connection.suspendLog(false);
			}
		}
		catch (Exception ex)
		{
			Log.error(CLASS_NAME,ex.getMessage());
		}
	}

	@Override
	public void stopTask(TaskComplete tc)
	{
		Log.debug(CLASS_NAME,"stop terminal on "+line);
		// connection is still null here if startTask never ran or its lookup failed.
		if (connection!=null)
		{
			connection.removeLogListener(logListener);
		}
	}


	@Override
	protected String getImmediateResponse()
	{
		if (StringUtils.equalsIgnoreCase("ON",getValue("TERMINAL")))
		{
			RemoteUtil.puCommand(this);
			String conn=getValue("CONNECTION");
			if (conn.startsWith("COM"))
			{
				// Example: COM3, 9600, N, 8, 1 gives "RS232:COM3:9600:N:8:1"; a value not starting
				// with COM is used unchanged.
				line="RS232:"+conn+":"+getValue("BAUD")+":"+getValue("PARITY")+":"+getValue("DATABITS")+":"+getValue("STOPBITS");
			}
			else
			{
				line=conn;
			}
		}
		return getStandardImmediateResponse();
	}

	protected void addLogString(String text)
	{
		String s=text;
		String sChomp=StringUtils.chomp(s);
		// chomp strips one trailing "\n", "\r" or "\r\n"; if nothing was stripped a newline is
		// appended, and if the stripped tail had no '\n' (a lone "\r") one is added too, so
		// "abc\r" becomes "abc\r\n" while "abc\r\n" stays as is.
		if (s.equals(sChomp))
		{
			s+="\n";
		}
		else
		{
			sChomp=s.substring(sChomp.length());
			if (sChomp.indexOf('\n')<0)
			{
				s+="\n";
			}
		}
		try
		{
			// Escaping keeps characters such as < and & in device output from breaking the XML
			// message.
			String rs="<"+getCommandName()+">\n"+"<VALUE>\n"+StringEscapeUtils.escapeXml(s)+"</VALUE>\n</"+getCommandName()+">";
			try
			{
				Log.debug(CLASS_NAME,"send terminalData on "+line);
				RemoteUtil.sendMessage(out, rs);
			}
			catch (Exception ex)
			{
				Log.error(CLASS_NAME,ex.getMessage());
			}
		}
		catch (Exception ex)
		{
			Log.error(CLASS_NAME,ex.getMessage());
		}
	}
}
