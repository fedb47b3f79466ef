/*
 * JNI wrapper around the usbport native library that opens a named bulk USB device and exchanges
 * command strings for reply bytes via parse. The library is loaded and the native section
 * initialized only on Windows; on other systems nothing is loaded.
 */
package legacy.smart.hhr.connection.usb;

import com.belnozo.utilities.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import legacy.smart.util.Os;

public class USBport{

	private static final String CLASS_NAME = USBport.class.getSimpleName();

	   /**
	    * Writes buf byte by byte through a buffered stream; any failure is only logged.
	    */
	   private static void writeBufferToFile(String filename, byte[] buf) {
	        try {
		      File dest = new File(filename);
		      BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(dest));
	            for ( int i=0; i<buf.length; i++ ) {
			  bos.write(buf[i]);
	            }
	            bos.flush();
		      bos.close();
	        } catch (Exception ex) {
	            Log.info(CLASS_NAME, "----FILE ERROR------------");
	        }
	    }


	public native String[] getDevicesList();
	public native byte[]   parse(String command);
	public native boolean  openDevice(String deviceName);
	public native boolean  closeDevice();
	public synchronized native void setTimeout(int timeout);
	public synchronized native int getTimeout();
	public native String   getLastError();

	public native byte[] getPendingImage();
	public native byte[] getPendingText();
	public native void   initializeNativeSection(boolean oneShot);
	public native byte[] dummy1(String text);

	/**
	 * Read by the constructor, so it must be set before a USBport is created to take effect.
	 */
	public static boolean useOneShot = false;

	static {
		// The catch covers Exception only, so an UnsatisfiedLinkError from a missing library
		// escapes as a class initialization error.
		try {
			if (Os.isOs("windows", null, null,null)) {
				System.loadLibrary("usbport");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public USBport() {
		try {
			if (Os.isOs("windows", null, null,null)) {
				initializeNativeSection( useOneShot );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Manual exercise: lists devices, opens DLBulkUsb and logs the replies to a fixed series of
	 * commands.
	 */
	public static void main(String[] args) {

		USBport hw = new USBport();

		String []devs = hw.getDevicesList();
		for(int i=0; i< devs.length; i++) Log.info(CLASS_NAME,"devs: "+devs[i]);
        
		boolean ris = hw.openDevice("DLBulkUsb");    	

		Log.info(CLASS_NAME,"rsi: "+ris);
		byte[] retBuf = hw.parse("$?@DISC\r");
		Log.info(CLASS_NAME,new String(retBuf));

		retBuf = hw.parse("$+$!\r");

		String devID = new String(retBuf);
		Log.info(CLASS_NAME,devID);
		
		byte[] read = hw.parse("$?@READDDA \r");
		Log.info(CLASS_NAME,new String(read));
		
		Log.info(CLASS_NAME,"start write");
		byte[] write = hw.parse("$+DAA08$-");
		Log.info(CLASS_NAME,new String(write));
		Log.info(CLASS_NAME,"end write");
		
		
	}

}
