/*
 * Used by TestHelp, the developer tool that groups the devices' help
 * folders by checksum: the source folder of a help set and the zip file it is packed to, with its
 * Subversion folders left out. TestHelp only names the two paths.
 */
package legacy.smart.swing.test;

public class ZipUtilnoSvn {

	/** The folder to pack. */
	public String strSource;

	/** The zip file to write. */
	public String strTarget;
}
