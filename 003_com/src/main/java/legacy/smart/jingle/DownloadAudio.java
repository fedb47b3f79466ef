/*
 * Uploads a WAV file to a device over a Connection, one protocol exchange per call to go(). The
 * status field drives the steps: to_start sends a text command, then the file name, then the
 * header in 128-byte chunks, then the data in 128-byte chunks, then an end packet. Each packet is
 * a frame built by JingleProtocol.formatMessageByte, and each reply comes back through receiveJ
 * and is checked by parseResponse. Callers loop on go() until it returns error or end, reading
 * faseMessage and errorMessage for progress. setAme rewrites the file content, so it belongs
 * before the first go().
 */
package legacy.smart.jingle;

import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class DownloadAudio {
	private static final String CLASS_NAME = DownloadAudio.class.getSimpleName();
	/**
	 * Status values returned by go(); error and end are final, and the others name the exchange
	 * the next call will perform.
	 */
	public static final int to_start = 0; 
	public static final int send_waveFilename = 1; 
	public static final int send_waveader = 2; 
	public static final int send_wavdata = 3; 
	public static final int send_wavend = 4; 
	public static final int send_chunkAme = 5; 
	public static final int error = -1; 
	public static final int end = 100;
	
	/**
	 * Package type bytes passed to formatMessageByte.
	 */
	private static final byte WavFileName = 0;
	private static final byte WavFileHeader = 1;
	private static final byte WavFileData = 2;
	private static final byte HostEnd = 3;
	
	private int sizeChunk;
	/**
	 * Offset into fileWav.fileContent of the next chunk to send; it carries on from the header
	 * into the data and is never reset.
	 */
	private int wafeOffset = 0;
	private String response;
	/**
	 * Package ID written into each frame; it is 0 for the file name and is flipped before every
	 * later packet, so the first header chunk goes out with ID 1.
	 */
	private byte packageID;
	/**
	 * Public progress and failure text that callers read after each go() call.
	 */
	public String errorMessage;
	public String faseMessage;
	private final FileWav fileWav;
	private final Connection connection;
	private final JingleProtocol jProt;
	private int status = to_start;
	private byte[] bbMessage;
	private byte[] responseBuffer;
	private String fileName;
	private boolean download = true;
	private boolean ame = false;
	private String sapName;
	private int ameCounter = 0;
	/**
	 * Set by parseResponse from the device's rejection code; repeatSox becomes true only for codes
	 * 1, 3, 4 and 5.
	 */
	public int errorNum = 0;
	public boolean repeatSox = false;
	
	/**
	 * Reads the whole file and finds its data chunk through FileWav; fileName is the name sent to
	 * the device, which need not match the file on disk.
	 */
	public DownloadAudio(JingleProtocol jProt, final Connection connection, String fileName, File file) throws Exception {
		this.fileWav = new FileWav(file);
		this.connection = connection;
		this.status = to_start;
		this.jProt = jProt;
		this.fileName = fileName;
		this.packageID = (byte)0;
	}
	
	public void setDownload(boolean _download) {
		this.download = _download;
	}
	
	/**
	 * A reply passes only when its byte at index 2 is 0x06. A 0x15 there is a rejection whose code
	 * at index 4 is copied to errorNum and mapped to errorMessage. Any other value, or a reply
	 * shorter than 3 bytes, also fails. Example: index 2 = 0x15 and index 4 = 3 give "Sample Rate
	 * Not Support" and set repeatSox.
	 */
	private boolean parseResponse(byte[] buf) {
		if (buf.length < 3) {
			errorMessage = "No response";
			return false;
		}

		if (buf[2] == 0x15) {
			errorNum = buf.length > 4 ? buf[4] : 0;
			switch (errorNum) {
			case 1:
				repeatSox = true;
				errorMessage = "File size exceed Space"; break;
			case 2:
				errorMessage = "Invalid Wav File Header"; break;
			case 3: repeatSox = true;errorMessage = "Sample Rate Not Support"; break;
			case 4: repeatSox = true;errorMessage = "Channel not Support"; break;
			case 5:
				repeatSox = true;
				errorMessage = "bit Persample not Support"; break;
			case 6: errorMessage = "Can not Store in Flash"; break;
			case 7: errorMessage = "Check Sum failed"; break;
			case 8: errorMessage = "Not Expected Pakage ID"; break;
			case 9: errorMessage = "Invalid Package Type"; break;
			case 10: errorMessage = "Invalid Package Len"; break;
			case 11: errorMessage = "Invalid filename Len"; break;
			default: errorMessage = "Unknown error"; break;
			}
			// Dumps the rejected reply in hex to standard output.
			for (int i = 0; i < buf.length; i++) {
				byte b = buf[i];
				System.out.print(Integer.toHexString(b).toUpperCase() + " ");
			}

			return false;
		}
		if (buf[2] != 0x06) {
			errorMessage = "Respone Invalid";
			return false;
		}
		return true;
	}

	private void printMsg(byte[] _bbMessage) {
	}
	/**
	 * Performs exactly one exchange for the current status and returns the new status; the caller
	 * decides when to stop looping.
	 */
	public int go() throws Exception {
		switch (status) {
		case to_start:
			// A negative headerSize means the header scan gave no usable size, so nothing is sent
			// and the upload ends in error.
			if (fileWav.headerSize < 0) {
				faseMessage = "Start Download Jingle";
				errorMessage = "Invalid wave header";
				status = error;
				break;
			}

			// $JL starts a download and $JH a pre-hear; the upload continues only when the reply
			// starts with "$>".
			String cmd = this.download ? "$JL" : "$JH";
			faseMessage = this.download ? "Start Download Jingle" : "Start Pre Hear Jingle";

			response = connection.sendReceive(cmd);
			if (response.startsWith("$>")) {
				status = send_waveFilename;
			} else {
				errorMessage = "Feature not yet support";
				status = error;
			}
			break;

		case send_waveFilename: 
			faseMessage = "Send Wave File Name";
			// Names longer than 26 characters are cut to a 22-character stem plus the extension
			// from FileUtil.getExtensionN. Example: a 30-character name ending in ".wav" becomes
			// 22 + 4 = 26 characters.
			if (fileName.length() > 26) {
				String ext = "." + FileUtil.getExtensionN(fileName);
				fileName = StringUtils.replace(fileName, ext, "");
				fileName = fileName.substring(0, Math.min(22, fileName.length()));
				fileName = fileName + ext;
			}
			byte[] Paylod = fileName.getBytes();

			// The name packet goes out with packageID still 0.
			bbMessage = jProt.formatMessageByte(WavFileName, this.packageID, Paylod, 0, Paylod.length);
			printMsg(bbMessage);
			connection.sendBytes(bbMessage);

			responseBuffer = connection.receiveJ();
			if (parseResponse(responseBuffer)) {
				status = send_waveader;
			} else {
				status = error;
			}

			break;
		case send_waveader: 
			// Toggle the ID so that successive packets alternate 1, 0, 1, ...
			packageID = (byte) ((packageID == 0) ? 1 : 0);
			sizeChunk = 128;
			// Clamp the last header chunk so it ends at headerSize. Example: headerSize 44 gives
			// one 44-byte chunk from offset 0, and the offset then becomes 44.
			if (wafeOffset + sizeChunk > fileWav.headerSize ) {
				sizeChunk =  fileWav.headerSize - wafeOffset;
			}

			faseMessage = "Send Wave Header [" + JpUtil.formatN(wafeOffset) + "/"
					+ JpUtil.formatN(fileWav.fileContent.length) + "]";
			bbMessage = jProt.formatMessageByte(WavFileHeader, this.packageID, fileWav.fileContent, wafeOffset, sizeChunk);
			printMsg(bbMessage);
			connection.sendBytes(bbMessage);
			responseBuffer = connection.receiveJ();
			if (parseResponse(responseBuffer)) {
				// A full 128-byte chunk keeps the header state, and a shorter one moves on to
				// data. If headerSize is an exact multiple of 128, the next pass sends a
				// zero-length chunk before the switch.
				status = sizeChunk == 128 ?  send_waveader : send_wavdata;
				wafeOffset += sizeChunk;
			} else {
				status = error;
			}
			break; 
		case send_wavdata: 
			packageID = (byte) ((packageID == 0) ? 1 : 0);
			sizeChunk = 128;
			// Clamp the final data chunk to the bytes left in fileContent.
			if (wafeOffset + sizeChunk > fileWav.fileContent.length) { 
				sizeChunk =  fileWav.fileContent.length - wafeOffset;
			}
			
			faseMessage = "Send Wave Data [" + JpUtil.formatN(wafeOffset) + "/"
					+ JpUtil.formatN(fileWav.fileContent.length) + "]";
			bbMessage = jProt.formatMessageByte(WavFileData, this.packageID, fileWav.fileContent, wafeOffset, sizeChunk);
			printMsg(bbMessage);
			connection.sendBytes(bbMessage);

			responseBuffer = connection.receiveJ();
			if (parseResponse(responseBuffer)) {
				// Only full chunks advance the offset; a short or empty chunk is the last one, so
				// the end packet follows.
				if (sizeChunk == 128) {
					status = send_wavdata;
					wafeOffset += sizeChunk;
				}
				else {
					status = send_wavend;
				}
			}
			else {
				status = error;
			}
			break; 
		case send_wavend: 
			packageID = (byte) ((packageID == 0) ? 1 : 0);
			faseMessage = "End Send Wave Data";
			// The end packet has no payload; fileContent is passed only because formatMessageByte
			// takes an array.
			bbMessage = jProt.formatMessageByte(HostEnd, this.packageID, fileWav.fileContent, 0, 0);
			printMsg(bbMessage);
			connection.sendBytes(bbMessage);
			responseBuffer = connection.receiveJ();
			if (parseResponse(responseBuffer)) {
				status = end;
				faseMessage = " has been succesfully downloaded";
			}
			else {
				status = error;
				faseMessage = "End Send Wave Data";
			}
			break; 
		// Builds a 19-byte header packet: the letters "ame", sapName cut to 15 characters and
		// zero-padded to 15 bytes, and ameCounter as one byte. On success the upload continues
		// with data from the current wafeOffset.
		case send_chunkAme: 
			packageID = (byte) ((packageID == 0) ? 1 : 0);
			faseMessage = "Send Wave Header AME]";
			ByteArrayBuilder chunkAme = new ByteArrayBuilder();
			chunkAme.append((byte)'a');
			chunkAme.append((byte)'m');
			chunkAme.append((byte)'e');
			sapName = sapName.length() > 15 ? sapName.substring(0, 15) : sapName;
			chunkAme.append(sapName.getBytes());
			for (int i=0; i<15 - sapName.getBytes().length; i++) {
				chunkAme.append(0);
			}
			chunkAme.append((byte)ameCounter);
			
			Log.info(CLASS_NAME, "sapName: " + sapName);
			Log.info(CLASS_NAME, "ameCounter: " + ameCounter);
			bbMessage = jProt.formatMessageByte(WavFileHeader, this.packageID, chunkAme.toByteArray(), 0, chunkAme.getSize());
			printMsg(bbMessage);
			connection.sendBytes(bbMessage);
			responseBuffer = connection.receiveJ();
			if (parseResponse(responseBuffer)) {
				status = send_wavdata;
			}
			else {
				status = error;
			}
			break; 
		// end stays end, and further calls send nothing.
		case end: 
			break;
		// Any other status, including error, keeps returning error.
		default: 
			status = error;
		}
		return status;
	}

	/**
	 * Manual serial test: the sample log line is followed by an exit.
	 */
	public static void main(String[] args) throws Exception {
		String sample = "12345678";
		Log.info(CLASS_NAME, Integer.toString(sample.getBytes().length));
		System.exit(0);
		
		byte[] bb;
		try {
			JingleProtocol jProt = new JingleProtocol();
			String connectionLine = "RS232:COM3:9600:N:8:1";
			Connection connection = Connection.get(connectionLine);
			connection.setMuseo(true);
			connection.sendReceive("$S");
			connection.sendReceive("$!");
			
			// Each sound command is sent with the argument 1 in the form produced by
			// JpUtil.toHexString2.
			String[] soundCmd = new String[] {"$CAUPW", "$CAUGR", "$CAUEM", "$CAUXM", "$CAUAL"};
			for (String scmd: soundCmd) {
				String cmd = scmd + JpUtil.toHexString2(1);
				connection.sendReceive(cmd);
			}
			connection.sendReceive("$CAUEN01");
			File file = new File("C:\\j\\Datalogic\\JingleDoc\\M8_01. Hells BellsS1.wav");
			connection.send("$JR");
			bb = connection.receiveJ();
			// The stored files are listed with $JR, and each one is deleted by index with $JD
			// before the new upload.
			AudioFileStore afs = jProt.parseFileStore(bb);
			if (afs != null) {
				Log.info(CLASS_NAME, "----------------");
				Log.info(CLASS_NAME, afs.toString());
				for (Integer index : afs.getIndexList()) {
					String deleteCmd = "$JD" + JpUtil.toHexString2(index);
					String response = connection.sendReceive(deleteCmd);
					String errrDelete = jProt.parseDeleteFile(response);
					if (errrDelete != null)
						Log.info(CLASS_NAME, "index file " + index + ": " + errrDelete);
				}
			}
			
			DownloadAudio da = new DownloadAudio(jProt, connection, "filename.wav", file);
			int ret = -1;
			// Calls go() until a final status, logging each phase.
			do {
				Log.info(CLASS_NAME, "--------------");
				ret = da.go();
				if (ret == DownloadAudio.error)
					Log.info(CLASS_NAME, 	da.faseMessage + ": " + da.errorMessage);
				else
					Log.info(CLASS_NAME, 	da.faseMessage + ": ok");
			} while (ret != DownloadAudio.error && ret != DownloadAudio.end);
			if (ret != DownloadAudio.error) {
				connection.send("$JR");
				bb = connection.receiveJ();
				afs = jProt.parseFileStore(bb);
				if (afs != null) {
					Log.info(CLASS_NAME, "----------------");
					Log.info(CLASS_NAME, afs.toString());
				}
				
				// $JP with argument 1 is sent only after a successful upload.
				String purgeCmd = "$JP" + JpUtil.toHexString2(1);
				connection.sendReceive(purgeCmd);
			}
			connection.sendReceive("$R");
		} catch (Exception x) {
			x.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Records the ame values and has fileWav insert a 19-byte ame chunk, which moves headerSize.
	 * Call it before the first go() so the chunk offsets match the new content.
	 */
	public void setAme(String sapName, int ameCounter) {
		this.ame = true;
		this.sapName = sapName;
		this.ameCounter = ameCounter;
		this.fileWav.setAme(sapName, ameCounter);
	}
	
}
