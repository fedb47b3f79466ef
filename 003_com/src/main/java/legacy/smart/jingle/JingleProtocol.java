/*
 * Encodes the jingle-transfer packets sent to the device and decodes its replies about stored
 * files, free space, sound index and deletes. DownloadAudio calls formatMessageByte for every
 * packet. The parse methods write into the shared AudioFileStore singleton, and parseFileStore
 * clears it first.
 */
package legacy.smart.jingle;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;

public class JingleProtocol {
	private static final String CLASS_NAME = JingleProtocol.class.getSimpleName();
	/**
	 * Third byte of every frame, after "$J".
	 */
	public static byte START = 0x57; // W
	Connection connection;
	public JingleProtocol() {
	}

	/**
	 * Builds an ASCII "$JW" frame: hex encoded package followed by a checksum and CR.
	 */
	public byte[] formatMessageByte(byte PackageType, byte PackageID, byte[] a_Payload, int offset, int PayloadLen) {
		byte[] Payload = a_Payload;

		// Binary package: a length byte equal to 4 + PayloadLen, the ID, the type and the payload,
		// plus two trailing zero bytes kept for the checksum. Example: PayloadLen 0 gives 5 bytes,
		// 10 hex characters and a 14-byte frame.
		byte[] Transfer_Package = new byte[5 + PayloadLen];
		byte[] Transfer_Package_Ascii = new byte[Transfer_Package.length * 2 + 4];
		byte[] Temp_Ascii_Package = new byte[Transfer_Package.length * 2];
		int i, index = 0;

		Transfer_Package[index++] = (byte) (4 + PayloadLen);
		Transfer_Package[index++] = PackageID;
		Transfer_Package[index++] = PackageType;

        for (i=0;i<PayloadLen;i++) {
        	byte b = Payload[offset + i];
        	Transfer_Package[index++] = b;
        }
		// The checksum is 0x10000 minus the unsigned sum of the length, ID, type and payload
		// bytes. Example: length 4, ID 1, type 3 and no payload sum to 8, giving 0xFFF8.
		int chk = 0;
		for (int ii = 0; ii < index; ii++){
			byte c = Transfer_Package[ii];
			chk += c & 0xFF;
		}
		chk = 0x10000 - chk;

		Temp_Ascii_Package = JpUtil.writeHexBytes(Transfer_Package);

		index = 0;
		Transfer_Package_Ascii[index++] = '$';
		Transfer_Package_Ascii[index++] = 'J';
		Transfer_Package_Ascii[index++] = START;

		for (i = 0; i < Temp_Ascii_Package.length; i++) {
			Transfer_Package_Ascii[index++] = Temp_Ascii_Package[i];
		}

		// CR ends the frame; index points just past the hex text, whose last four characters are
		// the two reserved zero bytes.
		Transfer_Package_Ascii[index] = 0x0D;

		String chkHex = JpUtil.toHexString2(chk);
		byte[] bb = chkHex.getBytes();
		
		// checksum overwrites the last four hex characters
		Transfer_Package_Ascii[index-4+ 0] = bb[0]; 
		Transfer_Package_Ascii[index-4+ 1] = bb[1];
		Transfer_Package_Ascii[index-4+ 2] = bb[2];
		Transfer_Package_Ascii[index-4+ 3] = bb[3];

		for (i = 0; i < Transfer_Package_Ascii.length; i++) {
			byte b = Transfer_Package_Ascii[i];
		}
		return Transfer_Package_Ascii;
	}

	/**
	 * Reads one record at offset is: an index byte, a 27-byte name with zero bytes dropped, then a
	 * 4-byte little-endian size. It stores the record in AudioFileStore and returns the offset
	 * after it, or -1 when fewer than 0x1A bytes remain. An out-of-range read in the size loop is
	 * swallowed and leaves a partial size.
	 */
	private int parseFileStore1Record(byte[] bb, int is) {
		if (bb.length - is < 0x1A)
			return -1;
		int index = bb[is];
		is++;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 27; i++) {
			byte b = bb[i + is]; 
			if (b != 0) 
				sb.append((char)b);
		}
		String fName = sb.toString();
		is+=27;

		long fSize = 0;
		try {
			for (int i=0; i<4; i++) {
				fSize = fSize + ((long)(bb[i + is] & 0xFF) << (8*i));
			}
		} catch (Exception x ) {
			
		}

		AudioFileStore.get().set(index, fName, fSize);
		
		is+=4;
		return is;
	}
	
	/**
	 * Returns the two hex digits after "$>" as a signed byte, or 0 when "$>" is missing or the
	 * digits don't parse. Example: "$>0A" gives 10 and "$>FF" gives -1.
	 */
	public int parseIndexSound(byte[] bb) {
		int index = 0;
		String response = new String(bb);
		if (response.startsWith("$>")) {
			try {
				index = (byte)Integer.parseInt(response.substring(2, 2 + 2), 16);
			} catch (Exception e) {
				
			}
		}
		return index;
	}
	/**
	 * Returns null for a "$>" reply. Otherwise it maps the character code at index 2 to a message,
	 * and code 5 or any unknown code also gives null.
	 */
	public String parseDeleteFile(String response) {
		String ret = null;
		if (!response.startsWith("$>")) {
			int r = response.codePointAt(2);
			switch (r) {
			case 1:
				ret = "File Undeletable (users try to delete a default file)";
				break;
			case 2:
				ret = "File In Use (users try to delete a file being used for an event)";
				break;
			case 3:
				ret = "File Not Exists(users try to delete a file not exist)";
				break;
			case 4:
				ret = "Delete While Playing (users try to delete a file while scanner is playing)";
				break;
			case 5:
			default:;
			}
		}
		
		return ret;
	}
	
	/**
	 * Records start at offset 2 and are read until parseFileStore1Record returns -1; the same
	 * singleton comes back on every call.
	 */
	public AudioFileStore parseFileStore(byte[] bb) {
		AudioFileStore.get().clear();
		int is = 2;
		do {
			is = parseFileStore1Record(bb, is);
		} while (is > 0);
		
		return AudioFileStore.get();
	}

	/**
	 * Takes a 4-byte little-endian value from index 2 of a 7-byte reply; any other length, or
	 * null, stores 0. Example: bytes 00 10 00 00 give 4096.
	 */
	public void parseFreeSpace(byte[] bb) {
		long freeSpace = 0;
		if (bb != null && bb.length == 7) {
			for (int i=0; i<4; i++) {
				freeSpace = freeSpace + ((long)(bb[i + 2] & 0xFF) << (8*i));
			}
		}
		AudioFileStore.get().freeSpace = freeSpace;
	}
	
	/**
	 * Manual serial test that reads the free space with $JF and lists the stored files with $JR.
	 */
	public static void main(String[] args) throws Exception {
		byte[] bb;
		String connectionLine = "RS232:COM3:9600:N:8:1";

		JingleProtocol jp = new JingleProtocol();
		
		try {
			Connection connection = Connection.get(connectionLine);
			connection.setMuseo(true);
			String respone = connection.sendReceive("$S");
			respone = connection.sendReceive("$!");
			respone = connection.sendReceive("$CAUEN01");
			respone = connection.sendReceive("$AS");
			
			connection.send("$JF");
			bb = connection.receiveJ();
			jp.parseFreeSpace(bb);
			
			//File Store
			connection.send("$JR");
			bb = connection.receiveJ();
			AudioFileStore afs = jp.parseFileStore(bb);
			if (afs != null) {
				Log.info(CLASS_NAME, "----------------");
				Log.info(CLASS_NAME, afs.toString());
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		System.exit(0);
	}
}
