/*
 * Loads a WAV file into memory and finds where its data starts, so DownloadAudio can send the
 * header and the data as separate phases. setAme splices a 19-byte "ame" chunk in after the first
 * 36 bytes, patches the RIFF size field and scans again.
 */
package legacy.smart.jingle;

import com.belnozo.utilities.Log;

import java.io.File;
import java.util.Arrays;

import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.FileUtil;

public class FileWav {
	private static final String CLASS_NAME = FileWav.class.getSimpleName();
	private File file;
	public byte[] fileContent;
	public int headerSize;
	private static byte[] Subchunk2ID = new byte[] {(byte)'d',(byte)'a',(byte)'t',(byte)'a'};
	
	public FileWav(File _file) throws Exception {
		this.file = _file;
		this.fileContent = FileUtil.readByteFully(file);
		calcHeaderSize();
	}

	/**
	 * Scans forward from offset 36 for the first "data" tag and sets headerSize to the tag's
	 * offset plus 8, which covers the tag and its 4-byte size. Example: a file whose "data" tag
	 * sits at 36 gives 36 + 0 + 8 = 44.
	 */
	private void calcHeaderSize() {
		this.headerSize = 36;
		int i;
		for (i=0; i<fileContent.length - 36; i++) {
			int j;
			for (j=0; j<4; j++) {
				if (fileContent[36 + i + j] != Subchunk2ID[j])
					break;
			}
			if (j == 4)
				break;
		}
		this.headerSize = 36 + i + 8;		
		Log.info(CLASS_NAME, "HeaderSize: " + Integer.toString(headerSize));
	}

	public void setAme(String sapName, int ameCounter) {
		ByteArrayBuilder chunkAme = new ByteArrayBuilder();
		chunkAme.append((byte)'a');
		chunkAme.append((byte)'m');
		chunkAme.append((byte)'e');
		sapName = sapName.length() > 15 ? sapName.substring(0, 15) : sapName;
		byte[] nameBytes = sapName.getBytes();
		chunkAme.append(nameBytes.length > 15 ? Arrays.copyOf(nameBytes, 15) : nameBytes);
		for (int i=0; i<15 - nameBytes.length; i++) {
			chunkAme.append(0);
		}
		chunkAme.append((byte)ameCounter);
		
		// The new array is 19 bytes longer: bytes 0..35 are kept, the ame chunk fills 36..54, and
		// the old bytes from 36 onward move up by the chunk size.
		int newL = this.fileContent.length + chunkAme.getSize();
		byte[] fileContentTemp = new byte[newL];

		//copy Header
		for (int i=0;i<36;i++)
			fileContentTemp[i] = this.fileContent[i];
		for (int i=0;i<chunkAme.getSize();i++)
			fileContentTemp[36 + i] = chunkAme.getByte(i);
		for (int i=36;i<this.fileContent.length;i++)
			fileContentTemp[chunkAme.getSize() + i] = this.fileContent[i];
			
		this.fileContent = fileContentTemp;
		
		// update the RIFF chunk size (little endian) by the inserted chunk
		int temp = 0;
		for (int i=0; i<4; i++) {
			temp += (this.fileContent[4 + i] & 0xFF) << (i*8);
		}
		// 19 is the size of the inserted chunk: 3 tag bytes, 15 name bytes and 1 counter byte.
		temp = temp + 19;
		for (int i=0; i<4; i++) {
			fileContent[4 + i] = (byte)(temp >> (i*8));
		}
		// Scan again because the data tag now sits later by the chunk size.
		calcHeaderSize();
	}

	public String getName() {
		return file.getName();
	}
	
	/**
	 * Builds a DownloadAudio for each jingle in a DFX archive with a null connection and applies
	 * setAme; nothing is sent, so only file loading and chunk insertion run.
	 */
	public static void main(String[] args) throws Exception {
		String f = "C:\\j\\Datalogic\\Materiale\\JingleDFX\\DFX.ZIP.DFX";
		DFXReader dfxReader = new DFXReader().read(new File(f));
		
		JingleProtocol jp = new JingleProtocol();
		int ameCounter = 1;
		for (Integer index : dfxReader.getJingles( ).keySet()) {
			JingleDFX jingleDFX = dfxReader.getJingles( ).get(index);
			DownloadAudio da = new DownloadAudio(jp, null, jingleDFX.wavName, new File(jingleDFX.file));
			
			da.setAme(jingleDFX.sapName, ameCounter);
		}
		
	}

}
