/*
 * Used by JViewImagePanel: the image capture of an MPX scanner on a
 * USB-COM line, which sends its images as a plain stream rather than with XModem-1K. It waits for
 * the image-ready message as ReadImageTaskXModem1k does and reads the image with the connection's
 * own image transfer.
 */
package legacy.smart.hhr.readimage2D;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ProgressMonitorInterface;

public class ReadImageTaskMPX extends ReadImageTaskXModem1k {

    public ReadImageTaskMPX(Connection connection, ImageReadyAction imageReadyAction) {
        super(connection, imageReadyAction);
    }

    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
        return connection.receiveImage();
    }
}
