/*
 * Implemented by ReadImageTaskMuseo and driven by JViewImagePanel:
 * an image-capture task on a device connection.
 */
package legacy.smart.hhr.readimage2D;

import legacy.smart.util.ProgressMonitorInterface;

/** An image capture task. */
public interface ReadImageTask {

    /** Sends a capture command to the device. */
    void sendCommand(String cmd);

    /** Transfers the image announced by the device. */
    byte[] getImage(ProgressMonitorInterface monitor) throws Exception;

    /** Starts listening for images. */
    void startRead() throws Exception;

    /** Stops listening. */
    void stopRead() throws Exception;
}
