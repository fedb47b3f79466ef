/*
 * Driven by JViewImagePanel, like ReadImageTaskMuseo, its
 * neighbour: the image capture of a 2D scanner that sends its images with XModem-1K. While reading,
 * it watches what the scanner sends; the image-ready message ($i) tells the panel, which then calls
 * getImage to transfer the image: over XModem-1K on a serial line, as the connection's own image
 * transfer on any other.
 */
package legacy.smart.hhr.readimage2D;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.RxTxLogEventListenerInterface;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.util.ProgressMonitorInterface;

public class ReadImageTaskXModem1k implements ReadImageTask {

    private static final String CLASS_NAME = ReadImageTaskXModem1k.class.getSimpleName();

    protected final Connection connection;
    protected final ImageReadyAction imageReadyAction;
    /** What the scanner sent since the last image-ready message. */
    private final StringBuilder received = new StringBuilder();

    private final RxTxLogEventListenerInterface listener = new RxTxLogEventListenerInterface() {
        @Override
        public void log(byte[] b, int lineType) {
            // only what the scanner sent (received or read by the connection's reader)
            if (lineType == RxTxLogEventListenerInterface.TX) {
                return;
            }
            synchronized (received) {
                received.append(new String(b));
                if (received.indexOf(ReadImageTaskMuseo.IMG_RDY_MSG) < 0) {
                    if (received.length() > 1024) {
                        received.setLength(0);
                    }
                    return;
                }
                received.setLength(0);
            }
            new Thread(imageReadyAction::imageReady, "image ready").start();
        }
    };

    public ReadImageTaskXModem1k(Connection connection, ImageReadyAction imageReadyAction) {
        this.connection = connection;
        this.imageReadyAction = imageReadyAction;
    }

    @Override
    public void sendCommand(String cmd) {
        try {
            connection.send(cmd);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
        if (connection instanceof HHRSerial) {
            return ((HHRSerial) connection).receiveXM1K2(monitor);
        }
        return connection.receiveImage();
    }

    @Override
    public void startRead() throws Exception {
        synchronized (received) {
            received.setLength(0);
        }
        connection.addLogListener(listener);
        connection.suspendLog(false);
    }

    @Override
    public void stopRead() throws Exception {
        connection.removeLogListener(listener);
    }
}
