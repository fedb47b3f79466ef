/*
 * Connection that talks to no device. Every send only reports the outgoing bytes through
 * notifyLogEvent with 1 and returns an empty result, the open, close, clearRx and XM1K methods do
 * nothing, and isOpen always returns true, so callers run their usual command sequence and get
 * empty replies.
 */
package legacy.smart.hhr.connection;

import com.belnozo.utilities.Log;

import legacy.smart.util.ProgressMonitorInterface;

public class ConnectionOffline extends Connection {

	private static final String CLASS_NAME = ConnectionOffline.class.getSimpleName();  

	public static final String CONN_NAME = "OFFLINE";

	public ConnectionOffline() {
    	// Matches CONN_NAME and the "OFFLINE" checks in ConnectionLine, which pass the line
    	// through unchanged.
    	this.connectionLine = "OFFLINE";
	}

	public void open() throws Exception {
	}
	
	public void close() {
	}

	public boolean isOpen() {
		return true;
	}
	
	/**
	 * There is no underlying port object, so callers get null.
	 */
	public Object getConnection() {
		return null;
	}
	
	public String getConnName() {
    	return CONN_NAME;
	}
	
    /**
     * Empty arrays rather than null, so callers see zero bytes received.
     */
    public byte[] receive() throws Exception {
		return new byte[0];
    }
	
    public byte[] receiveFast() throws Exception {
		return new byte[0];
    }
    
    public byte[] receiveImage() throws Exception {
		return new byte[0];
    }
	
	public void sendBytes( byte[] b ) throws Exception {
		notifyLogEvent( b, 1 );
	}
	
    public String sendReceive(String cmdt) throws Exception {
	    // getBytes uses the platform default charset; the reply is always empty.
	    notifyLogEvent( cmdt.getBytes(), 1 );
	    return "";
    }
	
    /**
     * The retry count is ignored; behaves exactly like the single-argument form.
     */
    public String sendReceive(String cmdt, String retryNumber) throws Exception {
    	return sendReceive(cmdt);
    }
    
    public void send(String cmdt) throws Exception {
	    notifyLogEvent( cmdt.getBytes(), 1 );
    }
		
	/**
	 * The timeout is unused; returns at once.
	 */
	public byte[] sendReceive(byte[] cmdt, long msecTimeout) throws Exception {
	    notifyLogEvent( cmdt, 1 );
    	return new byte[0];
    }
	
	public byte[] sendReceiveXM1K( String cmd, ProgressMonitorInterface _monitor ) throws Exception {
	    notifyLogEvent( cmd.getBytes(), 1 );
	    Log.debug( CLASS_NAME, "sendReceiveXM1K offline " + cmd );
		return new byte[0];
	}
    
	public void clearRx( long msecTimeout ) throws Exception {
	}

	public void startXM1K() throws Exception {
	}

	public void stopXM1K() throws Exception {
	}

	/**
	 * Reports no parameters and no USB, USB-COM or Ethernet transport.
	 */
	public boolean hasParameter() {
		return false;
	}
	
    public boolean isUSBCOM(){
    	return false;
    }    

    public boolean isUSB(){
    	return false;
    }    

    public boolean isEthernet(){
    	return false;
    }

}
