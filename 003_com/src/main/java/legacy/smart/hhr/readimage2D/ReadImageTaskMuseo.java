/*
 * Runs a background thread that receives images from a scanner and hands them to an
 * ImageReadyAction, keeping all decoding state in fields that only this thread and the command
 * methods touch. After a capture command is sent, the loop in run waits for a 17-byte ready
 * message that starts with "$i". It parses the format, type and hex size from that message,
 * answers with the transmit command, and then collects the image bytes. Serial, USB-COM and
 * Ethernet links each take their own receive path. When a DeviceFRS is set, the loop only idles
 * and startFRSCapture does the whole exchange synchronously. The command settings are static, so
 * every instance shares them.
 */
package legacy.smart.hhr.readimage2D;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.Base64;

public class ReadImageTaskMuseo extends Thread implements ReadImageTask {

    private static final String CLASS_NAME = ReadImageTaskMuseo.class.getSimpleName();
    /**
     * logMsg drops anything below this level, so FINE, INFO, WARNING and SEVERE messages are all
     * written, every one of them through Log.info.
     */
    private static final Level IC_LOG_LEVEL = Level.FINE;

    public static enum ImageTypes { FullResolution, Preview, Sequence }
    /**
     * States of the receive machine: searching the stream for the ready message, or collecting the
     * image body that follows it.
     */
    public static enum SerialComMachineStates { WaitForNewImage, ReceivingImage }
    public static enum ImageFormats { jpg, bmp, raw, jpg2000, tiff, png, no_check }

    /**
     * Maps the two-digit format code held in IMAGE_FORMAT to a format for the FRS capture path. A
     * code missing from this map makes startFRSCapture run with a null format.
     */
    public static HashMap<String, ImageFormats> frsFormatCodeToImageFormats = new HashMap<String, ImageFormats>();
    static {
        frsFormatCodeToImageFormats.put("00", ImageFormats.raw);
        frsFormatCodeToImageFormats.put("01", ImageFormats.bmp);
        frsFormatCodeToImageFormats.put("02", ImageFormats.jpg);
        frsFormatCodeToImageFormats.put("03", ImageFormats.tiff);
        frsFormatCodeToImageFormats.put("04", ImageFormats.png);
        frsFormatCodeToImageFormats.put("05", ImageFormats.no_check);
    }
    /**
     * Sensor prefix that formatMsg puts on every command. It is static, so all instances share it,
     * and setDeviceFRS replaces the initial "x0" with "01".
     */
    public static String SENSOR_ID = "x0";
    /**
     * FRS format code passed unchanged to deviceFRS.imageCapture and also used as the key into
     * frsFormatCodeToImageFormats.
     */
    public static String IMAGE_FORMAT = "00";
    public static String IMAGE_ILLUMINATION = null;
    public static final String HOST_CMD_NONE = "";
    /**
     * The five capture modes that startCapture accepts. Any other code is refused without sending
     * anything.
     */
    public static final String HOST_CMD_CAPTURE = "00";
    public static final String HOST_CMD_CAPTURE_WITH_PREVIEW = "07";
    public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER = "11";
    public static final String HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE = "21";
    public static final String HOST_CMD_CAPTURE_SEQUENCE = "25";
    /**
     * Sent once a valid ready message is parsed, so that the device begins transmitting the image
     * body.
     */
    public static final String HOST_CMD_IMG_TX = "30";
    /**
     * Sending this code through sendMsg also pauses reception and drains whatever the link still
     * holds.
     */
    public static final String HOST_CMD_ABORT_IMAGE_CAPTURE = "40";
    public static final String IMG_RDY_MSG = "$i";
    public static String IMGE_BMP = "0";
    public static String IMGE_JPG = "1";
    public static String IMGE_JPG2000 = "2";
    public static String IMGE_TIFF = "3";
    public static int IMG_CAPTURE_TOUT = 5000;
    public static int IMG_RQ_TOUT = 2000;
    // Flag de ajuste de brillo/contraste enviado en cada comando
    public static String adjustFlag = "0";
    /**
     * Two-hex-digit command fields. setContrastAndBrightness sets them and formatMsg appends them
     * after adjustFlag, in the order brightness, contrast, brightness direction, contrast direction.
     */
    private static String contrastValue = "00";
    private static String brightnessDirection = "00";
    private static String contrastDirection = "00";
    private static String brightnessValue = "00";

    private static final boolean SHOW_PACKETS = false;
    private static final boolean SEARCH_IMG_HEADER = false;
    /**
     * Starting size of the image buffer in the USB/Ethernet path. The buffer grows by doubling up
     * to the announced size, so small images never allocate more than they need.
     */
    private static final int IMG_BUFFER_INITIAL_SIZE = 64 * 1024;

    /**
     * Metadata about the current image that is passed with the bytes to imageReadyAction. A single
     * instance is reused for every image.
     */
    public class ImageInfo {
        public ImageTypes type;
        public ImageFormats format;
        public int sequenceId = 0;
        public int imgId = 0;
        public long t;
        public Integer size;
        public int brightness;
        public int contrast;
        public boolean missData;
        public int missDataIdx;
        public String decodedLabel = "";
        public ImageInfo() { Reset(); }
        /**
         * Restores the per-image fields when each ready message is parsed. sequenceId, imgId and
         * decodedLabel are left alone, so they carry across images.
         */
        public void Reset() {
            type = ImageTypes.FullResolution;
            format = ImageFormats.jpg;
            t = 0;
            size = 0;
            brightness = 0;
            contrast = 0;
            missData = false;
            missDataIdx = -1;
        }
    }

    /**
     * Current state of the receive machine. It returns to WaitForNewImage through resetState after
     * every image or error.
     */
    private SerialComMachineStates state = ReadImageTaskMuseo.SerialComMachineStates.WaitForNewImage;
    /**
     * Last mode sent through startCapture. It is resent when parameters change and is cleared to
     * HOST_CMD_NONE by abortCapture.
     */
    private String captureMode = HOST_CMD_NONE;
    private ImageCapturePage imageCapturePage = null;
    private final Connection connection;
    private final ImageReadyAction imageReadyAction;
    /**
     * run loops while readingImageGo is true and sets readingImageEnd in its finally block.
     * stopRead polls readingImageEnd to learn that the loop has finished.
     */
    private volatile boolean readingImageGo = true;
    private volatile boolean readingImageEnd = false;
    private DeviceFRS deviceFRS = null;
    
    /**
     * Used two ways. While waiting, it is the position inside imgRdyMessage. While receiving on
     * USB or Ethernet, it is the count of image bytes stored in imgData. resetState sets it to
     * zero between the two uses.
     */
    private int packetIndex = 0; 
    /**
     * Count of bytes thrown away while looking for the ready message. It is logged and then zeroed
     * after each receive cycle.
     */
    private int droppedBytes = 0;
    // Bytes sobrantes de la lectura anterior (overlap) a procesar en el siguiente ciclo
    private byte[] addingPackageToRecheckDataForPreviewCase = null;
    
    /**
     * Ready message layout as parsed below: bytes 0-1 are "$i", byte 2 is the type, byte 3 is the
     * format, bytes 4-11 are the size in ASCII hex, and bytes 12-15 are the checksum in ASCII hex.
     */
    private final byte[] imgRdyMessage = new byte[17];
    /**
     * The format announced by the ready message, which imageValidation checks against.
     * imgFormatReceived appears only in logs, plus the header check in handleImageHeader.
     */
    private ImageFormats imgFormatExpected = ImageFormats.jpg;
    private ImageFormats imgFormatReceived = ImageFormats.jpg;
    /**
     * Work area for handleImageHeader, which matches the leading bytes of a JPG or BMP body.
     */
    private final byte[] imgDataHeader = new byte[3];
    private boolean imgHeaderReceived = false;
    private byte[] imgData = null;
    private ImageInfo imgInfo = new ImageInfo();
    /**
     * Collects raw bytes in decode-capture mode until the ready message reaches index 3. The
     * decoded label is cut out of it there.
     */
    private String imgDataTemp = "";
    /**
     * Static, so enabling video on one instance affects every instance. handleImage turns it off
     * after a full-resolution image.
     */
    public static boolean isVideoEnable = false;
    /**
     * Arrival time of the previous preview, with -1 meaning none yet. It is used to track the
     * shortest and longest gaps between previews in imgRxTmin and imgRxTmax.
     */
    private long imgLastT = -1;
    private long imgRxTmin = Long.MAX_VALUE;
    private long imgRxTmax = 0;

    /**
     * Link type is read once at construction. run uses these flags to choose the RS232 path or the
     * USB/Ethernet path.
     */
    boolean bIsUSBCOM = false;
    boolean bIsRS232 = false;
    boolean bIsEthernet = false;
    private boolean forceToUseUsbManagement = false;
    /**
     * Set during an abort so that both receive paths stop reading and leave the bytes for
     * the flush routines.
     */
    private volatile boolean stopImageCapture = false;

    /**
     * The constructor calls start(), so the receive thread runs as soon as the object exists. All
     * final fields are assigned before that call. Without an ImageCapturePage, the UI and
     * parameter-resend steps are skipped.
     */
    public ReadImageTaskMuseo(Connection _connection, ImageReadyAction _imageReadyAction) {
        super();
        connection = _connection;
        imageReadyAction = _imageReadyAction;
        bIsUSBCOM = connection.isUSBCOM();
        bIsRS232 = connection.isRS232();
        bIsEthernet = connection.isEthernet();
        start();
    }

    /**
     * Same as the first constructor, but with a page for progress and video UI. Passing true for
     * the force flag sends every link through serialUsbComManagement.
     */
    public ReadImageTaskMuseo(ImageCapturePage _imageCapturePage, Connection _connection, ImageReadyAction _imageReadyAction, boolean _forceToUseUsbManagement) {
        super();
        imageCapturePage = _imageCapturePage;
        connection = _connection;
        imageReadyAction = _imageReadyAction;
        forceToUseUsbManagement = _forceToUseUsbManagement;
        bIsUSBCOM = connection.isUSBCOM();
        bIsRS232 = connection.isRS232();
        bIsEthernet = connection.isEthernet();
        start();
    }

    /**
     * Once a DeviceFRS is set, run stops reading the link and captures go through startFRSCapture.
     */
    public void setDeviceFRS(DeviceFRS deviceFRS) { this.deviceFRS = deviceFRS; if (SENSOR_ID == "x0") SENSOR_ID = "01"; }
    /**
     * Returns the parser to searching for "$i" and clears the accumulated decoded label. Image
     * bytes, imgInfo metadata and any stored overlap bytes are kept.
     */
    public void resetState() {
        state = SerialComMachineStates.WaitForNewImage;
        packetIndex = 0;
        imgHeaderReceived = false;
        if (imgInfo != null) imgInfo.decodedLabel = "";
    }
    public void enableVideo(boolean enable) { isVideoEnable = enable; }
    /**
     * Negative values set the direction field to "01" and store the magnitude. Example: contrast
     * -5 and brightness 20 give adjustFlag "1", brightnessValue "14", contrastValue "05",
     * brightnessDirection "00" and contrastDirection "01". leftPad only pads, so a magnitude above
     * 255 gives three hex digits. When both values are zero, every field returns to its "0" or
     * "00" default.
     */
    public void setContrastAndBrightness(int _contrast, int _brightness) { imgInfo.contrast = _contrast; imgInfo.brightness = _brightness; adjustFlag = "0"; brightnessValue = "00"; contrastValue = "00"; brightnessDirection = "00"; contrastDirection = "00"; if (imgInfo.contrast != 0 || imgInfo.brightness != 0) { adjustFlag = "1"; if (imgInfo.contrast < 0) { imgInfo.contrast = -imgInfo.contrast; contrastDirection = "01"; } contrastValue = Integer.toHexString(imgInfo.contrast).toUpperCase(); contrastValue = StringUtils.leftPad(contrastValue, 2, "0"); if (imgInfo.brightness < 0) { imgInfo.brightness = -imgInfo.brightness; brightnessDirection = "01"; } brightnessValue = Integer.toHexString(imgInfo.brightness).toUpperCase(); brightnessValue = StringUtils.leftPad(brightnessValue, 2, "0"); } }
    public void setSensorID(String sensorID) { SENSOR_ID = sensorID; }
    public void setImageFormat(String imageFormat) { IMAGE_FORMAT = imageFormat; }
    public void setImageIllumination(String imageIllumination) { IMAGE_ILLUMINATION = imageIllumination; }

    /**
     * Builds sensor + mode + adjustFlag + brightness + contrast + the two directions + CR. Example: sensor
     * "01", mode "07" and the values from setContrastAndBrightness above give "0107114050001\r".
     */
    private static String formatMsg(String captureMode) { String msg = SENSOR_ID+captureMode; msg += ((adjustFlag+brightnessValue+contrastValue+brightnessDirection+contrastDirection+"\r")); return msg; }
    private static void logMsg(Level level, String msg) { if (level.intValue() < IC_LOG_LEVEL.intValue()) return; Log.info(CLASS_NAME, "IC - " + msg); }
    private static void logException(Exception e) { logMsg(Level.WARNING, "Exception: " + e.toString()); e.printStackTrace(System.out); }
    /**
     * With force, the whole buffer is dumped to stdout, 32 values per row. Otherwise only chunks
     * shorter than 128 bytes are reported.
     */
    private static void logPackets(byte[] b, boolean force) { if (force) { logMsg(Level.INFO, "Rx bytes length = " + b.length); for (int i = 0; i < b.length; i++) { if (i % 32 == 0) { System.out.print("\n\t"); } System.out.print(b[i] + "\t"); } System.out.print("\n"); } else { if (b.length < 128) logMsg(Level.WARNING, "Rx bytes length = " + b.length + " (<128B)"); } }

    /**
     * Feeds one byte into the ready-message parser and returns true only when all 17 bytes are in
     * and the type and size are valid. The checksum never causes a false result. The bytesReceived
     * argument is not read here.
     */
    private boolean handleImgRdyMessage(byte b, byte[] bytesReceived) {
        boolean ret = false;
        
        // Guards the array write if a previous parse left the index at the end.
        if (packetIndex >= imgRdyMessage.length) packetIndex = 0;
        imgRdyMessage[packetIndex] = b;
        
        // In decode mode, every byte that arrives while the index is below 3 is kept, including
        // the label text sent ahead of "$i" and the "$i" and type byte themselves.
        if  (captureMode.contentEquals(HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) && packetIndex < 3) {
            byte[] byteLabel = { b };
            imgDataTemp += new String(byteLabel);
        }
        
        // Only bytes 0-2 are checked. From index 3 onward, any byte is accepted, so a damaged size
        // or checksum is caught by the checks after the message is complete.
        switch (packetIndex) {
            
            // INDEX 0: Debo ver $
            case 0:
                if (b == '$') {
                    packetIndex++;
                } else {
                    logMsg(Level.FINE, String.format("Dropped byte (searching for $): 0x%02X", b));
                    droppedBytes++;
                }
                break;
                
            // INDEX 1: Debo ver 'i' (minuscula)
            case 1:
                if (b == 'i') {
                    packetIndex++;
                } else if (b == '$') {
                    // Es un $ inmediatamente seguido de otro. Me quedo en esta posicion.
                    logMsg(Level.FINE, "Re-sync: Found '$' instead of 'i', staying at Index 1");
                    packetIndex = 1;
                    droppedBytes++;
                } else {
                    logMsg(Level.FINE, String.format("Dropped byte (searching for i): 0x%02X", b));
                    packetIndex = 0; // Reset total
                    droppedBytes += 2;
                }
                break;
                
            // INDEX 2: Debo ver 0, 1 o 2
            case 2:
                if (b >= '0' && b <= '2') {
                    packetIndex++;
                } else if (b == '$') {
                    // Posible nuevo inicio prematuro, vamos a Index 1
                    logMsg(Level.FINE, "Re-sync: Found '$' at Field 1 position");
                    packetIndex = 1; // Voy a comprobar si lo siguiente es 'i'
                    droppedBytes += 2;
                } else {
                    logMsg(Level.FINE, String.format("Dropped byte (Invalid Field 1): 0x%02X", b));
                    packetIndex = 0; // Reset total
                    droppedBytes += 3;
                }
                break;
                
            // DEFAULT (Index 3 en adelante): Acepto lo que haya (Campo 2 y datos)
            default:
                packetIndex++;
                break;
        }

        // Captura en decodificación: los bytes previos al "$i" son la etiqueta leída
        if  (captureMode.contentEquals(HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE) && packetIndex == 3) {
            // Removes the last three collected characters ("$", "i" and the type byte) and one
            // trailing CR. Example: collected "ABC\r$i0" gives the label "ABC".
            if (imgInfo != null && imgDataTemp.length() >= 3) {
                String label = imgDataTemp.substring(0, imgDataTemp.length() - 3);
                imgDataTemp = ""; 
                if (label != null && !label.isEmpty() && label.endsWith("\r") == true) {
                    label = label.substring(0, label.length() - 1);
                }
                // A later label is appended only if it does not already contain the stored text,
                // so the same barcode repeated across images is not duplicated.
                if (imgInfo.decodedLabel.equals("")) {
                    imgInfo.decodedLabel = label;
                } else {
                    if (!label.contains(imgInfo.decodedLabel)) {
                       imgInfo.decodedLabel += label;
                    }
                }
                logMsg(Level.INFO, "Image Capture on Decode. Label read = " + label);
            }
        }
        
        // The parse runs only once byte 16 has been stored, which makes the index equal to 17.
        if (packetIndex == imgRdyMessage.length) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < imgRdyMessage.length; i++) {
                sb.append(String.format("%02X ", imgRdyMessage[i]));
            }
            logMsg(Level.INFO, "Full RDY Packet Hex: " + sb.toString());
            
            // The index is reset before any validation, so every early return of false starts the
            // "$" search again on the next byte.
            packetIndex = 0;
            imgInfo.Reset();
            
            // 1. Leer Formato
            switch (imgRdyMessage[3]) { 
                // Byte 3 selects the format. An unknown code is logged and treated as jpg, not
                // rejected.
                case '0': imgFormatExpected = ImageFormats.bmp; break;
                case '1': imgFormatExpected = ImageFormats.jpg; break;
                case '2': imgFormatExpected = ImageFormats.jpg2000; break;
                case '3': imgFormatExpected = ImageFormats.tiff; break;
                case '4': imgFormatExpected = ImageFormats.raw; break;
                default: 
                    logMsg(Level.WARNING, "WARN: Packet not well formatted (unexpected format: " + imgRdyMessage[3] + ")");
                    logPackets(imgRdyMessage, true);
                    imgFormatExpected = ImageFormats.jpg;
                    break;
            }
            imgInfo.format = imgFormatExpected;
            
            // 2. Leer Tipo
            switch  (imgRdyMessage[2]) { 
                case '0': imgInfo.type = ImageTypes.FullResolution; break;
                case '1': imgInfo.type = ImageTypes.Preview; break;
                // Sequence images are always treated as raw, whatever format byte 3 gave.
                case '2': imgInfo.type = ImageTypes.Sequence; imgFormatExpected = ImageFormats.raw; imgInfo.format = imgFormatExpected; break;
                default: 
                    logMsg(Level.WARNING, "WARN: Packet not well formatted (unexpected type: " + imgRdyMessage[2] + ")");
                    return false; 
            }
            
            // 3. Leer Tamaño (VALIDACION DE BASURA)
            byte pictureLength[] = new byte[8];
            // Copies the eight size characters at bytes 4-11.
            for (int i = 0; i < pictureLength.length; i++) pictureLength[i] = imgRdyMessage[4+i];
            
            try {
                // Convertimos a String
                String imageSize = new String(pictureLength).trim();
                
                // CRUCIAL: Verificar que si el tamaño es HEXADECIMAL valido (0-9, A-F).
                // Si contiene basura binaria (JFIF), esto fallara.
                if (!imageSize.matches("^[0-9a-fA-F]+$")) {
                    logMsg(Level.SEVERE, "Size invalid (Binary/Trash detected): " + imageSize);
                    return false; // Aborta lectura
                }
                
                // Example: "0000700A" is checked against the hex pattern and then decoded as
                // 0x700A, which is 28682 bytes. A value of zero is rejected. More than seven
                // significant hex digits makes decode throw, which the catch turns into false.
                imgInfo.size = Integer.decode("0x" + imageSize);
                if (imgInfo.size <= 0) {
                    logMsg(Level.SEVERE, "Size invalid: " + imageSize);
                    return false;
                }
                
            } catch (Exception e) {
                logMsg(Level.SEVERE, "Error decode size: " + e.getMessage());
                return false;
            }
            
            // Sets the progress maximum to the byte count, so setLoaderPercentage can later pass
            // the running index directly.
            ImageCapturePage.setMaxLoader(imgInfo.size);
            
            logMsg(Level.INFO, "Received RDY message (size:" + imgInfo.size + "B, dropped:" + droppedBytes + "B, format:" + imgInfo.format.name() + ", type:" + imgInfo.type.name() + ")");
            
            // UI Handling
            if  (captureMode.contentEquals(HOST_CMD_CAPTURE_WITH_PREVIEW)) {
                // In preview mode, the full-resolution frame is flagged on the page so it can tell
                // the video frames apart from the final capture.
                if  (imgInfo.type == ImageTypes.FullResolution && imageCapturePage != null) imageCapturePage.isLoadingVideoImage = true;
            } 
            
            if (imageCapturePage != null) {
                final Device device;
                DeviceId deviceId = null;
                DeviceManager deviceManager = imageCapturePage.getDeviceManager();
                if (deviceManager != null) {
                    device = deviceManager.getDevice();
                    if (device != null) deviceId = device.getDeviceId();
                }

                // The loading tab and bar appear for bmp or raw images, when the config flag is
                // on, for a device whose name contains both "BASE" and "CHARGER", or on any link
                // other than USB-COM. Preview mode skips adding the tab.
                if (imgInfo.format.name().equals("bmp") || (deviceManager != null && deviceManager.getConf().enableImageCaptureProcessingBar) ||
                    (deviceId != null && deviceId.getName().contains("BASE") && deviceId.getName().contains("CHARGER")) || imgInfo.format.name().equalsIgnoreCase("raw") || 
                    (connection != null && !connection.isUSBCOM())) {
                    if  (!captureMode.contentEquals(HOST_CMD_CAPTURE_WITH_PREVIEW)) {
                        imageCapturePage.add_imageLoadingTab();
                    }
                    imageCapturePage.startLoading();
                }
            }
            
            // 4. Validación CRC
            try {
                // Two checksums are accepted: 312 plus bytes 2-11, or the sum of bytes 0-11.
                // Either one matching the hex at bytes 12-15 counts as a match. A mismatch or an
                // unreadable value is logged and the message is still accepted.
                int computed_checksum_vers1 = 312, computed_checksum_vers2 = 0;
                for (int i = 2; i < 12; i++) computed_checksum_vers1 += imgRdyMessage[i];
                for (int i = 0; i < 12; i++) computed_checksum_vers2 += imgRdyMessage[i];
                
                byte[] readedChecksum = new byte[4];
                System.arraycopy(imgRdyMessage, 12, readedChecksum, 0, 4);
                
                String readedChecksum_str = new String(readedChecksum).trim();
                // VALIDACION PARA CRC BASURA
                if (readedChecksum_str.matches("^[0-9a-fA-F]+$")) {
                    Integer readedChecksum_int = Integer.decode("0x" + readedChecksum_str);
                    ret = readedChecksum_int == computed_checksum_vers1 || readedChecksum_int == computed_checksum_vers2;
                    if (ret == false) {
                        logMsg(Level.WARNING, "CRC mismatch, but size is valid. Forcing true to avoid sync loss.");
                        ret = true; 
                    }
                } else {
                    // Si el CRC es binario (posible overlap), ignoramos.
                    logMsg(Level.WARNING, "CRC contains binary data (Image overlap). Forcing true.");
                    ret = true;
                }
            } catch (Exception e) {
                logMsg(Level.WARNING, "CRC error: " + e.getMessage());
                ret = true; // Ante la duda, seguimos
            }
        }
        return ret;
    }

    /**
     * Drains the serial port after an abort and keeps the page's stop indicator up while it does.
     * It ends only after two reads in a row come back empty, with 100 ms between them. For
     * example, data, then empty (sleep), then empty again leads to the break. Any data resets the
     * wait.
     */
    private void flushUsbCom() {
        try {
            if (imageCapturePage != null) imageCapturePage.showStopImageCapture(true);
            byte[] bytesReceived = null;
            
            boolean recheckPoint = true;
            
            // recheckPoint starts true, so even a port that is already empty gets one extra read
            // after the first sleep.
            while (true){
                bytesReceived = ((SerialPort) (connection.getConnection())).readBytes();
                if (bytesReceived != null && bytesReceived.length != 0) {
                    recheckPoint = true;
                    Log.info(CLASS_NAME, "Receive redundant data " + bytesReceived.length + " bytes");
                }
                else {
                    if (!recheckPoint) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Log.info(CLASS_NAME, "Exception flushUsbCom: " + ex.toString());
                    }
                    
                    recheckPoint = false;
                }
            }
        } 
        catch (SerialPortException e) { logException(e); }
        finally {
            if (imageCapturePage != null) imageCapturePage.showStopImageCapture(false);
        }
    }

    /**
     * Discards Ethernet image data by reading until a read returns null or empty. An exception
     * ends the drain and is logged.
     */
    private void flushEthernet() {
        try { 
            byte[] bytesReceived = null;
            do { bytesReceived = ((HHRSocket) connection).receiveImage();  }
            while (bytesReceived != null && bytesReceived.length != 0);
        }
        catch (Exception e) { logException(e); }
    }

    /**
     * RS232 receive path. While waiting, it parses chunks from connection.receive. Once the ready
     * message is accepted, the next call fetches the whole image in a single receiveXM1K2 call and
     * then resets the state.
     */
    private void serialRS232Management() {
        if (stopImageCapture) return;
        try {
            switch (state) {  
                case WaitForNewImage:
                    {
                        // Parameters are resent only while idle at the start of a message, with no
                        // video, and for a mode other than single capture. The flag is cleared
                        // first, so the resend happens once.
                        if (isVideoEnable == false && imageCapturePage != null && imageCapturePage.changedImageCapturesParameters) {
                            if (state == SerialComMachineStates.WaitForNewImage && packetIndex == 0 && !captureMode.equals(HOST_CMD_CAPTURE) && !captureMode.equals("")) {
                                logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed");
                                imageCapturePage.changedImageCapturesParameters = false;
                                sendMsg(captureMode);
                            }
                        }
                        byte[] bytesReceived = connection.receive();
                        // An empty read backs off for 200 ms, so the loop in run does not spin.
                        if (bytesReceived == null || bytesReceived.length == 0) { Thread.sleep(200); return; }
                        logMsg(Level.FINE, "STEP 1: WaitForNewImage (RS232)");
                        logPackets(bytesReceived, SHOW_PACKETS);
                        // Every byte of the chunk goes to the parser, including bytes that come
                        // after a completed ready message.
                        for (int i = 0; i < bytesReceived.length && !stopImageCapture; i++) {
                            if (handleImgRdyMessage(bytesReceived[i], bytesReceived)) {
                                state = SerialComMachineStates.ReceivingImage;
                                logMsg(Level.INFO, "STEP 1: send HOST_CMD_IMG_TX");
                                sendMsg(HOST_CMD_IMG_TX);
                                if (droppedBytes > 0) { logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image ready)"); droppedBytes = 0; }
                            }
                        }
                        break;
                    }
                case ReceivingImage:
                    {
                        logMsg(Level.FINE, "STEP 2: ReceivingImage (RS232)");
                        // A console monitor that never reports a stop, so receiveXM1K2 cannot be
                        // cancelled from here.
                        ProgressMonitorInterface tmpProgressMonitorInterface = new ProgressMonitorInterface(){
                            @Override public void setCurrent(String status, int current) {}
                            @Override public void setCurrent(String status){}
                            @Override public boolean isStopped() { return false; }
                            @Override public boolean isConsole() { return true; }
                        };
                        imgData = getImageRS232(tmpProgressMonitorInterface);
                        if (imgData != null && imgData.length > 0) handleImage();
                        // Runs after every receive attempt, whether or not image data came back,
                        // so the next cycle searches for a new ready message.
                        resetState();
                        break;
                    }
                default:
                    throw new Exception("Can not capture image in wrong state!");
            }

        }
        catch (Exception ex) {
            logException(ex);
            enableVideo(false);
            // The user is told about an error only if it happened while receiving an image. Errors
            // while waiting are only logged.
            if (state == SerialComMachineStates.ReceivingImage) imageReadyAction.errorHandling("Error in reading image from device. Please refer to log file for more detail.");
            resetState();
        }
        if (droppedBytes > 0) { logMsg(Level.WARNING, "Dropped " + droppedBytes + " bytes"); droppedBytes = 0; }
    }

    /**
     * Receive path for USB-COM, Ethernet, and forced USB management. Each call reads one chunk and
     * runs it byte by byte through the ready parser and then into imgData. Bytes left over after a
     * completed image are kept for the next call.
     */
    private void serialUsbComManagement() {
        try {
            // Same one-time parameter resend as the RS232 path, done before the read, so the new
            // settings apply to the next image.
            if (isVideoEnable == false && imageCapturePage != null && imageCapturePage.changedImageCapturesParameters) {
                if (state == SerialComMachineStates.WaitForNewImage && packetIndex == 0 && !captureMode.equals(HOST_CMD_CAPTURE) && !captureMode.equals("")) {
                    logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed");
                    imageCapturePage.changedImageCapturesParameters = false;
                    sendMsg(captureMode);
                }
            }
            
            // While an abort is in progress nothing is read, so the flush in sendMsg sees all
            // pending bytes.
            if (stopImageCapture) return;
            
            byte[] bytesReceived = null;
            // Ethernet uses different socket reads for the message search and for the image body.
            // Every other link reads whatever the serial port currently holds.
            if (bIsEthernet) {
                switch (state) {
                    case WaitForNewImage: bytesReceived = ((HHRSocket) connection).receive(); break;
                    case ReceivingImage: bytesReceived = ((HHRSocket) connection).receiveImageEthernetBox(); break;
                    default: break;
                }
            }
            else {
                bytesReceived = ((SerialPort) (connection.getConnection())).readBytes();
            }
            
            // --- LÓGICA DE BUFFER (Prepend) ---
            // Si hubo overlap en la lectura anterior, pegamos los bytes faltantes aquí
            if (addingPackageToRecheckDataForPreviewCase != null) {
                // Bytes kept from the previous chunk go ahead of the new data on the next cycle,
                // whatever the type of the previous image.
                bytesReceived = ArrayUtils.addAll(addingPackageToRecheckDataForPreviewCase, bytesReceived);
                addingPackageToRecheckDataForPreviewCase = null;
            }
            
            if (bytesReceived == null || bytesReceived.length == 0) return;
            
            logPackets(bytesReceived, SHOW_PACKETS);
            
            // The loop also stops at once if an abort starts during processing.
            for (int i = 0; i < bytesReceived.length && !stopImageCapture; i++) {
                switch (state) {  
                    case WaitForNewImage:
                        if (handleImgRdyMessage(bytesReceived[i], bytesReceived)) {
                            state = SerialComMachineStates.ReceivingImage;
                            imgHeaderReceived = false;
                            // The buffer starts at the smaller of the announced size and 64 KiB.
                            // packetIndex is zeroed because it now counts image bytes.
                            imgData = new byte[Math.min(imgInfo.size, IMG_BUFFER_INITIAL_SIZE)];
                            packetIndex = 0; 
                            logMsg(Level.FINE, "STEP 1: send HOST_CMD_IMG_TX");
                            sendMsg(HOST_CMD_IMG_TX);
                            if (droppedBytes > 0) { logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image ready)"); droppedBytes = 0; }
                        }
                        break;
                    case ReceivingImage:
                        if (!imgHeaderReceived) { }
                        if (packetIndex >= imgData.length) {
                            // Doubles the buffer, capped at the announced size, using long
                            // arithmetic so the doubling cannot overflow. Example: a size of
                            // 200000 grows 65536 → 131072 → 200000.
                            imgData = Arrays.copyOf(imgData, (int) Math.min((long) imgInfo.size, (long) imgData.length * 2));
                        }
                        imgData[packetIndex] = bytesReceived[i];
                        packetIndex++;
                        
                        // Completion depends only on the byte count from the ready message. The
                        // body's own header is not checked here.
                        if (packetIndex >= imgInfo.size) {
                            imgFormatReceived = ImageFormats.no_check;
                            handleImage();
                            
                            // --- GUARDAR SOBRANTES EN BUFFER ---
                            if (i + 1 < bytesReceived.length) {
                               // Copiar hasta el final del paquete actual
                               // Estos bytes vienen de una imagen nueva (Overlap)
                               addingPackageToRecheckDataForPreviewCase = Arrays.copyOfRange(bytesReceived, i + 1, bytesReceived.length);
                               logMsg(Level.INFO, "IC - Overlap detected! Storing " + addingPackageToRecheckDataForPreviewCase.length + " bytes for next cycle.");
                            }
                            
                            // Clears the index and state but keeps the overlap bytes stored above.
                            // Setting i past the end then leaves the loop, so those bytes are not
                            // parsed in this cycle.
                            resetState();
                            if (droppedBytes > 0) { logMsg(Level.FINE, "Dropped " + droppedBytes + " bytes (rx image)"); droppedBytes = 0; }
                            
                            // Salir del bucle FOR; los bytes sobrantes quedan en el buffer
                            i = bytesReceived.length; 
                        }
                        break;
                    default: break;
                }
            }
            
            // Progress logging. In the receiving state it also moves the page's loader forward,
            // measured in bytes against the maximum set from the ready message.
            if (state == SerialComMachineStates.WaitForNewImage && packetIndex > 0) logMsg(Level.FINE, "state: WaitForNewImage - Rx " + bytesReceived.length + "B (" + packetIndex + "/" + imgRdyMessage.length + ")");
            if (state == SerialComMachineStates.ReceivingImage && packetIndex > 0) {
                logMsg(Level.FINE, "state: ReceivingImage - Rx " + bytesReceived.length + "B (" + packetIndex + "/" + imgInfo.size  + ")"); 
                ImageCapturePage.setLoaderPercentage(packetIndex);
            }
        }
        catch (Exception ex) { logException(ex); resetState(); }
        if (droppedBytes > 0) { logMsg(Level.WARNING, "Dropped " + droppedBytes + " bytes"); droppedBytes = 0; }
    }

    /**
     * Matches the start of the image body byte by byte using packetIndex. FF D8 FF means jpg and
     * 42 4D means bmp. For raw, tiff and jpg2000 it accepts at once with no bytes checked.
     * droppedBytes is incremented even on the first matching byte.
     */
    private boolean handleImageHeader(byte b) {
        boolean found = false;
        if (imgFormatExpected == ImageFormats.raw || imgFormatExpected == ImageFormats.tiff || imgFormatExpected == ImageFormats.jpg2000) {
            imgFormatReceived = imgFormatExpected;
            return true;
        } 
        switch (packetIndex) { 
            case 0: if (b == (byte) 0xFF || b == 0x42) { imgDataHeader[0] = b; packetIndex++; }  droppedBytes++; break;
            case 1:
                if (imgDataHeader[0] == (byte) 0xFF && b == (byte) 0xD8) {
                    imgDataHeader[1] = b; packetIndex++; droppedBytes++;
                } else if (imgDataHeader[0] == 0x42 && b == 0x4D) { 
                    found = true; imgDataHeader[1] = 0x4D; imgDataHeader[2] = 0x00; imgFormatReceived = ImageFormats.bmp; packetIndex++; logMsg(Level.INFO, "Received BMP header (dropped " + droppedBytes + " bytes)");
                    if (imgFormatExpected != imgFormatReceived) logMsg(Level.SEVERE, "WARN: Expected " + imgFormatExpected.name() + " header");
                } else { packetIndex = 0; droppedBytes++; }
                break;
            case 2:
                if (imgDataHeader[0] == (byte) 0xFF && imgDataHeader[1] == (byte) 0xD8 && b == (byte) 0xFF) {
                    found = true; imgDataHeader[2] = (byte) 0xFF; imgFormatReceived = ImageFormats.jpg; packetIndex++; logMsg(Level.INFO, "Received JPG header (dropped " + droppedBytes + " bytes)");
                    if (imgFormatExpected != imgFormatReceived) logMsg(Level.SEVERE, "WARN: Expected " + imgFormatExpected.name() + " header");
                } else { packetIndex = 0; droppedBytes++; droppedBytes++; }
                break;
        } 
        return found;
    }

    /**
     * Delivers the finished image according to its type. It needs imgData and imgInfo filled in
     * first, and it always moves imgId forward.
     */
    private boolean handleImage() throws Exception {
        switch (imgInfo.type) {
            case FullResolution:
                logMsg(Level.INFO, "Full Resolution Image receiving completed (id = " + imgInfo.imgId + ", size = " + imgData.length + ", type = " + imgFormatReceived.toString() + ", expectedType = " + imgFormatExpected.toString() + ")");
                if (imageValidation()) imageReadyAction.addImage(imgData, imgInfo);
                else ImageCapturePage.setNotiError("Image Capture Error", "The image is invalid and cannot be loaded into Aladdin. Please retake the picture and try again.");
                // A full-resolution image ends video mode, and the device is told to abort. That
                // abort also drains the link.
                if (isVideoEnable) { isVideoEnable = false; logMsg(Level.INFO, "Abort (handleImage)"); sendMsg(HOST_CMD_ABORT_IMAGE_CAPTURE); }
                break;
            case Preview:
                // Preview timing: the gap since the last preview updates the min and max only
                // after the first preview, because imgLastT starts at -1.
                long imgT = Calendar.getInstance().getTimeInMillis();
                if (imgLastT > 0 && imgT-imgLastT < imgRxTmin) imgRxTmin = imgT-imgLastT;
                if (imgLastT > 0 && imgT-imgLastT > imgRxTmax) imgRxTmax = imgT-imgLastT;
                logMsg(Level.INFO, "Preview Image receiving completed (id = " + imgInfo.imgId + ", size = " + imgData.length + ", type = " + imgFormatReceived.toString() + ", t = " + (imgT-imgLastT) + ", tMin = " + imgRxTmin + ", tMax = " + imgRxTmax + ")");
                imgLastT = imgT;
                if (imageValidation()) {
                    InputStream input = new ByteArrayInputStream(imgData); 
                    Image imageToShow = ImageIO.read(input);
                    imageReadyAction.updateVideoImage(imageToShow);
                    String imgString = Base64.encodeBase64String(imgData);
                    imageReadyAction.showVideoToWeb(imgString);
                }
                // While video runs, changed brightness or contrast are sent again with the current
                // mode, so the following previews use them.
                if (isVideoEnable && imageCapturePage != null && imageCapturePage.changedImageCapturesParameters) {
                    logMsg(Level.INFO, "Resending captureMode after Brightness or Contrast parameter is changed"); 
                    imageCapturePage.changedImageCapturesParameters = false; sendMsg(captureMode); 
                }
                break;
            case Sequence:
                logMsg(Level.INFO, "Sequence Image receiving completed (id = " + imgInfo.imgId + ", size = " + imgData.length + ", type = " + imgFormatReceived.toString() + ", expectedType = " + imgFormatExpected.toString() + ")");
                // Sequence images are delivered without imageValidation.
                imageReadyAction.addImage(imgData, imgInfo);
                break;
        }
        // Image id wraps to zero at one billion and stays non-negative.
        imgInfo.imgId = (imgInfo.imgId + 1) % 1000000000;
        return true;
    }

    /**
     * Checks the first two bytes against the expected format's signature. jpg2000 and no_check are
     * accepted without a check. imgData must hold at least two bytes.
     */
    private boolean imageValidation() {
        boolean isImageValid = false;
        switch (imgFormatExpected) {
            case jpg: isImageValid = (imgData[0] == (byte) 0xFF && imgData[1] == (byte) 0xD8); break;
            case bmp: isImageValid = (imgData[0] == 0x42 && imgData[1] == 0x4D); break;
            // TIFF accepts both byte orders ("II" and "MM") when an FRS device is set, and only
            // "II" otherwise.
            case tiff: if (deviceFRS != null) isImageValid = (imgData[0] == 0x49 && imgData[1] == 0x49) || (imgData[0] == 0x4D && imgData[1] == 0x4D); else isImageValid = (imgData[0] == 0x49 && imgData[1] == 0x49); break;
            case raw: isImageValid = true; break;
            case jpg2000: case no_check: isImageValid = true; break;
            case png: isImageValid = (imgData[0] == (byte) 0x89 && imgData[1] == (byte) 0x50); break;
        }
        logMsg(Level.INFO, "VALID_IMAGE = " + isImageValid + ", imgData[0] = " + imgData[0] + ", imgData[1] = " + imgData[1]);
        return isImageValid;
    }

    /**
     * Main loop of the thread. An exception in one cycle is printed and the loop continues. With
     * an FRS device set, the loop only sleeps, because capture happens in startFRSCapture.
     */
    @Override
    public void run() {
        try {
            while (readingImageGo) {
                try {
                    if (deviceFRS == null) {
                        // RS232 management is used only for a plain RS232 link that is not forced.
                        // Every other link, Ethernet included, goes to the USB path. A link of
                        // none of these types does nothing and loops without sleeping.
                        if (!forceToUseUsbManagement && !bIsUSBCOM && !bIsEthernet) {
                            if (bIsRS232) serialRS232Management();
                        }
                        else serialUsbComManagement();
                    } 
                    else {
                        Thread.sleep(200);
                    }
                }
                catch (Exception ex) { ex.printStackTrace(System.out); }
            }
        }
        finally {
            // Set in finally so that stopRead sees the end even if the loop exits by an error.
            readingImageEnd = true;
            Log.info(CLASS_NAME, Calendar.getInstance().getTime()+" - Closing serial receiving thread for Image Capture. readingImageEnd = " + readingImageEnd);
        }
        try { Thread.sleep(500); } catch (InterruptedException ex) { logException(ex); }
    }

    /**
     * Sends a raw command without formatMsg framing. Failures are logged, not thrown.
     */
    @Override
    public void sendCommand(String cmd) {
        try { connection.send(cmd); }
        catch (Exception ex) { logException(ex); }
    }
    
    /**
     * Reads a whole image in one call, so the caller must have requested transmission already, as
     * getImage does.
     */
    public byte[] getImageUSB_COM(ProgressMonitorInterface monitor) throws Exception {
        Log.info(CLASS_NAME, "image read by connection.receiveImage()");
        byte[] image = connection.receiveImage();
        Log.info(CLASS_NAME, "image read: " + image.length);
        return image;
    }
    
    /**
     * The cast requires the connection to be an HHRSerial. The monitor is passed through for
     * progress and stop checks.
     */
    public byte[] getImageRS232(ProgressMonitorInterface monitor) throws Exception {
        HHRSerial serial = (HHRSerial) connection;
        return serial.receiveXM1K2(monitor);
    }
    
    /**
     * Repeats the last mode. After abortCapture or before any capture, the mode is HOST_CMD_NONE,
     * so this returns false.
     */
    public boolean startCapture() throws Exception { return startCapture(captureMode); }
    
    /**
     * Stores and sends only one of the five known capture modes and returns true. Any other string
     * returns false without changing captureMode.
     */
    public boolean startCapture(String mode) throws Exception {
        switch (mode) {
            case HOST_CMD_CAPTURE:
            case HOST_CMD_CAPTURE_WITH_PREVIEW:
            case HOST_CMD_MULTIPLE_CAPTURE_ON_TRIGGER:
            case HOST_CMD_MULTIPLE_CAPTURE_ON_DECODE:
            case HOST_CMD_CAPTURE_SEQUENCE:
                captureMode = mode; logMsg(Level.INFO, "Start IC with mode " + captureMode); sendMsg(captureMode); return true;
            default: return false;
        }
    }

    /**
     * Synchronous FRS capture run under a modal progress monitor, with the dialog disabled. In
     * finally, the dialog is always re-enabled and the monitor stopped, even after an error.
     */
    public void startFRSCapture(JDialog dialog) throws Exception {
        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(dialog, false, false);
        monitor.setCurrent(LRes.getString("IMAGE_CAPTURE_IN_PROCESS"));
        dialog.setEnabled(false);
        try {
            long startTime = System.nanoTime();
            // Expected, received and info formats are all set from IMAGE_FORMAT before the
            // capture, because imageValidation and delivery in handleImage read them.
            ImageFormats imageFormatEnum = frsFormatCodeToImageFormats.get(IMAGE_FORMAT);
            imgFormatExpected = imageFormatEnum; imgFormatReceived = imageFormatEnum; imgInfo.type = ImageTypes.FullResolution; imgInfo.format = imageFormatEnum;
            // Scanning is enabled before each capture request.
            deviceFRS.sendReceive(DeviceFRS.ENABLE_SCANNING);
            byte[] response = deviceFRS.imageCapture(SENSOR_ID, IMAGE_FORMAT, IMAGE_ILLUMINATION);
            long endTime = System.nanoTime();
            long duration = (endTime - startTime) / 1000000;
            Log.info(CLASS_NAME, "Image capture took: " + duration + " ms");
            // A null response is reported as a timeout. A response under two bytes is shown in hex
            // as an error. Only responses of two bytes or more are delivered, which meets
            // imageValidation's two-byte need.
            if (response == null) { Log.info(CLASS_NAME, "Image capture timed out."); JOptionPane.showMessageDialog(null, "Image capture timed out.", LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE); }
            else if (response.length < 2) { String errorMsg = "Image capture failed. Scanner responded with: " + SmartUtil.byteArrayToHexString(response); Log.info(CLASS_NAME, errorMsg); JOptionPane.showMessageDialog(null, errorMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE); }
            else { imgInfo.size = response.length; imgData = response; handleImage(); }
            // Skipped when handleImage throws, because the catch returns first.
            resetState();
        } catch (Exception e) { Log.info(CLASS_NAME, "Caught exception during FRS image capture."); e.printStackTrace(); JOptionPane.showMessageDialog(null, "Image capture failed.", LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE); return; }
        finally { dialog.setEnabled(true); monitor.stop(); }
    }

    /**
     * On FRS devices this does nothing. Otherwise it sends the abort, with its flush, and clears
     * the stored mode so startCapture() will refuse.
     */
    public void abortCapture() throws Exception { if (deviceFRS == null) { sendMsg(HOST_CMD_ABORT_IMAGE_CAPTURE); captureMode = HOST_CMD_NONE; } }

    /**
     * Sends the formatted command. An abort then blocks reads, waits 250 ms, resets the parser and
     * drains the link before reading resumes. A sequence command moves sequenceId forward,
     * wrapping at one million.
     */
    public void sendMsg(String type) throws Exception {
        connection.send(formatMsg(type));
        logMsg(Level.FINE, "COMMAND SENT: " + formatMsg(type));
        // On Ethernet links the drain uses flushEthernet. On other links flushUsbCom casts the
        // link to a SerialPort.
        if (type.equals(HOST_CMD_ABORT_IMAGE_CAPTURE)) {
            stopImageCapture = true; Thread.sleep(250); resetState();
            addingPackageToRecheckDataForPreviewCase = null;
            if (connection.isEthernet()) flushEthernet(); else flushUsbCom();
            imgDataTemp = ""; stopImageCapture = false;
        }
        else if (type.equals(HOST_CMD_CAPTURE_SEQUENCE)) imgInfo.sequenceId = (imgInfo.sequenceId + 1) % 1000000;
    }

    /**
     * Discards pending input, waits 20 ms, and requests transmission. It then reads the image with
     * the USB-COM reader or the RS232 reader.
     */
    @Override
    public byte[] getImage(ProgressMonitorInterface monitor) throws Exception {
        logMsg(Level.INFO, "Send HOST_CMD_IMG_TX (getImage)");
        connection.receive();
        Thread.sleep(20);
        sendMsg(HOST_CMD_IMG_TX);
        monitor = SafeMonitor.getSafeMonitor(monitor);
        if (connection.isUSBCOM()) return getImageUSB_COM(monitor);
        return getImageRS232(monitor);
    }

    /**
     * Suspends the connection's own logging while images stream and sets the loop flags to
     * running.
     */
    @Override
    public void startRead() throws Exception {
        Log.info(CLASS_NAME, Calendar.getInstance().getTime()+" - Starting serial receiving thread for Image Capture. readingImageEnd = " + readingImageEnd + "; readingImageGo = " + readingImageGo);
        connection.suspendLog(true); readingImageEnd = false; readingImageGo = true; 
        Log.info(CLASS_NAME, Calendar.getInstance().getTime()+" - STARTED serial receiving thread for Image Capture. readingImageEnd = " + readingImageEnd + "; readingImageGo = " + readingImageGo);
    }

    /**
     * Clears the run flag and waits for the thread to confirm it has ended, polling every 200 ms
     * for at most about five seconds. Connection logging is restored either way.
     */
    @Override
    public void stopRead() throws Exception {
        Log.info(CLASS_NAME, Calendar.getInstance().getTime()+" - Closing serial receiving thread for Image Capture. readingImageEnd = " + readingImageEnd + "; readingImageGo = " + readingImageGo); 
        readingImageGo = false; long time = System.currentTimeMillis();
        // A loop that never ends, for example one blocked in a read, cannot hold stopRead past the
        // timeout.
        while (!readingImageEnd) {
            Thread.sleep(200);
            if (System.currentTimeMillis() - time > 5000) break;
        }
        connection.suspendLog(false);
        Log.info(CLASS_NAME, Calendar.getInstance().getTime()+" - CLOSED serial receiving thread for Image Capture. readingImageEnd = " + readingImageEnd + "; readingImageGo = " + readingImageGo);
    }

    /**
     * Parses a sample ready message the same way the parser does. Characters 4-11 are "0000700A",
     * which is 28682, and character 3 is the format code "1", which handleImgRdyMessage maps to
     * jpg.
     */
    public static void main(String[] args) throws Exception {
        String msg = "$i010000700A0331";
        String lens = msg.substring(4, 12);
        long length = Long.parseLong(lens, 16);
        Log.info(CLASS_NAME, lens + ":" + length);
        String imaT = msg.substring(3, 4);
        Log.info(CLASS_NAME, imaT);
    }
}
