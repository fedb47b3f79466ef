/*
 * Singleton Connection that talks to the DLBulkUsb device through the native USBport. Every send
 * or sendReceive goes through parseLog, which picks a timeout, calls the native parse, logs
 * command and reply, and returns the reply bytes; the receive methods have nothing to deliver
 * because replies come back from parse directly. The reader lock keeps those calls one at a time,
 * since the port timeout is changed per command. end closes the device and clears the singleton so
 * the next getHHRUsb reopens it.
 */
package legacy.smart.hhr.connection.usb;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.Os;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.commons.lang.StringUtils;

public class HHRUsb extends Connection {
	
	private static final String CLASS_NAME = HHRUsb.class.getSimpleName();

	USBport hw;
	
	private Object reader = new Object();

	public final static  String CONN_NAME = "USB BULK";

	public final static String DEVICE_NAME = "DLBulkUsb";
	
	private static HHRUsb hhrUsb = null;
	
	/**
	 * On Windows only: a cached instance that answers the $?$0 query with non-blank text counts as
	 * present; otherwise the cache is dropped and the device is probed by opening and closing a
	 * fresh port. Any Throwable, such as a failed native library load, yields false.
	 */
	public static boolean USBExist(){
		boolean ris = false;
		try{	
			if (Os.isOs("windows", null, null,null)){
				if(hhrUsb!=null){
					try{
						String ret =  hhrUsb.sendReceive("$?$0");
						if(StringUtils.isNotBlank(ret)){
							return true;
						}
					}catch(Exception e){
					}
				}
				if(hhrUsb!=null){
					hhrUsb.end();
				}
				hhrUsb = null;
				USBport hw = new USBport();    
				ris = hw.openDevice("DLBulkUsb");
				hw.closeDevice();
			}
		}catch(Throwable e){
		}
		return ris;
	}
	
	public static HHRUsb getHHRUsb() throws Exception{
		if(hhrUsb == null){
			hhrUsb = new HHRUsb();
		}
		return hhrUsb;
	}
	
	private HHRUsb() throws Exception{
		hw = new USBport();
		hw.openDevice("DLBulkUsb");
		open();
		Log.info(CLASS_NAME, "create USB BULK");
	}
	
	@Override
	public boolean isOpen(){
		return true;
	}
	
	@Override
	public void open() throws Exception {
		Log.info(CLASS_NAME, "open USB BULK");
	}

	@Override
	public Object getConnection() {
		return hw;
	}
	
	public void end(){
		hw.closeDevice();
		hhrUsb=null;
	}

	@Override
	public void close() {
		Log.info(CLASS_NAME, "close USB");
	}

	@Override
	public String getConnName() {
		return CONN_NAME;
	}
	
    private byte[] parseLog(String cmd) throws Exception{    	
    	cmd=cmd.trim();
    	notifyLogEvent(cmd.getBytes(), 1);    	
		boolean progCmd=	(cmd.indexOf("$+") >= 0 && cmd.indexOf("$-")>2 );
		if(!progCmd) progCmd=  cmd.startsWith("$?") && !cmd.startsWith("$?@");  
		if(progCmd){
			hw.setTimeout(1000);
		}else{
			hw.setTimeout(5000);
		}
		long time=System.currentTimeMillis();
		byte[] b = hw.parse(cmd);
		time= System.currentTimeMillis()-time;
		Log.info(CLASS_NAME,"ms. "+time+" for " + cmd + ", tmo: "+hw.getTimeout());    	
		hw.setTimeout(5000);
    	notifyLogEvent(b, 0);
    	return b;
    }
	
	
	@Override
	public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception{    	
		synchronized (reader) {
			return parseLog(new String(cmd));
		}
	}

	/**
	 * Shared empty reply returned by the receive methods.
	 */
	private byte[] nullRx=new byte[0];
	
	@Override
	public byte[] receive() throws Exception {
		return nullRx;
	}

	@Override
	public byte[] receiveFast() throws Exception {
		return nullRx;
	}
	
	@Override
	public byte[] receiveImage() throws Exception{
		return nullRx;
	}
	
	@Override
	public void sendBytes(byte[] b) throws Exception {
		send(new String(b));
	}
	
	@Override
	public void clearRx(long msecTimeout) throws Exception{
	}

	@Override
	public String sendReceive(String cmd) throws Exception{    	
		synchronized (reader) {
			byte[] b = parseLog(cmd);
			return new String(b);
		}
	}
	@Override
	public String sendReceive(String cmd,String retryNumber) throws Exception{
		return sendReceive(cmd);
	}
	
	@Override
	public void send(String cmd) throws Exception{
		synchronized (reader) {
			parseLog(cmd);
		}
	}

	@Override
	public void startXM1K() throws Exception {
	}

	@Override
	public void stopXM1K() throws Exception {	
	}
	
	@Override
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception {
		byte[] b=new byte[0];
		synchronized (reader) {
			b = parseLog(cmd);
		}
	    return b;
	}

	@Override
	public boolean hasParameter() {
		return false;
	}
	
	@Override
	public boolean isUSBCOM() {
		return false;
	}

	@Override
	public boolean isEthernet() {
		return false;
	}

	@Override
	public boolean isUSB() {
		return true;
	}

	@Override
	public String toString() {
		return DEVICE_NAME;
	}
	
	private void readScanCode(){}

    public static void main(String[] args) throws Exception {
    	Connection connection=null;
    	if(USBExist()){
    		connection = getHHRUsb();    
    	}
    	Log.info(CLASS_NAME, connection.toString());
    }
	
}
