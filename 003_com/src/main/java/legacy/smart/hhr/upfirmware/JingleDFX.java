/*
 * One jingle (audio file) listed in the MANIFEST
 * of a DFX package. DFXReader fills the fields; the jingle download reads them.
 */
package legacy.smart.hhr.upfirmware;

public class JingleDFX {
	/** FILE_INDEX of the manifest entry: the jingle slot on the device. */
	public String index;
	/** FILE_NAME of the manifest entry (the wav name). */
	public String wavName;
	/** Path of the unpacked file on disk. */
	public String file;
	/** Name of the unpacked file (its SAP id). */
	public String sapName;

	@Override
	public String toString() {
		return index + ":" + wavName + "(" + sapName + ")";
	}
}
