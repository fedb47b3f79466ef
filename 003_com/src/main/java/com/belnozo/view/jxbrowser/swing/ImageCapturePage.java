package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.ImageIllumination;
import com.belnozo.model.data.configuration.Imager;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.ReadImageTaskOEM;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.BMPFile;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.readimage2D.ImageReadyAction;
import legacy.smart.hhr.readimage2D.ReadImageTaskMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JException;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * Extends the JGoodies Model so an owner can listen for IMAGE_CAPTURE_PAGE_CLOSED through property
 * change events. Most state lives in DOM element references that stay null until the HTML document
 * has loaded, so the methods that touch them assume onDocumentLoadFinished has already run.
 */
public class ImageCapturePage extends Model
{

    private static final String CLASS_NAME = ImageCapturePage.class.getSimpleName();
    /**
     * Property name that closePage fires with null old and new values; the name itself is the
     * signal that the dialog and browser are gone.
     */
    public static final String IMAGE_CAPTURE_PAGE_CLOSED = "IMAGE_CAPTURE_PAGE_CLOSED";

    /**
     * Frame of the loaded page, set in onDocumentLoadFinished; every executeJavaScript call here
     * goes through it, and the static helpers skip their call while it is still null. Being
     * static, it holds the frame of the most recently loaded instance.
     */
    public static Frame frame_imageCapturePage = null;

    private JDialog mJDialogMain = null;
    private Window mWindowParent = null;
    private JButton mJButtonClose = null;

    /**
     * Secondary browser obtained from ChromiumEngine; closePage closes it and sets it to null.
     */
    private Browser mJxBrowser = null;
    /**
     * Document and root element of the loaded page, both null until onDocumentLoadFinished binds
     * them.
     */
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    /**
     * Brightness and contrast sliders and their text views; updateImageCapturesParameters parses
     * the text views, not the slider values, so the views must always hold integers.
     */
    private Element mJxElementInputBrightness = null;
    private Element mJxElementBrightnessView = null;
    private Element mJxElementInputContrast = null;
    private Element mJxElementContrastView = null;
    private Element mJxElementsensorTypeSelection = null;
    private Element mJxElementImageIlluminationSelection = null;
    private Element mJxElementImageFormatSelection = null;
    /**
     * Loader and loading-bar elements; the loader is bound on page load and the loading container
     * is set each time createLoadingBar runs.
     */
    public Element mJxElementImageLoader = null;
    public Element element_loadingContainer = null;
    public Element element_loadingBar = null;
    /**
     * Id of the tab last passed to selectCapturedImage; startLoading reads it to choose between
     * the video loader and the image loading bar.
     */
    public static String currentImgTabId = "";
    /**
     * Reserved tab ids from localized resources; tab methods compare ids against them to treat the
     * image-loading, video and empty placeholder tabs specially, so captured ids must never equal
     * them.
     */
    public static String imgId_imageLoading = LRes.getString("IMAGE_CAPTURE_IMG_LOADING");
    public static String imgId_videoLoading = LRes.getString("IMAGE_CAPTURE_VIDEO_LOADING");
    public static String imgId_empty = LRes.getString("IMAGE_CAPTURE_CAPTURE_EMPTY");

    /**
     * Denominator for setLoaderPercentage, set through setMaxLoader before any percentage is
     * reported.
     */
    private static int maxLoader = 0;

    /**
     * Sensor value, sensor display name and image format read from the page selects by
     * updateImageCapturesParameters; sensorName also drives the imager overlay that
     * addNewCapturedImage draws on each image.
     */
    private String sensorType = "";
    private String sensorName = "";
    private String imageFormat = "";

    /**
     * Selected illumination value, filled only for FRS devices when the settings are pushed.
     */
    private String imageIllumination = null;

    /**
     * Capture button elements, kept after the click listeners are attached on page load.
     */
    private Element mJxElementBtnImgCaptureAuto = null;
    private Element mJxElementBtnImgCaptureOnTrigger = null;
    private Element mJxElementBtnImgCaptureOnDecode = null;
    private Element mJxElementBtnImgCaptureSequence = null;
    private Element mJxElementBtnImgCaptureWithPreview = null;

    /**
     * ImagesTab list and myTabContent pane container; the tab methods return early while either is
     * null.
     */
    private Element mJxElementImagesTabList = null;
    private Element mJxElementImagesTabContent = null;
    public Element elementVideo = null;
    /**
     * Ids of the open tabs, newest first: addNewCapturedImage inserts at index 0, so get(0) is the
     * tab to fall back to after a removal and the one checkToKeepLatestImageRemoveAnother keeps.
     */
    private List imgIdList = new ArrayList();

    /**
     * Constructor flags that hide the on-decode, preview and sequence buttons and the sensor
     * controls when the page loads.
     */
    private boolean disableondecodelabel = false;
    private boolean disableimagecapturewithpreview = false;
    private boolean disableimagecapturesequence = false;
    private boolean disableSensorOptions = false;

    /**
     * True after the device reports a started capture; onSensorTypeSelectionChanged restarts
     * capture only when it is set, and stopEngine clears it.
     */
    private boolean captureStarted = false;
    /**
     * Mode code sent to the device: "00" auto, "11" on-trigger, "21" on-decode, "25" sequence,
     * "07" video preview, or empty when a toggle stopped the capture; addImage uses it to prefix
     * tab ids and to decide whether the decoded label is shown.
     */
    private String mCaptureMode = "";
    private int mContrastValue = 0;
    private int mBrightnessValue = 0;

    /**
     * Device manager, its connection and the two task objects; exactly one task is created, chosen
     * by the OEM check in inittializeEngine.
     */
    private DeviceManager mDeviceManager = null;
    private Connection mConnection = null;
    private ReadImageTaskMuseo mReadImageTask = null;
    private ReadImageTaskOEM mReadImageTaskOEM = null;
    private DeviceMuseo mDeviceMuseo = null;
    /**
     * Modal progress monitor shared by several paths; each creator replaces it and the callbacks
     * stop whichever one is current.
     */
    private JmProgressMonitor monitor = null;
    /**
     * Temp image folder under the app data path, set in initializeComponents; imageReady writes
     * there and closePage empties and deletes it. addImage uses its own local folder, which may be
     * the auto-save folder instead.
     */
    private File customDir;

    /**
     * Swing panel under the browser view for video; shown when preview starts and hidden when a
     * still image arrives or the task reports an error.
     */
    public JPanel videoImage;

    public JLabel labelImageToShow;

    public JLabel labelFPS;

    /**
     * FPS bookkeeping for updateVideoImage: time of the previous frame, running sum of per-frame
     * rates and how many rates have been summed.
     */
    private long oldTime = 0;
    private int deltaT = 0;
    private int fpsCounter = 0;

    public Element element_videoFps;

    public Element element_videoFpsLabel;

    private Element elementStopImageCapture;
    private Element elementStopImageCaptureLabel;

    /**
     * True while the video tab is expected to keep receiving frames; adding any other tab clears
     * it, and check_toRemoveOpeningVideoTab removes the video tab only while it is false.
     */
    public boolean isLoadingVideoImage = false;
    /**
     * URL of the last document handled by onDocumentLoadFinished, used to skip a repeated load
     * event for the same page.
     */
    private String msURL = "";

    /**
     * Name of the last capture button pressed; on-trigger, on-decode and preview use it as a
     * toggle so a second click on the same button stops the capture.
     */
    public String latestCaptureButton = "";
    /**
     * Worker thread of the last capture click; a new click starts a thread only after this one has
     * finished.
     */
    private Thread threadCaptureImageEvent = null;

    /**
     * Set whenever brightness or contrast is changed or reset from the page.
     */
    public boolean changedImageCapturesParameters = false;

    /**
     * Size and format of the latest decoded image; addNewCapturedImage prints them in each new
     * tab's info line.
     */
    public int bufferedImageWidth = 0;

    public int bufferedImageHeight = 0;

    public int imgSize = 0;

    public String imgType = "";
    private boolean forceToUseUsbManagement = false;
    private Element autoSavePathSpan;

    /**
     * Callback handed to ReadImageTaskMuseo; the task calls these methods as images, video frames
     * and errors arrive, and they update this page's fields, files and DOM.
     */
    private ImageReadyAction imageReadyAction = new ImageReadyAction()
    {
        /**
         * Reads the captured image from the device and adds it as a new tab.
         */
        @Override
        public void imageReady ()
        {
            // Opens a modal monitor, pulls the image bytes from the task, decodes them, saves a
            // JPG into the temp folder and adds the tab, then holds the monitor until
            // ReadImageTaskMuseo.IMG_RQ_TOUT ms have passed since the transfer ended. Any
            // exception ends the method silently, and the finally stops the monitor on every path.
            try
            {
                monitor = ProgressUtil.createModalProgressMonitor(mWindowParent);
                monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL"));

                Log.info(CLASS_NAME, "start read image");

                // The inline progress interface never asks to stop, so the read cannot be
                // cancelled from here; only the counted setCurrent variant updates the monitor,
                // appending the count in parentheses, while the status-only variant is ignored.
                byte[] rxByte = mReadImageTask.getImage(new ProgressMonitorInterface()
                {
                    @Override
                    public boolean isStopped ()
                    {
                        return false;
                    }

                    @Override
                    public boolean isConsole ()
                    {
                        return true;
                    }

                    @Override
                    public void setCurrent (String status)
                    {
                    }

                    @Override
                    public void setCurrent (String status, int current)
                    {
                        monitor.setCurrent(LRes.getString("READING_FROM_DEVICE_LABEL") + " (" + current + ")");
                    }
                });

                // Taken after getImage returns, so the wait loop at the end measures the timeout
                // from the end of the transfer rather than from the request.
                long timeS = System.currentTimeMillis();  // start time 

                monitor.setCurrent(LRes.getString("RENDERING_IMAGE_LABEL"));

                Log.info(CLASS_NAME, "rendering image of " + rxByte.length);

                ByteArrayInputStream bais = new ByteArrayInputStream(rxByte);
                BufferedImage bufferedImage = ImageIO.read(bais);
                // The id is "I" plus getTimeString, e.g. "I030709050242", and also serves as the file's
                // base name.
                String sImgId = "I" + getTimeString();

                // A failed mkdirs is only logged; the write that follows then fails and the catch
                // ends the method.
                if (customDir.exists())
                {
                    Log.info(CLASS_NAME, customDir.getAbsolutePath() + " already exists");
                } else if (customDir.mkdirs())
                {
                    Log.info(CLASS_NAME, customDir.getAbsolutePath() + " was created");
                } else
                {
                    Log.info(CLASS_NAME, customDir.getAbsolutePath() + " was not created");
                }

                String imgFilePath = customDir + File.separator + sImgId + ".jpg";

                Log.info(CLASS_NAME, sImgId + ": " + imgFilePath);

                ImageIO.write(bufferedImage, "JPG", new File(imgFilePath));

                // Show and save paths are the same file; the placeholder tab is dropped and the
                // keep-latest rule applied only after the new tab exists, so the newest image
                // always survives pruning.
                addNewCapturedImage(sImgId, imgFilePath, imgFilePath, ".jpg", "");
                removeCapturedImage(imgId_empty);
                checkToKeepLatestImageRemoveAnother();

                monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));

                // Busy-waits in 50 ms steps; e.g. with a 1000 ms timeout and 300 ms spent
                // rendering, about 14 more sleeps keep the monitor visible.
                while (System.currentTimeMillis() - timeS < ReadImageTaskMuseo.IMG_RQ_TOUT)
                {
                    Thread.sleep(50);
                }
            } catch (Exception e)
            {
                Log.info(CLASS_NAME, e.toString());
                return;
            } finally
            {
                ProgressUtil.stopMonitor(monitor);
            }
        }

        // Converts NV12-style data: a full-resolution Y plane of width*height bytes followed by
        // interleaved U,V pairs at half resolution in both directions, so the input must be
        // exactly 1.5*width*height bytes. Each pixel uses the common limited-range BT.601 formula
        // with every channel clamped to 0..255; a pixel whose lookup throws is logged and painted
        // black instead of aborting the whole image.
        private BufferedImage convertYUVToRGB (byte[] data, int width, int height) throws Exception
        {

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

            int fileSize = data.length;
            // e.g. 1.5*800*1280 = 1536000, the length addImage marks as a YUV colour image; any
            // other length throws before a single pixel is written.
            long expectedSize = Math.round(1.5 * height * width);
            if (fileSize != expectedSize)
            {
                String exceptionStr = String.format("Image data does not match expected number for bytes for YUV N12. Size: %d, Expected: %d", fileSize, expectedSize);
                throw new Exception(exceptionStr);
            }

            int uvStartIndex = width * height;
            int index = 0;

            for (int j = 0; j < height; j++)
            {
                for (int i = 0; i < width; i++)
                {
                    try
                    {
                        // Each U,V pair is shared by a 2x2 pixel block: with width 1280, pixel
                        // (3,5) reads offset 1280*2 + 1*2 = 2562 past the Y plane, U there and V
                        // right after it. j/2 and i/2 are already integer divisions, so floor only
                        // widens them to double.
                        int uvIndex = (int) (uvStartIndex + (width * Math.floor(j / 2) + Math.floor(i / 2) * 2));

                        // Java bytes are signed; toUnsignedInt maps e.g. -1 to 255 before the
                        // offsets of 16 and 128 are subtracted.
                        int y = Byte.toUnsignedInt(data[index]);
                        index++;
                        int u = Byte.toUnsignedInt(data[uvIndex]);
                        int v = Byte.toUnsignedInt(data[uvIndex + 1]);

                        // e.g. Y=16 with U=V=128 gives 0 for all channels (black), and Y=235 gives
                        // about 1.164*219 ≈ 254 (white).
                        int r = (int) (1.164 * (y - 16) + 1.596 * (v - 128));
                        if (r > 255)
                            r = 255;
                        if (r < 0)
                            r = 0;
                        int g = (int) (1.164 * (y - 16) - .813 * (v - 128) - .391 * (u - 128));
                        if (g > 255)
                            g = 255;
                        if (g < 0)
                            g = 0;
                        int b = (int) (1.164 * (y - 16) + 2.018 * (u - 128));
                        if (b > 255)
                            b = 255;
                        if (b < 0)
                            b = 0;

                        Color color = new Color(r, g, b);
                        int rgb = color.getRGB();
                        image.setRGB(i, j, rgb);

                    } catch (Exception ex)
                    {
                        Log.error(CLASS_NAME, ex.getMessage());

                        Color color = new Color(0, 0, 0);
                        int rgb = color.getRGB();
                        image.setRGB(i, j, rgb);
                    }

                }
            }

            return image;
        }

        // Expects packed 8-bit R,G,B triplets in row-major order, 3*width*height bytes (1120x1360
        // gives 4569600), and packs each triplet into one 0xRRGGBB int; shorter data throws an
        // index exception to the caller.
        private BufferedImage convertRGBToBufferedImage (byte[] rgbData, int width, int height)
        {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            int index = 0;

            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int r = rgbData[index++] & 0xFF; // Red
                    int g = rgbData[index++] & 0xFF; // Green
                    int b = rgbData[index++] & 0xFF; // Blue

                    // e.g. r=0x12, g=0x34, b=0x56 becomes 0x123456.
                    int rgb = (r << 16) | (g << 8) | b; // Combine the color components

                    image.setRGB(x, y, rgb); // Set the pixel value in the BufferedImage
                }
            }

            return image;
        }

        // Main path for a Museo device image: stops any preview, picks a file extension from the
        // format, builds an id from the sequence number or capture mode plus a time string, saves
        // the bytes under the auto-save or temp folder, makes a displayable copy where needed (raw
        // and tiff) and adds a tab. Only file I/O exceptions are caught here; the monitor is
        // stopped in the finally on every path.
        @Override
        public void addImage (byte[] rxByte, ReadImageTaskMuseo.ImageInfo imageInfo)
        {
            try
            {
                String imageInfoStr = "Rendering image of " + rxByte.length + " B (type: " + imageInfo.type + ", format: " + imageInfo.format + ", label: " + imageInfo.decodedLabel + ")";
                Log.info(CLASS_NAME, imageInfoStr);

                // Recorded before any conversion so the tab's info line can report the format even
                // for raw data.
                imgSize = rxByte.length;

                imgType = imageInfo.format.toString();

                // A still image ends any preview: the Swing video panel is hidden and the task
                // stops sending video frames.
                videoImage.setVisible(false);

                mReadImageTask.enableVideo(false);

                // When preview was the last button its toggle state is cleared here, and the video
                // label is given the active class.
                if (latestCaptureButton.equals("btnImgCaptureWithPreview"))
                {
                    latestCaptureButton = "";
                    setCaptureLabel_active("captureVideoLabel");
                }

                String fileExtension = "";
                String imageIoFormat = "";

                // set extension
                switch (imageInfo.format)
                {
                    // fileExtension is the file suffix with its dot and imageIoFormat the ImageIO
                    // format name; jpg is saved as ".jpeg" and tiff as ".tif", and an unlisted
                    // format leaves both empty.
                    case png:
                        fileExtension = ".png";
                        imageIoFormat = "PNG";
                        break;
                    case jpg:
                        fileExtension = ".jpeg";
                        imageIoFormat = "JPG";
                        break;
                    case bmp:
                        fileExtension = ".bmp";
                        imageIoFormat = "BMP";
                        break;
                    case raw:
                        fileExtension = ".raw";
                        imageIoFormat = "RAW";
                        break;
                    case tiff:
                        fileExtension = ".tif";
                        imageIoFormat = "TIF";
                        break;
                    default:
                        break;
                }

                // the ID to show on tab        
                String sImgId = "";
                // the filename for image saving
                String sFilename = "";
                // id and filename time string
                String sImgTime = getTimeString();

                // Sequence images use "S" plus the sequence id padded to five digits, e.g. 12
                // gives "S00012_"; other types take a prefix from the current capture mode, and an
                // unknown mode leaves the prefix empty so the id is the bare time string.
                switch (imageInfo.type)
                {
                    case Sequence:
                        // image file
                        sImgId = "S" + String.format("%05d", imageInfo.sequenceId) + "_";
                        sFilename = sImgId;
                        break;
                    default:  // 00, 11, 21
                        switch (mCaptureMode)
                        {
                            case "00": // auto
                                sImgId = "A_";
                                sFilename = sImgId;
                                break;
                            case "11": // on-trigger
                                sImgId = "T_";
                                sFilename = sImgId;
                                break;
                            case "21": // on-decode
                                sImgId = "D_";
                                sFilename = sImgId;
                                break;
                            case "07": // video
                                sImgId = "V_";
                                sFilename = sImgId;
                                break;
                            default:
                                break;
                        }
                        break;
                }

                // ID for tab: can't be changed due to saving or showing of images is correlated to ID
                sImgId += sImgTime;
                // e.g. mode "00" with time string "030709050242" gives both the tab id and the file
                // base name "A_030709050242"; each format branch adds its own extension later.
                sFilename += sImgTime;

                // Fallback folder under app data, the same one closePage empties; files written to
                // the auto-save folder are left in place when the page closes.
                String tempPath = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "images";
                // The auto-save folder is used only when a non-blank folder is stored and the
                // global switch is on; otherwise images go to the temp folder even when a path is
                // stored.
                String autoSavePath = ConfigProps.get().getLastAutoSavedImage();
                File customDir;
                // auto-save folder only if isAutoSaveEnabled
                if (autoSavePath.isEmpty() == false && autoSavePath.isBlank() == false && ConfigProps.get().isAutoSaveEnabled())
                {
                    customDir = new File(autoSavePath);
                } else
                {
                    // auto-save not enabled: use temporary folder only
                    customDir = new File(tempPath);
                }

                if (customDir.exists())
                {
                    Log.info(CLASS_NAME, customDir + " already exists");
                } else if (customDir.mkdirs())
                {
                    Log.info(CLASS_NAME, customDir + " was created");
                } else
                {
                    Log.info(CLASS_NAME, customDir + " was not created");
                }

                // Base path without extension; the format branches append suffixes, and the show
                // and save paths can end up as different files.
                String imgFilePathToSave = customDir + File.separator + sFilename;
                String imgFilePathToShow = imgFilePathToSave;

                switch (imageInfo.format)
                {
                    case raw:
                        // The untouched raw bytes are always kept as a .raw file; the rest of this
                        // branch only builds a .bmp copy for display.
                        FileOutputStream fo = new FileOutputStream(imgFilePathToSave + ".raw");
                        fo.write(rxByte);
                        fo.close();

                        imgFilePathToSave += fileExtension;
                        imgFilePathToShow += ".bmp";

                        BMPFile f = new BMPFile();
                        int width = 0;
                        int height = 0;
                        boolean colorImage = false;
                        boolean RGBColorImage = false;

                        // resolution derived from the raw data length
                        int length = rxByte.length;
                        // The resolution is inferred purely from the byte count: grayscale uses 1
                        // byte per pixel (307200 = 640*480), the colorImage case 1.5 bytes per
                        // pixel (1536000 = 1.5*1280*800) and the RGBColorImage cases 3 bytes per
                        // pixel (4569600 = 3*1120*1360). A length not listed leaves both
                        // dimensions at 0.
                        switch (length)
                        {
                            case 307200:
                                width = 640;
                                height = 480;
                                break;
                            case 1228800:
                                width = 1280;
                                height = 960;
                                break;
                            case 1310720:
                                width = 1280;
                                height = 1024;
                                break;
                            case 786432:
                                width = 1024;
                                height = 768;
                                break;
                            case 1024000:
                                width = 1280;
                                height = 800;
                                break;
                            case 3072000:
                                width = 1920;
                                height = 1600;
                                break;
                            case 2073600:
                                width = 1920;
                                height = 1080;
                                break;
                            case 4096000:
                                width = 2560;
                                height = 1600;
                                break;
                            case 921600:
                                width = 1280;
                                height = 720;
                                break;
                            case 1029120:
                                width = 1280;
                                height = 804;
                                break;
                            case 414720:
                                width = 720;
                                height = 576;
                                break;
                            case 1523200:
                                width = 1120;
                                height = 1360;
                                break;
                            case 1536000:
                                width = 1280;
                                height = 800;
                                colorImage = true;
                                break;
                            case 4569600:
                                width = 1120;
                                height = 1360;
                                RGBColorImage = true;
                                break;
                            case 4562880:
                                width = 1120;
                                height = 1358;
                                RGBColorImage = true;
                                break;
                            default:
                                Log.info(CLASS_NAME, "Image resolution not recognized.");
                                break;
                        }

                        // An unrecognised length skips conversion and the tab shows the bundled
                        // default picture, while the .raw file is still saved.
                        if (width > 0 && height > 0)
                        {
                            if (colorImage)
                            {
                                try
                                {
                                    // Conversion errors, including a size mismatch, are only
                                    // logged, and no .bmp is written in that case.
                                    BufferedImage image = convertYUVToRGB(rxByte, width, height);
                                    File outputFile = new File(imgFilePathToShow);
                                    ImageIO.write(image, "bmp", outputFile);

                                    bufferedImageWidth = width;
                                    bufferedImageHeight = height;

                                } catch (Exception ex)
                                {
                                    Log.info(CLASS_NAME, ex.toString());
                                }
                            } else if (RGBColorImage)
                            {
                                BufferedImage image = convertRGBToBufferedImage(rxByte, width, height);
                                File outputFile = new File(imgFilePathToShow);
                                ImageIO.write(image, "bmp", outputFile);

                                bufferedImageWidth = width;
                                bufferedImageHeight = height;
                            } else
                            {
                                // Grayscale rows are copied in reverse order, source row i landing
                                // at row height-i-1; e.g. with height 480, row 0 becomes row 479
                                // in the buffer handed to BMPFile.saveBitmap.
                                byte[] rxByteModified = new byte[rxByte.length];

                                int index = 0;
                                for (int i = 0; i < height; i++)
                                {
                                    for (int j = 0; j < width; j++)
                                    {
                                        rxByteModified[(height - i - 1) * width + j] = rxByte[index];
                                        index++;
                                    }
                                }

                                f.saveBitmap(imgFilePathToShow, rxByteModified, width, height);

                                bufferedImageWidth = width;
                                bufferedImageHeight = height;
                            }
                        } else
                        {
                            // Relative path resolved by the page itself, not a file on disk.
                            imgFilePathToShow = "images/default.png";
                        }
                        break;
                    case tiff:
                        // The tiff data is re-encoded with ImageIO as "TIF" for saving, and a PNG
                        // with the same base name is written for display, e.g. ".../A_030709050242.tif"
                        // is shown from ".../A_030709050242.png".
                        imgFilePathToSave += fileExtension;

                        ByteArrayInputStream bais = new ByteArrayInputStream(rxByte);
                        BufferedImage bufferedImage = ImageIO.read(bais);

                        bufferedImageWidth = bufferedImage.getWidth();
                        bufferedImageHeight = bufferedImage.getHeight();

                        // tiff is presented as PNG
                        ImageIO.write(bufferedImage, imageIoFormat, new File(imgFilePathToSave));                            

                        imgFilePathToShow = imgFilePathToSave.replace(fileExtension, "");
                        imgFilePathToShow += ".png";

                        ImageIO.write(bufferedImage, "png", new File(imgFilePathToShow));
                        break;
                    default:
                        // png, jpg and bmp data are decoded and re-encoded with ImageIO under
                        // their own extension, and the same file is both shown and saved.
                        imgFilePathToSave += fileExtension;

                        ByteArrayInputStream bais2 = new ByteArrayInputStream(rxByte);
                        BufferedImage bufferedImage2 = ImageIO.read(bais2);

                        bufferedImageWidth = bufferedImage2.getWidth();
                        bufferedImageHeight = bufferedImage2.getHeight();

                        ImageIO.write(bufferedImage2, imageIoFormat, new File(imgFilePathToSave));

                        imgFilePathToShow = imgFilePathToSave;
                        break;
                }

                // The decoded barcode text is passed on only for on-decode captures; other modes
                // pass an empty label so no label box is built.
                String showDecodedLabel = "";
                if (mCaptureMode.contentEquals("21"))
                {
                    showDecodedLabel = String.format("%s", imageInfo.decodedLabel);
                }

                addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, fileExtension, showDecodedLabel);
                removeCapturedImage(imgId_empty);
                checkToKeepLatestImageRemoveAnother();
            } catch (FileNotFoundException ex)
            {
                Log.info(CLASS_NAME, ex.toString());
            } catch (IOException ex)
            {
                Log.info(CLASS_NAME, ex.toString());
            } finally
            {
                // Also stops a monitor a caller may have opened through showWaitingImageMonitor.
                if (monitor != null)
                    ProgressUtil.stopMonitor(monitor);
            }
        }

        // Concatenates month, day, hour, minute and second, zero padded, then a two-digit random
        // number; e.g. 7 March at 9:05:02 with random 42 gives "030709050242". The random tail
        // lowers the chance of equal ids for images within one second.
        public String getTimeString ()
        {
            LocalDateTime t = LocalDateTime.now(); // get the current date and time
            int randomNum = generate2DigitsRandomNumber();

            // add also random number at the end
            return String.format("%02d%02d%02d%02d%02d%d", t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), randomNum);
        }

        public int generate2DigitsRandomNumber ()
        {
            Random rand = new Random();
            // nextInt(90) returns 0..89, so the result is always 10..99 and always exactly two
            // digits.
            int num = rand.nextInt(90) + 10;

            return num;
        }

        // Called for each preview frame: keeps a running FPS figure for the page label and
        // re-sends the current brightness and contrast, so slider changes take effect while the
        // preview runs. Exceptions are printed, and any current monitor is stopped on every frame.
        @Override
        public void updateVideoImage (Image imageToShow)
        {
            try
            {
                ImageIcon startImage = new ImageIcon(imageToShow);
                new ImageIcon(startImage.getImage().getScaledInstance((int) (startImage.getIconWidth() * 1.5), (int) (startImage.getIconHeight() * 1.5), Image.SCALE_SMOOTH));

                //Calculate FPS every 5 frames
                long newTime = System.currentTimeMillis();
                // Every fifth frame the summed per-frame rates are averaged and shown, then both
                // counters restart; e.g. frames 40 ms apart add 1000/40 = 25 each, so the sum 125
                // is shown as "Fps: 25" on the next call.
                if (fpsCounter > 4)
                {
                    deltaT /= 5;
                    element_videoFpsLabel.textContent("Fps: " + deltaT);
                    deltaT = 0;
                    fpsCounter = 0;
                }

                // Integer arithmetic: a 33 ms gap adds 30 and a 70 ms gap adds 14.
                deltaT += 1000 / (int) (newTime - oldTime); //1000 = 1s; 1000/dT = FPS
                oldTime = newTime;
                fpsCounter += 1;

                Log.info(CLASS_NAME, "New image set. " + LocalDateTime.now().toString());

                updateImageCapturesParameters();
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            } finally
            {
                if (monitor != null)
                    ProgressUtil.stopMonitor(monitor);
            }
        }

        // Reports a task error: the monitor is stopped, the video panel hidden and the message
        // shown in a modal exception dialog with no owner.
        @Override
        public void errorHandling (String errMsg)
        {
            if (monitor != null)
                ProgressUtil.stopMonitor(monitor);
            videoImage.setVisible(false);
            JException.showException(null, new Exception(errMsg));
        }

        // Receives a frame already Base64-encoded as JPEG and sets it as a data URL on
        // elementVideo, the img created for the video tab; the loader is hidden whether or not the
        // update succeeded.
        @Override
        public void showVideoToWeb (String imgString)
        {
            try
            {
                //Set base string live video loaded to html
                elementVideo.attributes().put("src", "data:image/jpeg;base64," + imgString);
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
            } finally
            {
                stopVideoLoading();
            }
        }
    };

    /**
     * Creates new form ImageCapturePage
     *
     * @param parent the parent Frame
     * @param modal the boolean argument
     * @param _deviceManager the DeviceManager object
     * @param disableondecodelabel the boolean argument
     * @param disableimagecapturewithpreview the boolean argument
     * @param disableimagecapturesequence the boolean argument
     * @param disableSensorOptions the boolean argument
     * @throws IOException
     */
    public ImageCapturePage (java.awt.Frame parent, boolean modal, DeviceManager _deviceManager,
            boolean disableondecodelabel, boolean disableimagecapturewithpreview, boolean disableimagecapturesequence, boolean disableSensorOptions,
            boolean forceToUseUsbManagement) throws IOException
    {
        mWindowParent = parent;
        this.disableondecodelabel = disableondecodelabel;
        this.disableimagecapturewithpreview = disableimagecapturewithpreview;
        this.disableimagecapturesequence = disableimagecapturesequence;
        this.disableSensorOptions = disableSensorOptions;
        this.forceToUseUsbManagement = forceToUseUsbManagement;

        // The engine is set up before the components because the page callbacks registered in
        // initializeComponents use mDeviceManager and the read tasks as soon as the page loads.
        inittializeEngine(_deviceManager);

        // Returns before the dialog exists: the Swing parts are built later on the event thread
        // while the page loads.
        initializeComponents(parent, modal);
    }

    /**
     * Shows the dialog again once it has been built; before the queued Swing setup has run,
     * mJDialogMain is null and the call does nothing.
     */
    public void openPage ()
    {
        Log.info(CLASS_NAME, ">>> ImageCapturePage::openPage <<<");
        if (mJDialogMain != null)
            mJDialogMain.setVisible(true);
    }

    /**
     * Tear-down order: stop the capture engine, delete the temp images, close the browser, dispose
     * the dialog, then notify listeners. It is reached from the page's close button, the Swing
     * close button and the window-closing event; after the first run mJxBrowser and mJDialogMain
     * are null.
     */
    public void closePage ()
    {
        Log.info(CLASS_NAME, ">>> Image Capture Page::closePage <<< customDir = " + customDir);

        // close the video or imager image capture before deleting of pictures
        try
        {
            // Engine errors are printed and do not stop the rest of the cleanup.
            stopEngine(); // stop Image Capture            
        } catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }

        // Only direct entries of the temp folder are deleted, and the folder itself is removed
        // only once it is empty; images saved to an auto-save folder elsewhere are untouched.
        if (customDir.exists())
        {
            // get all the files from a directory
            String[] entries = customDir.list();
            for (String s : entries)
            {
                File currentFile = new File(customDir.getPath(), s);
                currentFile.delete();
            }

            customDir.delete();
            Log.info(CLASS_NAME, ">>> customDir deleated = <<<" + customDir);
        }

        mJxBrowser.close();
        mJxBrowser = null;
        if (mJDialogMain != null)
        {
            mJDialogMain.dispose();
            mJDialogMain.setVisible(false);
            mJDialogMain = null;
        }

        // Only a hint to the JVM; nothing after it depends on a collection running.
        System.gc();

        // Fired last, so listeners see a page whose browser and dialog are already released.
        firePropertyChange(IMAGE_CAPTURE_PAGE_CLOSED, null, null);
    }

    /**
     * @param _deviceManager the DeviceManager object
     */
    private void inittializeEngine (DeviceManager _deviceManager)
    {
        // The connection and the DeviceMuseo cast are taken once here and reused by the capture,
        // socket and stop logic.
        mDeviceManager = _deviceManager;
        mConnection = mDeviceManager.getDevice().getConnection();
        mDeviceMuseo = (DeviceMuseo) mDeviceManager.getDevice();

        // OEM scan engines use ReadImageTaskOEM and never get mReadImageTask; other devices use
        // ReadImageTaskMuseo wired to imageReadyAction. Methods across the class repeat this same
        // OEM check to pick which task to call.
        if (mDeviceManager.getDeviceId().isOemScanEngine() == true)
        {
            try
            {
                // Fixed pauses around creating the OEM task; the capture and stop paths wait for
                // mReadImageTaskOEM to be non-null before they use it.
                Thread.sleep(1000);

                mReadImageTaskOEM = new ReadImageTaskOEM(this, mConnection);

                Thread.sleep(200);

                // Reads the device's current contrast and brightness and keeps them for the page
                // controls, which receive them once the page has loaded; any exception in this
                // block is only logged.
                int oemContrastValue = mReadImageTaskOEM.getContrast();
                mContrastValue = oemContrastValue;

                int oemBrightnessValue = mReadImageTaskOEM.getBrightness();
                mBrightnessValue = oemBrightnessValue;

            } catch (Exception ex)
            {
                Log.info(CLASS_NAME, ex.toString());
            }
        } else
        {
            // open image socket for Ethernet connection
            if (mConnection.isEthernet())
            {
                try
                {
                    // For Ethernet the image stream uses a separate socket: the connection line is
                    // split on ":" and its third field replaced by the socketImageCaptureData
                    // setting, default "53000", before the socket is opened. A failure is logged
                    // and shown to the user, and the task is still created below.
                    String connectionLineImage = mConnection.getConnectionLine();
                    String[] connectionLineParts = SmartUtil.splitAndTrim(connectionLineImage, ":");
                    connectionLineParts[2] = ARes.getString("socketImageCaptureData", "53000");
                    connectionLineImage = String.join(":", connectionLineParts);
                    ((HHRSocket) mConnection).openImageSocket(connectionLineImage);
                } catch (Exception ex)
                {
                    Log.info(CLASS_NAME, ex.toString());
                    JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_CANNOT_OPEN_SOCKET"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
                }
            }
            // Created for every non-OEM device, whether or not the image socket opened.
            mReadImageTask = new ReadImageTaskMuseo(this, mConnection, imageReadyAction, forceToUseUsbManagement);

        }

        // FRS devices also hand the device object to the task.
        if (mDeviceManager.isFRS())
        {
            mReadImageTask.setDeviceFRS((DeviceFRS) mDeviceManager.getDevice());
        }
    }

    /**
     * Gets the shared secondary browser, registers load and key handlers, queues the Swing dialog
     * build on the event thread and immediately starts loading index.html from the app data
     * folder. The handlers are attached before loadUrl so the first load events are not missed.
     */
    private void initializeComponents (java.awt.Frame parent, boolean modal) throws IOException
    {
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ImageCapturePage.class.getName());
        if (mJxBrowser == null)
        {
            // Without a browser there is no page at all, so construction fails here instead of
            // later on a null browser.
            throw new NullPointerException("Secondary browser is null.");
        }

        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));
        // Enter key presses inside the page are suppressed; every other key passes through.
        mJxBrowser.set(PressKeyCallback.class, (PressKeyCallback) params ->
        {
            KeyPressed event = params.event();
            if (event.keyCode() == KeyCode.KEY_CODE_RETURN)
            {
                return PressKeyCallback.Response.suppress();
            }
            return PressKeyCallback.Response.proceed();
        });

        // Must be the same folder addImage falls back to, so closePage deletes what was written
        // there.
        String path = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "images";
        customDir = new File(path);

        // Runs later on the Swing event thread; until it does, mJDialogMain, videoImage and
        // labelFPS are still null.
        SwingUtilities.invokeLater(() ->
        {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            // footer
            JPanel jPanelFooter = new JPanel();
            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The 697-pixel preferred leading gap pushes the close button to the right edge, and
            // the vertical group keeps it at the bottom.
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                            GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap(697, Short.MAX_VALUE).addComponent(
                                    mJButtonClose).addContainerGap()));
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                            GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE).addComponent(
                                    mJButtonClose).addContainerGap()));

            //Custom jlabel for image display
            labelFPS = new JLabel();

            labelFPS.setVerticalAlignment(SwingConstants.CENTER);
            labelFPS.setHorizontalAlignment(SwingConstants.CENTER);

            try
            {
                // Loads the bundled Barlow TrueType file at 17 pt; if that fails, a "Barlow" font
                // is requested by name, which AWT maps to a default font when none is installed.
                String fontPath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/barlow-v4-vietnamese_latin-regular.ttf");
                Font fontObject = Font.createFont(Font.TRUETYPE_FONT, new File(fontPath));
                fontObject = fontObject.deriveFont(17f);
                labelFPS.setFont(fontObject);
            } catch (Exception ex)
            {
                Log.info(CLASS_NAME, ex.toString());
                labelFPS.setFont(new Font("Barlow", Font.PLAIN, 17));
            }

            labelFPS.setForeground(new Color(90, 91, 94));
            // Wraps the existing border with 10 px of padding above and below the label.
            Border border = labelFPS.getBorder();
            Border margin = new EmptyBorder(10, 0, 10, 0);
            labelFPS.setBorder(new CompoundBorder(border, margin));

            labelImageToShow = new JLabel();
            labelImageToShow.setHorizontalAlignment(SwingConstants.CENTER);
            labelImageToShow.setVerticalAlignment(SwingConstants.CENTER);

            videoImage = new JPanel();
            videoImage.setLayout(new BorderLayout());
            videoImage.add(labelFPS, BorderLayout.PAGE_START);
            videoImage.add(labelImageToShow, BorderLayout.CENTER);
            videoImage.setBackground(Color.WHITE);
            Border borderVideo = videoImage.getBorder();
            Border marginVideo = new EmptyBorder(0, 0, 10, 0);
            videoImage.setBorder(new CompoundBorder(borderVideo, marginVideo));
            // Hidden until a video preview starts.
            videoImage.setVisible(false);

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(videoImage, BorderLayout.NORTH);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            // Closing the window by its frame runs the same cleanup as the close buttons.
            mJDialogMain.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing (WindowEvent e)
                {
                    Log.info(CLASS_NAME, ">>> mJDialogMain::windowClosing <<<");
                    closePage();
                }
            });
            mJDialogMain.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mJDialogMain.add(view, BorderLayout.CENTER);
            mJDialogMain.add(panelBody, BorderLayout.SOUTH);
            // Fixed 700x950 size, centred over the parent before it is shown.
            mJDialogMain.setSize(700, 950);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/imageCapture/index.html");

        // A file system path handed straight to loadUrl; the page's relative image paths resolve
        // against it.
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    /**
     * Quotes a string as a single-quoted JavaScript literal for executeJavaScript; backslashes are
     * doubled first so the backslashes added before quotes are not doubled again. e.g. C:\img\it's
     * becomes 'C:\\img\\it\'s', and null becomes ''.
     */
    private static String toJsString (final String s)
    {
        if (s == null)
            return "''";
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private void jButtonCloseActionPerformed (ActionEvent evt)
    {
        closePage();
    }

    /**
     * The presence of the "disabled" attribute is the state; a null element is ignored.
     */
    private void enableElement (Element element)
    {
        if (element == null)
            return;
        element.attributes().remove("disabled");
    }

    private void disableElement (Element element)
    {
        if (element == null)
            return;
        element.attributes().put("disabled", "");
    }

    private boolean isElementEnable (Element element)
    {
        if (element == null)
            return false;
        boolean isDisabled = element.attributes().contains("disabled");
        return !isDisabled;
    }

    /**
     * The element kind is guessed from its XPath: text inputs get their value set, labels get
     * their text content, and anything else is left unchanged.
     */
    private void setElementText (Element element, String text)
    {
        if (element == null)
            return;
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text"))
        {
            ((InputElement) element).value(text);
        } else if (xPath.contains("label"))
        {
            element.textContent(text);
        }
    }

    /**
     * Mirrors setElementText, returning "" for null or for any element that is neither a text
     * input nor a label.
     */
    private String getElementText (Element element)
    {
        if (element == null)
            return "";
        String text = "";
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text"))
        {
            text = ((InputElement) element).value();
        } else if (xPath.contains("label"))
        {
            text = element.textContent();
        }
        return text;
    }

    /**
     * Only checkbox inputs change; every other element is ignored.
     */
    private void setElementCheck (Element element, boolean isCheck)
    {
        if (element == null)
            return;
        String xPath = element.xPath();
        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("checkbox"))
        {
            if (isCheck)
                ((InputElement) element).check();
            else
                ((InputElement) element).uncheck();
        }
    }

    /**
     * Returns the checked state of a checkbox input and false for null or any other element.
     */
    private boolean getElementCheck (Element element)
    {
        if (element == null)
            return false;
        String xPath = element.xPath();
        if (xPath.contains("input"))
        {
            InputElement inputElm = ((InputElement) element);
            if (inputElm.isCheckbox())
                return inputElm.isChecked();
        }

        return false;
    }

    /**
     * Appends an option with the given value and text; needs mJxDocument, so it works only after
     * the page has loaded.
     */
    private void addSelectOption (Element element, String val, String text)
    {
        if (element == null)
            return;
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) mJxDocument.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
    }

    /**
     * Makes a tab current by rewriting class attributes directly: the active link and pane lose
     * their active classes unless they already belong to imgId, then link "<id>-tab" and pane
     * "<id>" receive them. Afterwards the FPS label and loader are shown for the video tab and
     * hidden for any other. Nothing happens before the tab containers are bound.
     */
    private void selectCapturedImage (String imgId)
    {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return;

        currentImgTabId = imgId;

        Log.info(CLASS_NAME, "selectCapturedImage, currentImgTabId = " + currentImgTabId + ", size(imgIdList) = " + imgIdList.size());

        mJxElementImagesTabList.findElementByClassName("nav-link active").ifPresent(foundElement ->
        {
            if (foundElement.attributes().get("id").equalsIgnoreCase(imgId + "-tab") == false)
            {
                foundElement.attributes().put("class", "nav-link");
                foundElement.attributes().put("aria-selected", "false");
            }
        });

        mJxElementImagesTabContent.findElementByClassName("tab-pane fade show active").ifPresent(foundElement ->
        {
            if (foundElement.attributes().get("id").equalsIgnoreCase(imgId) == false)
            {
                foundElement.attributes().put("class", "tab-pane fade");
            }
        });

        mJxElementImagesTabList.findElementById(imgId + "-tab").ifPresent(foundElement ->
        {
            foundElement.attributes().put("class", "nav-link active");
            foundElement.attributes().put("aria-selected", "true");
        });

        mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement ->
        {
            foundElement.attributes().put("class", "tab-pane fade show active");
        });

        // On the video tab the FPS label is shown; if frames are still loading, the loader is
        // shown and the FPS label hidden again.
        if (imgId.equals(imgId_videoLoading))
        {
            showVideoFps(true);
            if (isLoadingVideoImage)
            {
                startVideoLoading();
                showVideoFps(false);
            }
        } else
        {
            showVideoFps(false);
            stopVideoLoading();
        }
    }

    /**
     * Removes the list item containing "<id>-tab", the pane "<id>" and the id's entry in
     * imgIdList; an id that is not present changes nothing. Removing the video tab while preview
     * is the active button also stops the preview on the device and resets its toggle and label.
     * Returns false only while the tab containers are not bound.
     */
    private boolean removeCapturedImage (String imgId)
    {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;

        mJxElementImagesTabList.findElementsByTagName("li").forEach(parentElement ->
        {
            parentElement.findElementById(imgId + "-tab").ifPresent(foundElement ->
            {
                mJxElementImagesTabList.removeChild(parentElement);
            });
        });

        mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement ->
        {
            mJxElementImagesTabContent.removeChild(foundElement);
        });

        imgIdList.remove(imgId);

        // Only the preview button owns the video tab; once preview has been toggled off, removing
        // the tab is purely visual.
        if (imgId.equalsIgnoreCase(imgId_videoLoading) && latestCaptureButton.equals("btnImgCaptureWithPreview"))
        {
            mReadImageTask.enableVideo(false);
            stopVideoLoading();
            isLoadingVideoImage = false;
            latestCaptureButton = "";
            setCaptureLabel_normal("captureVideoLabel");

            try
            {
                // Museo devices abort and reset their video state, OEM devices get their stop
                // command; errors are printed, not rethrown.
                if (mDeviceManager.isOemScanEngine() == false)
                {
                    mReadImageTask.abortCapture();
                    resetImageVideoProperties();
                } else
                {
                    mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                }
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }

        return true;
    }

    /**
     * When the keep-latest checkbox is ticked, removes every tab except the newest from the DOM
     * and from imgIdList; e.g. [C, B, A] becomes [C]. An unticked or missing checkbox leaves all
     * tabs. Callers run it right after adding a tab, so the tab that survives is the new one.
     */
    private boolean checkToKeepLatestImageRemoveAnother ()
    {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;

        mJxDocElement.findElementById("checkboxKeepLatestImage").ifPresent(checkElement ->
        {
            InputElement inputElm = ((InputElement) checkElement);
            if (inputElm.isCheckbox())
            {
                boolean checkedStatus = inputElm.isChecked();

                {
                    if (checkedStatus == true)
                    {
                        int count = 0;
                        Iterator itr = imgIdList.iterator();

                        while (itr.hasNext())
                        {
                            String imgId = itr.next().toString();

                            if (count != 0)
                            {
                                mJxElementImagesTabList.findElementsByTagName("li").forEach(parentElement ->
                                {
                                    parentElement.findElementById(imgId + "-tab").ifPresent(foundElement ->
                                    {
                                        mJxElementImagesTabList.removeChild(parentElement);
                                    });
                                });

                                mJxElementImagesTabContent.findElementById(imgId).ifPresent(foundElement ->
                                {
                                    mJxElementImagesTabContent.removeChild(foundElement);
                                });

                                // Removing through the iterator keeps the loop valid while entries
                                // are dropped.
                                itr.remove();
                            }
                            count++;
                        } // End while (itr.hasNext())
                    } // end if (checkedStatus)
                }
            } // if (inputElm.isCheckbox()) 
        });

        return true;
    }

    /**
     * This is called after capturing a static image on oem device (include
     * video frame).
     *
     * @param filePath the file path
     * @param showDecodedLabel the label to show
     */
    public void addImageOEM (String filePath, String showDecodedLabel)
    {
        // Id and extension come from the file name split at dots: "T_1234.png" gives id "T_1234"
        // and extension "png", without the dot used on the Museo path. The file is read only to
        // record its size; any failure, such as a name with no dot, is logged and no tab is added.
        try
        {
            File f = new File(filePath);
            String fileName = f.getName();
            String[] fileNameParts = fileName.split("\\.");
            String sImgId = fileNameParts[0]; // get name first + time + milliseconds for id to show
            String extension = fileNameParts[1];

            String imgFilePathToShow = filePath;
            String imgFilePathToSave = filePath;

            BufferedImage imgReadFromFilepath = ImageIO.read(new File(filePath));
            bufferedImageWidth = imgReadFromFilepath.getWidth();
            bufferedImageHeight = imgReadFromFilepath.getHeight();
            imgType = extension;

            addNewCapturedImage(sImgId, imgFilePathToShow, imgFilePathToSave, extension, showDecodedLabel);
            removeCapturedImage(imgId_empty);
            checkToKeepLatestImageRemoveAnother();
        } catch (Exception ex)
        {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * Builds a tab pane (action buttons, optional info line and decoded label, the image with an
     * optional loading bar and sensor overlay) and its nav link, appends both, removes stale
     * loading tabs, pushes imgId to the front of imgIdList and selects it. Returns false with no
     * change before the tab containers are bound. Tab ids double as DOM ids, which is what the
     * "<id>-tab" and "<id>" lookups elsewhere rely on.
     */
    private boolean addNewCapturedImage (
            String imgId,
            String imgFilePathToShow,
            String imgFilePathToSave,
            String fileExtension,
            String labelCode)
    {
        if (mJxElementImagesTabList == null || mJxElementImagesTabContent == null || mJxDocument == null)
            return false;

        Log.info(CLASS_NAME, "Add new image tab [src]=" + imgFilePathToShow);

        Element divTabPane = mJxDocument.createElement("div");
        divTabPane.attributes().put("class", "tab-pane fade");
        divTabPane.attributes().put("id", imgId);
        divTabPane.attributes().put("role", "tabpanel");
        divTabPane.attributes().put("aria-labelledby", imgId + "-tab");

        Element divTabAction = mJxDocument.createElement("div");
        divTabAction.attributes().put("class", "actions");
        divTabPane.appendChild(divTabAction);

        //Save button
        Element btnSave = mJxDocument.createElement("button");
        btnSave.attributes().put("type", "button");
        btnSave.attributes().put("class", "btn btn-outline-warning");
        // Save is the only working action; each listener captures its own tab's id, save path and
        // extension, so every tab saves its own file.
        btnSave.addEventListener(EventType.CLICK, eClick ->
        {
            Log.info(CLASS_NAME, ">>>>>>  btnSave is clicked <<<<<<<");
            saveButtonManagement(imgId, imgFilePathToSave, fileExtension);
        }, false);

        Element btnSaveA = mJxDocument.createElement("a");
        Element btnSaveImg = mJxDocument.createElement("img");
        btnSaveImg.attributes().put("src", "images/save.svg");
        btnSaveA.appendChild(btnSaveImg);
        btnSave.appendChild(btnSaveA);
        divTabAction.appendChild(btnSave);

        //Print button
        Element btnPrint = mJxDocument.createElement("button");
        btnPrint.attributes().put("type", "button");
        btnPrint.attributes().put("class", "btn btn-outline-warning");
        // Print and the two zoom buttons are created hidden and only show a not-ready message when
        // clicked.
        btnPrint.attributes().put("style", "display:none");
        btnPrint.addEventListener(EventType.CLICK, eClick ->
        {
            Log.info(CLASS_NAME, ">>>>>> " + btnPrint.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnPrintA = mJxDocument.createElement("a");
        Element btnPrintImg = mJxDocument.createElement("img");
        btnPrintImg.attributes().put("src", "images/print.svg");
        btnPrintA.appendChild(btnPrintImg);
        btnPrint.appendChild(btnPrintA);
        divTabAction.appendChild(btnPrint);

        //ZoomIn button
        Element btnZoomIn = mJxDocument.createElement("button");
        btnZoomIn.attributes().put("type", "button");
        btnZoomIn.attributes().put("class", "btn btn-outline-warning");
        btnZoomIn.attributes().put("style", "display:none");
        btnZoomIn.addEventListener(EventType.CLICK, eClick ->
        {
            Log.info(CLASS_NAME, ">>>>>> " + btnZoomIn.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomInA = mJxDocument.createElement("a");
        Element btnZoomInImg = mJxDocument.createElement("img");
        btnZoomInImg.attributes().put("src", "images/zoom+.svg");
        btnZoomInA.appendChild(btnZoomInImg);
        btnZoomIn.appendChild(btnZoomInA);
        divTabAction.appendChild(btnZoomIn);

        //ZoomOut button
        Element btnZoomOut = mJxDocument.createElement("button");
        btnZoomOut.attributes().put("type", "button");
        btnZoomOut.attributes().put("class", "btn btn-outline-warning");
        btnZoomOut.attributes().put("style", "display:none");
        btnZoomOut.addEventListener(EventType.CLICK, eClick ->
        {
            Log.info(CLASS_NAME, ">>>>>> " + btnZoomOut.parent() + " is clicked <<<<<<<");
            JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_FUNCTION_NOT_READY_MSG"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }, false);
        Element btnZoomOutA = mJxDocument.createElement("a");
        Element btnZoomOutImg = mJxDocument.createElement("img");
        btnZoomOutImg.attributes().put("src", "images/zoom-.svg");
        btnZoomOutA.appendChild(btnZoomOutImg);
        btnZoomOut.appendChild(btnZoomOutA);
        divTabAction.appendChild(btnZoomOut);

        //Image info
        mJxDocElement.findElementById("checkboxEnableTypeSize").ifPresent(checkElement ->
        {
            InputElement inputElm = ((InputElement) checkElement);

            // The info line is built only when other tabs already exist, so the first tab on a
            // fresh page, the empty placeholder, gets none. Its visibility copies the type/size
            // checkbox at creation, and it reports the latest decoded image, e.g. "Dimensions:
            // (640x480) -  Type: raw".
            if (imgIdList.isEmpty() == false)
            {
                Element divImgInfo = mJxDocument.createElement("div");
                divImgInfo.attributes().put("class", "mt-1 img-info");
                if (inputElm.isChecked() == true)
                    divImgInfo.attributes().put("style", "display:block");
                else
                    divImgInfo.attributes().put("style", "display:none");
                divImgInfo.innerHtml("Dimensions: (" + bufferedImageWidth + "x" + bufferedImageHeight + ") - " +
                        " Type: " + imgType);
                divTabAction.appendChild(divImgInfo);
            }
        });

        // The decoded text goes into a text node rather than innerHtml, so barcode characters are
        // shown literally; the paragraph style caps it at 38 px with a scrollbar.
        if (labelCode.equals("") == false)
        {
            Element divTextArea = mJxDocument.createElement("div");
            divTextArea.attributes().put("style", "float:right");

            Element tableTextArea = mJxDocument.createElement("table");
            Element trTextArea = mJxDocument.createElement("tr");
            trTextArea.attributes().put("style", "max-height:42px");
            Element tdTextTitleArea = mJxDocument.createElement("td");
            tdTextTitleArea.attributes().put("style", "padding:2px; vertical-align:top");
            Element tdTextLabelArea = mJxDocument.createElement("td");
            tdTextLabelArea.attributes().put("style", "padding:2px; vertical-align:top");

            // label
            Element labelParagraph = mJxDocument.createElement("p");
            Node textTitle = mJxDocument.createTextNode(LRes.getString("IMAGE_CAPTURE_DECODED_LABEL_STRING") + ": ");
            labelParagraph.appendChild(textTitle);

            // value
            Element paragraph = mJxDocument.createElement("p");
            paragraph.attributes().put("style", "max-height:38px; word-break:break-all; max-width:170px; overflow-y:auto"); // limit height, break text and show scrollbar

            Node textLabel = mJxDocument.createTextNode(labelCode);
            paragraph.appendChild(textLabel);
            tdTextTitleArea.appendChild(labelParagraph);
            tdTextLabelArea.appendChild(paragraph);
            trTextArea.appendChild(tdTextTitleArea);
            trTextArea.appendChild(tdTextLabelArea);
            tableTextArea.appendChild(trTextArea);
            divTextArea.appendChild(tableTextArea);

            divTabAction.appendChild(divTextArea);
        }

        //Image
        Element divTabContent = mJxDocument.createElement("div");
        divTabContent.attributes().put("class", "img-content");

        Element divWrapper = mJxDocument.createElement("div");
        divWrapper.attributes().put("class", "img-wrapper");
        divWrapper.attributes().put("id", "tmpWrapperImage");
        divWrapper.attributes().put("style", "position: relative;");

        Element divWrapperImg = mJxDocument.createElement("img");
        // While the task's video flag is set, the img gets no src and becomes elementVideo, the
        // target that showVideoToWeb fills with frames.
        if ((ReadImageTaskMuseo.isVideoEnable))
        {
            divWrapperImg.attributes().put("id", "video_render");
            elementVideo = divWrapperImg;
        } else
        {
            divWrapperImg.attributes().put("src", imgFilePathToShow);
        }

        divWrapperImg.attributes().put("width", "100%");
        divWrapperImg.attributes().put("height", "100%");
        divWrapperImg.attributes().put("id", "tmpImage");

        // The image-loading tab gets a loading bar above its image and replaces the empty
        // placeholder.
        if (imgId.equals(imgId_imageLoading))
        {
            divWrapper.appendChild(createLoadingBar());
            removeCapturedImage(imgId_empty);
        }
        divWrapper.appendChild(divWrapperImg);
        divTabContent.appendChild(divWrapper);
        divTabPane.appendChild(divTabContent);

        // The sensor overlay is added once a sensor name has been read: "All Base Imagers" gets
        // four positioned labels, any other name a single label. Its visibility copies the
        // show-imager checkbox at creation, and that checkbox's listener changes it later.
        if (sensorName != "")
        {
            Element container = mJxDocument.createElement("div");
            container.attributes().put("class", "sensor-container");
            if (sensorName.equals("All Base Imagers"))
            {
                String[] imagerTypeStyles = {"vertical-left", "vertical-right", "horizontal-left", "horizontal-right"};

                String[] imagerTypeTexts = {"Vertical left", "Vertical right", "Horizontal left", "Horizontal right"};

                // Wide images switch to the "-2" style variants; e.g. 1280x400 qualifies because
                // 400 < 1280/3 = 426, while 1280x800 does not.
                if (bufferedImageHeight < (bufferedImageWidth / 3))
                {
                    for (int i = 0; i < imagerTypeStyles.length; i++)
                    {
                        imagerTypeStyles[i] += "-2";
                    }
                }

                for (int i = 0; i < imagerTypeStyles.length; i++)
                {
                    Element imagerTypeElement = mJxDocument.createElement("div");

                    imagerTypeElement.attributes().put("class", "sensor-text-style " + imagerTypeStyles[i]);

                    imagerTypeElement.textContent(imagerTypeTexts[i]);

                    container.appendChild(imagerTypeElement);
                }
            } else
            {
                Element sensorNameElement = mJxDocument.createElement("div");

                sensorNameElement.attributes().put("class", "sensor-text-style");

                sensorNameElement.textContent(sensorName);

                container.appendChild(sensorNameElement);
            }

            mJxDocument.findElementById("checkboxImager").ifPresent(element ->
            {
                InputElement inputElement = ((InputElement) element);
                if (inputElement.isChecked())
                {
                    container.attributes().put("style", "display: block;");
                } else
                {
                    container.attributes().put("style", "display: none;");
                }
            });

            divWrapper.appendChild(container);
        }

        Element li = mJxDocument.createElement("li");
        li.attributes().put("class", "nav-item");

        Element a = mJxDocument.createElement("a");
        a.attributes().put("class", "nav-link");
        a.attributes().put("id", imgId + "-tab");
        a.attributes().put("data-toggle", "tab");
        a.attributes().put("href", "#" + imgId);
        a.attributes().put("role", "tab");
        a.attributes().put("aria-controls", imgId);
        a.attributes().put("aria-selected", "false");
        a.textContent(imgId);

        Element i = mJxDocument.createElement("i");
        i.attributes().put("class", "icon close");
        // The close icon removes the tab, and closing the image-loading tab also aborts the
        // pending capture. Afterwards the newest remaining tab is selected, or the placeholder is
        // recreated when none remain, so the tab strip is never left empty.
        i.addEventListener(EventType.CLICK, eClick ->
        {
            Log.info(CLASS_NAME, ">>>>>> " + imgId + "-tab is clicked CLOSE <<<<<<<");
            removeCapturedImage(imgId);

            //Checking abort case
            if (imgId.equalsIgnoreCase(imgId_imageLoading))
            {
                try
                {
                    if (mDeviceManager.isOemScanEngine() == false)
                    {
                        mReadImageTask.abortCapture();
                        onImgLoadingCancel();
                    } else
                    {
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace(System.out);
                }
            }

            Log.info(CLASS_NAME, ">>>>>> mJxElementImagesTabList Size: " + mJxElementImagesTabList.children().size());

            if (imgIdList.isEmpty())
            {
                addNewCapturedImage(imgId_empty, "images/default.png", "images/default.png", "", "");
            } else
            {
                selectCapturedImage(imgIdList.get(0).toString());
            }
        }, false);
        a.appendChild(i);

        // A link is selected only while its id is still listed, so clicks on a tab that is being
        // removed do nothing.
        a.addEventListener(EventType.CLICK, eClick ->
        {
            if (imgIdList.contains(imgId))
            {
                selectCapturedImage(imgId);
            }
        }, false);
        li.appendChild(a);

        // Pane and link are appended before the list and selection are updated, so the removal and
        // selection calls below can find them in the DOM.
        mJxElementImagesTabContent.appendChild(divTabPane);
        mJxElementImagesTabList.appendChild(li);

        // Adding any tab other than the video tab hides the FPS label and marks video loading as
        // finished.
        if (imgId.equals(imgId_videoLoading))
            showVideoFps(true);
        else
        {
            showVideoFps(false);
            if (isLoadingVideoImage) //Ignore image capture tab which is not video loading tab
                isLoadingVideoImage = false;
        }

        // Video and image-loading tabs already listed are removed before the new id is inserted.
        check_toRemoveTab(imgId_videoLoading);
        check_toRemoveTab(imgId_imageLoading); //Make imgId_imageLoading tab always on top of the list view

        // Newest first: index 0 is the tab every fallback path selects.
        imgIdList.add(0, imgId);

        // Any added tab returns the auto capture label to its normal look.
        setCaptureLabel_normal("captureAutoLabel");

        selectCapturedImage(imgId);

        return true;
    }

    /**
     *
     * @param tabToRemove
     */
    public void check_toRemoveTab (String tabToRemove)
    {
        // Removes a tab only when its id is listed, so callers can pass ids of tabs that may not
        // exist.
        if (imgIdList.contains(tabToRemove))
        {
            removeCapturedImage(tabToRemove);
        }
    }

    /**
     * Create loading bar
     *
     * @return
     */
    public Element createLoadingBar ()
    {
        // Creates the "loading_container" div holding a "loading_bar" div that starts at "0%", and
        // keeps it in element_loadingContainer; requires mJxDocument.
        String loaderScript = "<div id=\"loading_bar\">0%</div>";

        Element loader = mJxDocument.createElement("div");

        loader.attributes().put("id", "loading_container");
        loader.innerHtml(loaderScript);

        element_loadingContainer = loader;

        return loader;
    }

    /**
     * Opens a Save dialog in the last save folder, pre-filled with the tab id, and copies the
     * tab's stored file to the chosen name, replacing any existing file. The extension is appended
     * only when the chosen path does not already end with it: "scan" becomes "scan.png" while
     * "scan.png" is kept. The chosen folder plus "/." is stored as the next start folder; I/O and
     * headless errors are logged.
     */
    private void saveButtonManagement (String imgId, String imgFilePath, String fileExtension)
    {
        try
        {
            String lastSavedImage = ConfigProps.get().getLastSavedImage();
            JFileChooser fileChooser = new JFileChooser(lastSavedImage);
            fileChooser.setDialogTitle("Save");
            fileChooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.replace(".", "")));
            fileChooser.setSelectedFile(new File(imgId));
            int userSelection = fileChooser.showSaveDialog(mJDialogMain);
            if (userSelection == JFileChooser.APPROVE_OPTION)
            {
                File fileToSave = fileChooser.getSelectedFile();

                if (fileToSave.getAbsolutePath().endsWith(fileExtension))
                {
                    Files.copy(new File(imgFilePath).toPath(), new File(fileToSave.getAbsolutePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else
                {
                    Files.copy(new File(imgFilePath).toPath(), new File(fileToSave.getAbsolutePath() + "." + fileExtension.replace(".", "")).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                ConfigProps.get().setLastSavedImage(Paths.get(fileToSave.getAbsolutePath()).getParent().toAbsolutePath().toString() + "/.");
                Log.info(CLASS_NAME, "Save as file: " + fileToSave.getAbsolutePath() + ", imgId = " + imgId + ", imgFilePath = " + imgFilePath + ", fileExtension = " + fileExtension);
            }
        } catch (HeadlessException | IOException ex)
        {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * Open a folder chooser; store the chosen folder; update UI texts.
     */
    private void changeAutoSaveFolder ()
    {
        // Opens a directory chooser at the stored auto-save folder or the user's home. On approval
        // the folder is stored and the page gets the current enabled flag and path; on cancel with
        // no stored folder, auto-save is switched off so the page never shows auto-save on without
        // a folder. Any other chooser result changes nothing.
        try
        {
            // Remember last path (if any)
            String lastDir = ConfigProps.get().getLastAutoSavedImage();
            if (lastDir == null || lastDir.isBlank()) {
                lastDir = System.getProperty("user.home");
            }

            JFileChooser chooser = new JFileChooser(lastDir);
            chooser.setDialogTitle("Choose Auto-save Folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);

            int result = chooser.showOpenDialog(mJDialogMain);

            if (result == JFileChooser.APPROVE_OPTION)
            {
                File dir = chooser.getSelectedFile();

                // persist
                ConfigProps.get().setLastAutoSavedImage(dir.getAbsolutePath());

                Log.info(CLASS_NAME, ">>>>>> ImageCapturePage setAutoSaveEnabled <<<<<<< " + ConfigProps.get().isAutoSaveEnabled());

                // The path goes through toJsString so backslashes and quotes in folder names
                // survive the JavaScript call.
                frame_imageCapturePage.executeJavaScript("setAutoSaveUI(" + ConfigProps.get().isAutoSaveEnabled() + "," + toJsString(dir.getAbsolutePath()) + ");");
            } else if (result == JFileChooser.CANCEL_OPTION)
            {
                // If there is no previous path, keep UI coherent
                if (ConfigProps.get().getLastAutoSavedImage().isEmpty())
                {
                    ConfigProps.get().setAutoSaveEnabled(false);
                    Log.info(CLASS_NAME, ">>>>>> ImageCapturePage changeAutoSaveFolder cancelled, auto-save disabled <<<<<<<");
                    frame_imageCapturePage.executeJavaScript("setAutoSaveUI(false," + toJsString("") + ");");
                }
            }
        } catch (HeadlessException ex)
        {
            System.out.println(ex.toString());
        }
    }

    /**
     * Runs once per page URL: binds every DOM element the class uses, localizes labels, hides
     * controls by device type and constructor flags, attaches listeners that call back into Java,
     * clears the template tabs and finally adds the empty placeholder. A progress monitor covers
     * the setup and is stopped in the finally; an exception is printed and the remaining setup is
     * skipped.
     */
    private void onDocumentLoadFinished (FrameDocumentLoadFinished event)
    {
        try
        {
            Log.info(CLASS_NAME, ">>>>>> ImageCapturePage document is loaded <<<<<<<");

            String sURL = event.navigation().browser().url();
            Log.info(CLASS_NAME, "URL: " + sURL);
            // A repeated event for a URL already handled returns here, so listeners are never
            // attached twice.
            if (msURL.equalsIgnoreCase(sURL))
            {
                Log.info(CLASS_NAME, "ImageCapturePage document ALREADY LOADED");
                return;
            }

            msURL = sURL;

            monitor = ProgressUtil.createModalProgressMonitor(mWindowParent, true, false);
            monitor.setCurrent(LRes.getString("LOADING_PAGE"));

            // Stored before binding starts, so JavaScript calls and the static helpers can reach
            // the page from now on.
            frame_imageCapturePage = event.frame();
            event.frame().document().ifPresent(document ->
            {
                mJxDocument = document;

                document.documentElement().ifPresent(documentElement ->
                {
                    mJxDocElement = documentElement;

                    mJxDocElement.findElementById("btnImgCapClose").ifPresent(btnElement ->
                    {
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> btnImgCapClose is clicked <<<<<<<");
                            closePage();
                        }, false);
                    });

                    mJxDocElement.findElementById("inputImgBrightness").ifPresent(btnElement ->
                    {
                        mJxElementInputBrightness = btnElement;
                        // MOUSE_UP rather than change, so the value is taken when the slider is
                        // released. Museo devices other than FRS push the new values at once, OEM
                        // devices only mark the change, and FRS does nothing because its
                        // brightness and contrast rows are removed below.
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> inputImgBrightness is changed <<<<<<<");

                            if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
                            {
                                if (mDeviceManager.getDeviceId().isFRS() == false)
                                {
                                    updateImageCapturesParameters();
                                    changedImageCapturesParameters = true;
                                }
                            } else
                            {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("brightnessView").ifPresent(btnElement ->
                    {
                        mJxElementBrightnessView = btnElement;
                        if (mDeviceManager.getDeviceId().isOemScanEngine())
                            setJxElementBrightnessView(mBrightnessValue);
                    });

                    mJxDocElement.findElementById("btnImgBrightnessReset").ifPresent(btnElement ->
                    {
                        btnElement.addEventListener(EventType.CLICK, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> btnImgBrightnessReset is clicked <<<<<<<");
                            if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
                            {
                                if (mDeviceManager.getDeviceId().isFRS() == false)
                                {
                                    // Reset writes 0 into the slider and its text view before
                                    // pushing, since updateImageCapturesParameters reads the text
                                    // view.
                                    setJxElementBrightnessView(0);
                                    updateImageCapturesParameters();
                                    changedImageCapturesParameters = true;
                                }
                            } else
                            {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("brightnessLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS"));
                    });

                    mJxDocElement.findElementById("btnImgBrightnessResetLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_BRIGHTNESS_RESET"));
                    });

                    mJxDocElement.findElementById("labelKeepLatestImage").ifPresent(labelElement ->
                    {
                        labelElement.textContent(LRes.getString("IMAGE_CAPTURE_KEEP_LATEST_IMAGE"));
                    });

                    mJxDocElement.findElementById("inputImgContrast").ifPresent(btnElement ->
                    {
                        mJxElementInputContrast = btnElement;
                        btnElement.addEventListener(EventType.MOUSE_UP, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> inputImgContrast is changed <<<<<<<");

                            if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
                            {
                                if (mDeviceManager.getDeviceId().isFRS() == false)
                                {
                                    updateImageCapturesParameters();
                                    changedImageCapturesParameters = true;
                                }
                            } else
                            {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("contrastView").ifPresent(btnElement ->
                    {
                        mJxElementContrastView = btnElement;
                        if (mDeviceManager.getDeviceId().isOemScanEngine())
                            setJxElementContrastView(mContrastValue);
                    });

                    mJxDocElement.findElementById("btnImgContrastReset").ifPresent(btnElement ->
                    {
                        btnElement.addEventListener(EventType.CLICK, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> btnImgContrastReset is clicked <<<<<<<");
                            if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
                            {
                                if (mDeviceManager.getDeviceId().isFRS() == false)
                                {
                                    setJxElementContrastView(0);
                                    updateImageCapturesParameters();
                                    changedImageCapturesParameters = true;
                                }
                            } else
                            {
                                changedImageCapturesParameters = true;
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("contrastLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST"));
                    });

                    mJxDocElement.findElementById("btnImgContrastResetLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CONTRAST_RESET"));
                    });

                    // FRS devices get no brightness or contrast controls: both rows are removed
                    // from the page.
                    mJxDocElement.findElementById("brightnessRow").ifPresent(btnElement ->
                    {
                        if (mDeviceManager.isFRS())
                        {
                            Node parent = btnElement.parent().get();
                            parent.removeChild(btnElement);
                        }
                    });

                    mJxDocElement.findElementById("contrastRow").ifPresent(btnElement ->
                    {
                        if (mDeviceManager.isFRS())
                        {
                            Node parent = btnElement.parent().get();
                            parent.removeChild(btnElement);
                        }
                    });

                    mJxDocElement.findElementById("sensorModeLabel").ifPresent(btnElement ->
                    {
                        if (mDeviceManager.isFRS())
                        {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGER"));
                        } else
                        {
                            btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE"));
                        }
                    });

                    mJxDocElement.findElementById("sensorModeItem0").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM0"));
                    });

                    mJxDocElement.findElementById("sensorModeItem1").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM1"));
                    });

                    mJxDocElement.findElementById("sensorModeItem2").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_SENSOR_MODE_ITEM2"));
                    });

                    //hide Sensor List unless Developer Mode or FRS, or if sensor options are disabled
                    mJxDocElement.findElementById("sensorModeDiv").ifPresent(btnElement ->
                    {
                        // Sensor controls stay visible only in developer mode or on FRS devices,
                        // and the constructor flag hides them in every case.
                        if ((ChromiumEngine.getInstance().IsDeveloperMode() == false && mDeviceManager.isFRS() == false) || disableSensorOptions)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                    });

                    //hide Format List in case not FRS
                    mJxDocElement.findElementById("imageFormatDiv").ifPresent(btnElement ->
                    {
                        // Image format selection is an FRS-only control.
                        if (mDeviceManager.isFRS() == false)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                    });

                    mJxDocElement.findElementById("imageFormat").ifPresent(btnElement ->
                    {
                        if (mDeviceManager.isFRS() == false)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                    });

                    mJxDocElement.findElementById("imageFormatLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGE_FORMAT"));
                    });

                    //hide sensor list unless Developer Mode or FRS, or if sensor options are disabled
                    mJxDocElement.findElementById("sensorTypes").ifPresent(btnElement ->
                    {
                        if ((ChromiumEngine.getInstance().IsDeveloperMode() == false && mDeviceManager.isFRS() == false) || disableSensorOptions)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                    });

                    mJxDocElement.findElementById("show-imager-label").ifPresent(btnElement ->
                    {
                        if ((ChromiumEngine.getInstance().IsDeveloperMode() == false && mDeviceManager.isFRS() == false) || disableSensorOptions)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                    });

                    mJxDocElement.findElementById("captureAutoLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_AUTO"));
                    });

                    mJxDocElement.findElementById("captureOnTriggerLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_TRIGGER"));
                    });

                    mJxDocElement.findElementById("captureOnDecodeLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_ON_DECODE"));
                    });

                    mJxDocElement.findElementById("captureSequence").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_SEQUENCE"));
                    });

                    mJxDocElement.findElementById("captureVideoLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_CAPTURE_VIDEO"));
                    });

                    mJxDocElement.findElementById("labelCheckboxImager").ifPresent(textElement ->
                    {
                        textElement.textContent(LRes.getString("SHOW_IMAGER_LABEL"));
                    });

                    mJxDocElement.findElementById("sensorTypeSelection").ifPresent(btnElement ->
                    {
                        mJxElementsensorTypeSelection = btnElement;

                        // When the device configuration lists imagers, the page's template options
                        // are replaced by one option per imager (name as text, value as the id
                        // later sent by setSensorID); an empty list keeps the page's own options.
                        if (mDeviceManager.getConf().imagerList.isEmpty() == false)
                        {
                            for (Node n : mJxElementsensorTypeSelection.children())
                            {
                                mJxElementsensorTypeSelection.removeChild(n);
                            }

                            for (Imager im : mDeviceManager.getConf().imagerList)
                            {
                                Element elem = mJxDocument.createElement("option");
                                elem.innerText(im.name);
                                elem.attributes().put("value", im.value);
                                mJxElementsensorTypeSelection.appendChild(elem);
                            }
                        }

                        // Changing the sensor aborts and may restart the running capture with the
                        // new sensor.
                        btnElement.addEventListener(EventType.CHANGE, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> mJxElementsensorTypeSelection is changed <<<<<<<");
                            onSensorTypeSelectionChanged();
                        }, false);
                    });

                    mJxDocElement.findElementById("imageIlluminationDiv").ifPresent(btnElement ->
                    {
                        if (mDeviceManager.getConf().imageIlluminationList.isEmpty())
                        {
                            btnElement.attributes().put("style", "display:none");
                            // imageIlluminationList is not supported:
                            // put null to "illumination" ignored at set text
                            // else old value will be used again, it was set on device
                            if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
                            {
                                mReadImageTask.setImageIllumination(null);
                            }
                        }
                    });

                    mJxDocElement.findElementById("imageIlluminationLabel").ifPresent(btnElement ->
                    {
                        btnElement.textContent(LRes.getString("IMAGE_CAPTURE_IMAGE_ILLUMINATION"));
                    });

                    mJxDocElement.findElementById("imageIlluminationSelection").ifPresent(btnElement ->
                    {
                        mJxElementImageIlluminationSelection = btnElement;

                        if (mDeviceManager.getConf().imageIlluminationList.isEmpty() == false)
                        {
                            for (Node n : mJxElementImageIlluminationSelection.children())
                            {
                                mJxElementImageIlluminationSelection.removeChild(n);
                            }

                            for (ImageIllumination ii : mDeviceManager.getConf().imageIlluminationList)
                            {
                                Element elem = mJxDocument.createElement("option");
                                elem.innerText(ii.name);
                                elem.attributes().put("value", ii.value);
                                mJxElementImageIlluminationSelection.appendChild(elem);
                            }
                        } else
                        {
                            btnElement.attributes().put("style", "display:none");
                        }

                        // Illumination changes are only logged here; the selected value is read
                        // the next time settings are pushed on an FRS device.
                        btnElement.addEventListener(EventType.CHANGE, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> mJxElementImageIlluminationSelection is changed <<<<<<<");
                        }, false);
                    });

                    mJxDocElement.findElementById("imageFormatSelection").ifPresent(btnElement ->
                    {
                        mJxElementImageFormatSelection = btnElement;
                        // Format changes are pushed at once.
                        btnElement.addEventListener(EventType.CHANGE, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> mJxElementImageFormatSelection is changed <<<<<<<");
                            updateImageCapturesParameters();
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureAuto").ifPresent(btnElement ->
                    {
                        mJxElementBtnImgCaptureAuto = btnElement;
                        // Each capture click runs on a new Thread so the DOM callback returns
                        // immediately; a click while the previous thread is alive, including its
                        // trailing 800 ms sleep, is ignored.
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            if (threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false)
                            {
                                threadCaptureImageEvent = new ThreadCaptureAuto();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureOnTrigger").ifPresent(btnElement ->
                    {
                        mJxElementBtnImgCaptureOnTrigger = btnElement;
                        // On-trigger capture is hidden for FRS devices.
                        if (mDeviceManager.isFRS())
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            if (threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false)
                            {
                                threadCaptureImageEvent = new ThreadCaptureOnTrigger();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureOnDecode").ifPresent(btnElement ->
                    {
                        mJxElementBtnImgCaptureOnDecode = btnElement;
                        if (disableondecodelabel)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            if (threadCaptureImageEvent == null || threadCaptureImageEvent.isAlive() == false)
                            {
                                threadCaptureImageEvent = new ThreadCaptureOnDecode();
                                threadCaptureImageEvent.start();
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureSequence").ifPresent(btnElement ->
                    {
                        mJxElementBtnImgCaptureSequence = btnElement;
                        if (disableimagecapturesequence)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> mJxElementBtnImgCaptureSequence is clicked <<<<<<<");

                            // Sequence capture has no toggle: each click restarts it in mode "25"
                            // and only resets the other labels.
                            setCaptureLabel_normal("captureOnTriggerLabel");
                            setCaptureLabel_normal("captureOnDecodeLabel");
                            setCaptureLabel_normal("captureVideoLabel");

                            onImageCaptureSequenceClicked();
                        }, false);
                    });

                    // Auto-save folder chooser
                    mJxDocElement.findElementById("btnChangeAutoSavePath").ifPresent(btnElement ->
                    {
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            changeAutoSaveFolder();
                        }, false);
                    });

                    mJxDocElement.findElementById("btnImgCaptureWithPreview").ifPresent(btnElement ->
                    {
                        mJxElementBtnImgCaptureWithPreview = btnElement;
                        if (disableimagecapturewithpreview)
                        {
                            btnElement.attributes().put("style", "display:none");
                        }
                        btnElement.addEventListener(EventType.CLICK, eClick ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> mJxElementBtnImg Capture WITH PREVIEW is clicked <<<<<<<");

                            // Preview toggles: a second click stops the device stream, removes the
                            // video tab, selects the newest remaining tab and clears the mode; a
                            // first click starts mode "07" and makes only the video label active.
                            if (latestCaptureButton.equals("btnImgCaptureWithPreview"))
                            {
                                latestCaptureButton = "";

                                try
                                {
                                    if (mDeviceManager.isOemScanEngine() == false)
                                    {
                                        mReadImageTask.abortCapture();
                                        resetImageVideoProperties();

                                        stopVideoLoading();

                                        removeCapturedImage(imgId_videoLoading);
                                        if (imgIdList.isEmpty())
                                            addNewCapturedImage(imgId_empty, "images/default.png", "images/default.png", "", "");
                                        else
                                            selectCapturedImage(imgIdList.get(0).toString());
                                    } else
                                    {
                                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                                    }

                                    mCaptureMode = "";
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace(System.out);
                                }

                                setCaptureLabel_normal("captureVideoLabel");
                            } else
                            {
                                latestCaptureButton = "btnImgCaptureWithPreview";
                                onImageCaptureWithPreviewClicked();

                                setCaptureLabel_normal("captureAutoLabel");
                                setCaptureLabel_normal("captureOnDecodeLabel");
                                setCaptureLabel_normal("captureOnTriggerLabel");
                                setCaptureLabel_active("captureVideoLabel");
                            }
                        }, false);
                    });

                    mJxDocElement.findElementById("ImagesTab").ifPresent(btnElement ->
                    {
                        // The template's static tabs and panes are removed, so only tabs made by
                        // addNewCapturedImage exist; this must happen before the placeholder is
                        // added at the end.
                        mJxElementImagesTabList = btnElement;

                        mJxElementImagesTabList.findElementsByClassName("nav-item").forEach(item ->
                        {
                            mJxElementImagesTabList.removeChild(item);
                        });
                    });

                    mJxDocElement.findElementById("myTabContent").ifPresent(btnElement ->
                    {
                        mJxElementImagesTabContent = btnElement;

                        mJxElementImagesTabContent.findElementsByClassName("tab-pane fade").forEach(item ->
                        {
                            mJxElementImagesTabContent.removeChild(item);
                        });
                    });

                    // get loader
                    mJxDocElement.findElementById("image_loader").ifPresent(loader ->
                    {
                        mJxElementImageLoader = loader;
                    });

                    // get video fps
                    mJxDocElement.findElementById("video_fps").ifPresent(fps ->
                    {
                        // The FPS element starts hidden; element_videoFpsLabel is the element
                        // updateVideoImage writes to.
                        element_videoFps = fps;
                        fps.findElementById("video_fps_label").ifPresent(label ->
                        {
                            element_videoFpsLabel = label;
                        });
                        showVideoFps(false);
                    });

                    // get stop image capture
                    mJxDocElement.findElementById("stop_image_capture").ifPresent(element ->
                    {
                        // The stop control starts hidden.
                        elementStopImageCapture = element;

                        elementStopImageCapture.findElementById("stop_image_capture_label").ifPresent(label ->
                        {
                            elementStopImageCaptureLabel = label;
                        });

                        showStopImageCapture(false);
                    });

                    //Jx Checkbox
                    mJxDocElement.findElementById("checkboxImager").ifPresent(element ->
                    {
                        InputElement inputElement = ((InputElement) element);
                        // Toggling shows or hides the sensor overlays on all existing tabs; new
                        // tabs copy the state when they are created.
                        inputElement.addEventListener(EventType.CHANGE, eChange ->
                        {
                            Log.info(CLASS_NAME, ">>>>>> cccccc is changed <<<<<<<");

                            mJxDocElement.findElementsByClassName("sensor-container").forEach(sensorElement ->
                            {
                                if (inputElement.isChecked())
                                {
                                    sensorElement.attributes().put("style", "display:block;");
                                } else
                                {
                                    sensorElement.attributes().put("style", "display:none;");
                                }
                            });
                        }, false);
                    });

                    // Auto-save global toggle (restore + persist)
                    mJxDocElement.findElementById("swAutoSave").ifPresent(el ->
                    {
                        // The switch is restored from the stored setting; turning it on while no
                        // folder is stored opens the folder chooser immediately.
                        InputElement sw = (InputElement) el;
                        // restore from config (persisted)
                        boolean init = Boolean.TRUE.equals(ConfigProps.get().isAutoSaveEnabled());
                        if (init)
                            sw.check();
                        else
                            sw.uncheck();
                            
                        // update on change
                        el.addEventListener(EventType.CHANGE, eChange ->
                        {
                            boolean enabled = sw.isChecked();
                            ConfigProps.get().setAutoSaveEnabled(enabled);
                            if (enabled && ConfigProps.get().getLastAutoSavedImage().isEmpty())
                                changeAutoSaveFolder();
                            Log.info(CLASS_NAME, "AutoSave (global) = " + enabled);
                        }, false);
                    });

                    // Added last, after the tab containers were bound, so the page never starts
                    // without a tab.
                    addNewCapturedImage(imgId_empty, "images/default.png", "images/default.png", "", "");
                });
            });

        } catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        } finally
        {
            if (monitor != null)
                monitor.stop();
        }
    }

    /**
     * Removes the video tab if no video is loading, then selects the latest
     * image or adds the empty tab.
     */
    public void check_toRemoveOpeningVideoTab ()
    {
        // Used before non-video captures: the video tab is dropped unless frames are still
        // loading, then the newest tab is selected or the placeholder recreated.
        if (isLoadingVideoImage == false)
        {
            removeCapturedImage(imgId_videoLoading);

            if (imgIdList.size() > 0)             
                selectCapturedImage(imgIdList.get(0).toString());
             else             
                addNewCapturedImage(imgId_empty, "images/default.png", "images/default.png", "", "");             
        }
    }

    /**
     * Starts reading from the device once the page has loaded, then pushes the stored auto-save
     * state to the page; it relies on frame_imageCapturePage having been set by the document-load
     * callback, and errors are logged.
     */
    private void onFrameLoadFinised (LoadFinished event)
    {
        try
        {
            startEngine(); // start ImageCapture
            String path = ConfigProps.get().getLastAutoSavedImage();
            boolean enabled = Boolean.TRUE.equals(ConfigProps.get().isAutoSaveEnabled());
            // e.g. enabled with folder D:\shots sends setAutoSaveUI(true, 'D:\\shots');
            frame_imageCapturePage.executeJavaScript("setAutoSaveUI(" + (enabled ? "true" : "false") + ", " + toJsString(path) + ");");
        } catch (Exception ex)
        {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * For Museo devices hides the video panel, resets the task's frame index and stops video
     * frames; OEM devices are left untouched.
     */
    private void resetImageVideoProperties ()
    {
        if (mDeviceManager.isOemScanEngine() == false)
        {
            videoImage.setVisible(false);
            mReadImageTask.resetState();        // video frame index
            mReadImageTask.enableVideo(false);
        }
    }

    /**
     * show the waiting monitor dialog
     */
    public void showWaitingImageMonitor ()
    {
        // Replaces the shared monitor; stopWaitingImageMonitor and the image callbacks stop
        // whichever monitor is current.
        monitor = ProgressUtil.createModalProgressMonitor(mJDialogMain, true, false);
        monitor.setCurrent(LRes.getString("IMAGE_CAPTURE_WAIT_TO_CAPTURE_IMAGE"));
    }

    /**
     * Chooses the indicator by the current tab: the video tab shows the video loader, plus the FPS
     * label when frames are not loading yet, while the image-loading tab hides the video loader
     * and starts the page's loading script. Other tabs get no indicator.
     */
    public void startLoading ()
    {
        if (currentImgTabId.equals(imgId_videoLoading))
        {
            startVideoLoading();
            if (isLoadingVideoImage == false)
                showVideoFps(true);
        } else if (currentImgTabId.equalsIgnoreCase(imgId_imageLoading))
        {
            stopVideoLoading();
            startImageLoading();
        }
    }

    public void startImageLoading ()
    {
        // Calls the page's startLoading JavaScript function, so the page frame must already be
        // set.
        frame_imageCapturePage.executeJavaScript("startLoading()");
    }

    /**
     * create "Loading..." tab
     */
    public void add_imageLoadingTab ()
    {
        addNewCapturedImage(imgId_imageLoading, "images/default.png", "images/default.png", "", "");
    }

    /**
     * show video loader
     */
    public void startVideoLoading ()
    {
        // The loader is visible when its class attribute is absent and hidden with class "hide";
        // both methods need the image_loader element bound on page load.
        mJxElementImageLoader.attributes().remove("class");
    }

    /**
     * hide video loader
     */
    public void stopVideoLoading ()
    {
        mJxElementImageLoader.attributes().put("class", "hide");
    }

    /**
     * Drops the image-loading tab and falls back to the newest remaining tab or a fresh
     * placeholder.
     */
    public void onImgLoadingCancel ()
    {
        removeCapturedImage(imgId_imageLoading);

        if (imgIdList.isEmpty())
        {
            addNewCapturedImage(imgId_empty, "images/default.png", "images/default.png", "", "");
        } else
        {
            selectCapturedImage(imgIdList.get(0).toString());
        }
    }

    public void stopWaitingImageMonitor ()
    {
        if (monitor != null)
            ProgressUtil.stopMonitor(monitor);
    }

    /**
     * after selecting a imager from the list, start capture of the last capture
     * mode when capture was stopped! required to have the right sensor ID/Type.
     */
    private void onSensorTypeSelectionChanged ()
    {
        // Museo devices only: the running capture is aborted, the new sensor and other settings
        // are pushed, and after 200 ms the capture restarts when one had been started in
        // on-trigger, on-decode or video mode. Auto and sequence captures are not restarted.
        if (mDeviceManager.isOemScanEngine() == false)
        {
            try
            {
                // abort capture: required to select new imager
                mReadImageTask.abortCapture();

                stopWaitingImageMonitor();

                updateImageCapturesParameters(); // read list

                Thread.sleep(200);
                stopWaitingImageMonitor();

                if (captureStarted && (mCaptureMode.equals("21") || mCaptureMode.equals("11")))
                { // on-decode or on-trigger
                    resetImageVideoProperties();
                    captureStarted = mReadImageTask.startCapture();
                } else if (captureStarted && mCaptureMode.equals("07"))
                { // 07 video capture
                    mReadImageTask.resetState();
                    captureStarted = mReadImageTask.startCapture();
                }
            } catch (InterruptedException ex)
            {
                ex.printStackTrace(System.out);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * OEM engines wait for their task and request an auto image. Museo devices push the settings,
     * wait 200 ms, clear video state, set mode "00" and start; FRS devices use startFRSCapture
     * with the dialog as owner instead of abort-and-start.
     */
    private void onImageCaptureAutoClicked ()
    {
        try
        {
            // Polls every 500 ms, with no time limit, until the OEM task exists.
            if (mDeviceManager.isOemScanEngine())
            {
                // wait until the OEM image task is created
                while (mReadImageTaskOEM == null)
                {
                    Thread.sleep(500);
                }

                mReadImageTaskOEM.captureAutoImage();
            } else
            {
                updateImageCapturesParameters();

                Thread.sleep(200);
                resetImageVideoProperties();

                mCaptureMode = "00"; // set mode

                if (mDeviceManager.isFRS())
                {
                    mReadImageTask.startFRSCapture(mJDialogMain);
                } else
                {
                    mReadImageTask.abortCapture();
                    captureStarted = mReadImageTask.startCapture(mCaptureMode);
                }
            }
        } catch (InterruptedException ex)
        {
            ex.printStackTrace(System.out);
        } catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Same shape as auto capture with mode "11": settings are pushed, video state cleared, and the
     * previous capture aborted before the mode is set and capture started.
     */
    private void onImageCaptureOnTriggerClicked ()
    {
        try
        {
            if (mDeviceManager.isOemScanEngine())
            {
                // wait until the OEM image task is created
                while (mReadImageTaskOEM == null)
                {
                    Thread.sleep(500);
                }

                mReadImageTaskOEM.captureOnTriggerImage();
            } else
            {
                updateImageCapturesParameters();

                Thread.sleep(200);
                resetImageVideoProperties();

                mReadImageTask.abortCapture(); // cancel previous capture
                mCaptureMode = "11"; // set mode   
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
        } catch (InterruptedException ex)
        {
            ex.printStackTrace(System.out);
        } catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Same shape with mode "21"; images from this mode carry the decoded label that addImage
     * shows.
     */
    private void onImageCaptureOnDecodeClicked ()
    {
        try
        {
            if (mDeviceManager.isOemScanEngine())
            {
                // wait until the OEM image task is created
                while (mReadImageTaskOEM == null)
                {
                    Thread.sleep(500);
                }

                mReadImageTaskOEM.captureOnDecodeImage();
            } else
            {
                updateImageCapturesParameters();

                Thread.sleep(200);
                resetImageVideoProperties();

                mReadImageTask.abortCapture(); // cancel previous capture
                mCaptureMode = "21"; // set mode   
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            }
        } catch (InterruptedException ex)
        {
            ex.printStackTrace(System.out);
        } catch (Exception ex)
        {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Sequence capture in mode "25" for Museo devices; OEM devices ignore the click.
     */
    private void onImageCaptureSequenceClicked ()
    {
        if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
        {
            try
            {
                updateImageCapturesParameters();

                Thread.sleep(200);
                resetImageVideoProperties();

                mReadImageTask.abortCapture(); // cancel previous capture
                mCaptureMode = "25"; // set mode   
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace(System.out);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Preview for Museo devices: resets the frame state, enables video, starts mode "07", shows
     * the Swing panel and opens the video tab in place of the placeholder. OEM devices ignore the
     * click.
     */
    private void onImageCaptureWithPreviewClicked ()
    {
        if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
        {
            try
            {
                updateImageCapturesParameters();

                Thread.sleep(200);

                // reset first all
                mReadImageTask.resetState();
                mReadImageTask.enableVideo(true);

                mReadImageTask.abortCapture(); // cancel previous capture
                mCaptureMode = "07"; // set mode   
                captureStarted = mReadImageTask.startCapture(mCaptureMode);
                videoImage.setVisible(true);

                addNewCapturedImage(imgId_videoLoading, "images/default.png", "images/default.png", "", "");
                removeCapturedImage(imgId_empty);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace(System.out);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Called after the page is loaded.
     */
    public void startEngine () throws Exception
    {
        // Museo devices start the read loop and send brightness and contrast 0, so each session
        // begins from defaults; OEM engines need nothing here.
        if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
        {
            mReadImageTask.startRead();
            resetImageCapturesParameters(); //set to 0 
        }
    }

    /**
     * Called on close of Image Capture Page.
     */
    public void stopEngine () throws Exception
    {
        // Cleared first so no toggle state survives the close.
        latestCaptureButton = "";

        // check connection loss
        boolean findPortNameChecker = false;
        // For an OEM device on a serial line, the port name is the field after the first ":" of
        // the connection line; if jssc no longer lists that port the device is gone and all
        // shutdown commands are skipped.
        if (mDeviceManager.getDeviceId().isOemScanEngine() == true)
        {
            if (mDeviceManager.getConnection().getConnectionLine().contains("COM") == true)
            {
                String[] portNames = SerialPortList.getPortNames();
                String currentPortName = mDeviceManager.getConnection().getConnectionLine().split(":")[1];
                findPortNameChecker = ArrayUtils.contains(portNames, currentPortName);

                if (findPortNameChecker == false)
                {
                    return;
                }
            }

            // Then waits without limit for the OEM task to exist and for its current image task to
            // finish (1 s polls) before switching capture off and restoring the operative mode, in
            // that order.
            while (mReadImageTaskOEM == null)
            {
                Thread.sleep(500);
            }

            // WAIT for the current image task of OEM ImageCapture to be complete then send the stopImageCapture command
            while (mReadImageTaskOEM.oemImageTaskComplete == false)
            {
                Thread.sleep(1000);
            }

            mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
            mReadImageTaskOEM.resetOrignalOperativeMode(); // the retrieved operative mode needed to be reset at last
        } else
        {
            // Museo devices stop reading, reset the exposure values, abort the capture and clear
            // captureStarted, then close the Ethernet image socket opened in inittializeEngine.
            mReadImageTask.stopRead();
            resetImageCapturesParameters(); //set to 0 

            mReadImageTask.abortCapture(); // cancel capture
            captureStarted = false;

            // close image socket for Ethernet connection
            if (mConnection.isEthernet())
            {
                try
                {
                    ((HHRSocket) mConnection).closeImageSocket();
                } catch (Exception ex)
                {
                    Log.info(CLASS_NAME, ex.toString());
                    JOptionPane.showMessageDialog(mJDialogMain, LRes.getString("IMAGE_CAPTURE_CANNOT_CLOSE_SOCKET"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
                }
            }
            // STOP monitor if running
            stopWaitingImageMonitor();
        }
    }

    /**
     * Initialise Contrast and Brightness
     */
    public void resetImageCapturesParameters ()
    {
        // send the contrast and brightness values to Capture configuration
        // default is 0, 0
        if (mDeviceManager.getDeviceId().isOemScanEngine() == false)
        {
            // Only the stored values are set to 0 and sent; the page sliders are not changed.
            mContrastValue = 0;
            mBrightnessValue = 0;

            Log.info(CLASS_NAME, "resetExposureValue: " + mBrightnessValue + ", " + mContrastValue);

            mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
    }

    /**
     * get jx element values and assign them and send to
     * image capture configuration
     */
    public void updateImageCapturesParameters ()
    {
        // brightness values from Jx element
        Log.info(CLASS_NAME, "mJxElementInputContrast: " + mJxElementInputContrast.attributes().get("value"));
        Log.info(CLASS_NAME, "mJxElementContrastView: " + mJxElementContrastView.textContent());
        // Values come from the text views; the slider value attributes are only logged. A view
        // text that is not an integer makes parseInt throw out of this method.
        mContrastValue = Integer.parseInt(mJxElementContrastView.textContent());

        Log.info(CLASS_NAME, "mJxElementInputBrightness: " + mJxElementInputBrightness.attributes().get("value"));
        Log.info(CLASS_NAME, "mJxElementBrightnessView: " + mJxElementBrightnessView.textContent());
        mBrightnessValue = Integer.parseInt(mJxElementBrightnessView.textContent());

        // OEM engines take only brightness and contrast. Museo devices also get the selected
        // sensor, with its name kept for the overlay, and on FRS the image format and
        // illumination; a failure reading any select is logged and the exposure values are still
        // sent.
        if (mDeviceManager.getDeviceId().isOemScanEngine() == true)
        {
            mReadImageTaskOEM.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        } else
        {
            //get values from select tag
            try
            {
                SelectElement selectElement = (SelectElement) mJxElementsensorTypeSelection;
                selectElement.options().forEach(optionElement ->
                {
                    if (optionElement.isSelected())
                    {
                        sensorType = optionElement.attributes().get("value");
                        mReadImageTask.setSensorID(sensorType);
                        sensorName = optionElement.innerText();
                    }
                });
            } catch (Exception ex)
            {
                Log.info(CLASS_NAME, "Image capture issue = " + ex.toString());
            }

            if (mDeviceManager.getDeviceId().isFRS() == true)
            {
                try
                {
                    SelectElement selectElement = (SelectElement) mJxElementImageFormatSelection;
                    selectElement.options().forEach(optionElement ->
                    {
                        if (optionElement.isSelected())
                        {
                            imageFormat = optionElement.attributes().get("value");
                            mReadImageTask.setImageFormat(imageFormat);
                        }
                    });

                    SelectElement selectIlluminationElement = (SelectElement) mJxElementImageIlluminationSelection;
                    selectIlluminationElement.options().forEach(optionElement ->
                    {
                        if (optionElement.isSelected())
                        {
                            imageIllumination = optionElement.attributes().get("value");
                            mReadImageTask.setImageIllumination(imageIllumination);
                        }
                    });

                } catch (Exception ex)
                {
                    Log.info(CLASS_NAME, "Image capture issue = " + ex.toString());
                }
            }

            Log.info(CLASS_NAME, "changeExposureValue: " + mBrightnessValue + ", " + mContrastValue);

            mReadImageTask.setContrastAndBrightness(mContrastValue, mBrightnessValue);
        }
    }

    /**
     * show hide video fps element
     * 
     * @param isShow  the boolean argument
     */
    public void showVideoFps (boolean isShow)
    {
        // Toggles the HTML hidden attribute on the FPS element, which must have been bound on page
        // load.
        if (isShow)
        {
            element_videoFps.attributes().remove("hidden");
        } else
        {
            element_videoFps.attributes().put("hidden", "true");
        }
    }

    /**
     * Show/hide stop image capture button
     */
    public void showStopImageCapture (boolean isShow)
    {
        if (isShow)
        {
            elementStopImageCapture.attributes().remove("hidden");
        } else
        {
            elementStopImageCapture.attributes().put("hidden", "true");
        }
    }

    /**
     *
     * @param contrastValue
     */
    public void setJxElementContrastView (int contrastValue)
    {
        // Updates both the slider's value attribute and its text view; settings are later read
        // back from the text view.
        mJxElementInputContrast.attributes().put("value", String.valueOf(contrastValue));
        mJxElementContrastView.innerText(String.valueOf(contrastValue));
    }

    /**
     *
     * @param brightnessValue
     */
    public void setJxElementBrightnessView (int brightnessValue)
    {
        mJxElementInputBrightness.attributes().put("value", String.valueOf(brightnessValue));
        mJxElementBrightnessView.innerText(String.valueOf(brightnessValue));
    }

    public DeviceManager getDeviceManager ()
    {
        return mDeviceManager;
    }

    /**
     *
     * @param label
     */
    public void setCaptureLabel_normal (String label)
    {
        // Both label setters replace the whole class attribute with "mode_label" or "mode_label
        // active_label"; an id that is not found is ignored.
        mJxDocElement.findElementById(label).ifPresent(labelElement ->
        {
            labelElement.attributes().put("class", "mode_label");
        });
    }

    /**
     *
     * @param label
     */
    public void setCaptureLabel_active (String label)
    {
        mJxDocElement.findElementById(label).ifPresent(labelElement ->
        {
            labelElement.attributes().put("class", "mode_label active_label");
        });
    }

    /**
     * Set Max Loader Percentage.
     *
     * @param value
     */
    public static void setMaxLoader (int value)
    {
        // Must be set to a non-zero maximum before setLoaderPercentage is called to give
        // meaningful percentages.
        maxLoader = value;
    }

    /**
     * Set Loader Current in Percentage
     * 
     * @param current
     */
    public static void setLoaderPercentage (int current)
    {
        try
        {
            // Integer division happens before rounding: current 37 of 150 gives 3700/150 = 24, so
            // Math.round has nothing left to round. Errors, including a zero maximum, are only
            // logged.
            int percent = Math.round((current * 100) / maxLoader);
            if (frame_imageCapturePage != null)
            {
                frame_imageCapturePage.executeJavaScript("set_loadingCurrentPercentage(" + percent + ")");
            }
        } catch (Exception ex)
        {
            Log.info(CLASS_NAME, "Image capture issue = " + ex.toString());
        }
    }

    /**
     * Show an error notification
     * 
     * @param title
     * @param text
     */
    public static void setNotiError (String title, String text)
    {
        try
        {
            if (frame_imageCapturePage != null)
            {
                // Both strings are quoted with toJsString, e.g. setNotiDanger('Error' , 'Port
                // closed').
                frame_imageCapturePage.executeJavaScript("setNotiDanger(" + toJsString(title) + " , " + toJsString(text) + ")");
            }
        } catch (Exception ex)
        {
            Log.info(CLASS_NAME, "Image capture issue = " + ex.toString());
        }
    }

    /**
     *
     * @param args the command line arguments
     */
    public static void main (String args[])
    {
        // Only sets the Nimbus look and feel when it is installed and prints "END TEST" on the
        // event thread; it never opens the page.
        try
        {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex)
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run ()
            {
                System.out.print("END TEST");
            }
        });
    }

    /**
     * Auto capture has no toggle: it marks itself as the latest button, gives OEM engines 1 s,
     * drops an idle video tab on Museo devices, sets the labels and starts the capture. The
     * closing 800 ms sleep keeps the thread alive, so repeated clicks in that window are ignored.
     */
    public class ThreadCaptureAuto extends Thread
    {

        @Override
        public void run ()
        {
            Log.info(CLASS_NAME, ">>>>>> mJxElementBtnImgCaptureAuto is clicked <<<<<<<");

            latestCaptureButton = "btnImgCaptureAuto";

            if (mDeviceManager.isOemScanEngine())
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException ex)
                {
                    ex.printStackTrace(System.out);
                }
            }

            if (mDeviceManager.isOemScanEngine() == false)
            {
                check_toRemoveOpeningVideoTab();
            }

            setCaptureLabel_active("captureAutoLabel");
            setCaptureLabel_normal("captureOnTriggerLabel");
            setCaptureLabel_normal("captureOnDecodeLabel");
            setCaptureLabel_normal("captureVideoLabel");

            onImageCaptureAutoClicked();

            try
            {
                Thread.sleep(800);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * A second click while on-trigger is the latest button stops the capture (abort plus
     * loading-tab cleanup on Museo devices, the OEM stop command otherwise) and clears the mode.
     * Otherwise the capture starts and, on Museo devices, idle video and image-loading tabs are
     * cleaned up before the labels are set.
     */
    public class ThreadCaptureOnTrigger extends Thread
    {

        @Override
        public void run ()
        {
            Log.info(CLASS_NAME, ">>>>>> mJxElementBtnImgCaptureOnTrigger is clicked <<<<<<<");

            if (latestCaptureButton.equals("btnImgCaptureOnTrigger"))
            {
                latestCaptureButton = "";

                try
                {
                    if (mDeviceManager.isOemScanEngine() == false)
                    {
                        mReadImageTask.abortCapture();
                        onImgLoadingCancel();
                    } else
                    {
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                    }

                    mCaptureMode = "";
                } catch (Exception ex)
                {
                    ex.printStackTrace(System.out);
                }

                setCaptureLabel_normal("captureOnTriggerLabel");
            } else
            {
                latestCaptureButton = "btnImgCaptureOnTrigger";
                onImageCaptureOnTriggerClicked();

                if (mDeviceManager.isOemScanEngine() == false)
                {
                    check_toRemoveOpeningVideoTab();
                    onImgLoadingCancel();
                }

                setCaptureLabel_active("captureOnTriggerLabel");
                setCaptureLabel_normal("captureOnDecodeLabel");
                setCaptureLabel_normal("captureVideoLabel");
                setCaptureLabel_normal("captureAutoLabel");
            }

            try
            {
                Thread.sleep(800);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Same toggle logic as on-trigger, applied to on-decode capture and its label.
     */
    public class ThreadCaptureOnDecode extends Thread
    {

        @Override
        public void run ()
        {
            Log.info(CLASS_NAME, ">>>>>> mJxElementBtnImgCaptureOnDecode is clicked <<<<<<<");

            if (latestCaptureButton.equals("btnImgCaptureOnDecode"))
            {
                latestCaptureButton = "";

                try
                {
                    if (mDeviceManager.isOemScanEngine() == false)
                    {
                        mReadImageTask.abortCapture();
                        onImgLoadingCancel();
                    } else
                    {
                        mReadImageTaskOEM.turnOffImageCaptureOnOemDevice();
                    }

                    mCaptureMode = "";
                } catch (Exception ex)
                {
                    ex.printStackTrace(System.out);
                }

                setCaptureLabel_normal("captureOnDecodeLabel");
            } else
            {
                latestCaptureButton = "btnImgCaptureOnDecode";
                onImageCaptureOnDecodeClicked();
                if (mDeviceManager.isOemScanEngine() == false)
                {
                    check_toRemoveOpeningVideoTab();
                    onImgLoadingCancel();
                }

                setCaptureLabel_active("captureOnDecodeLabel");
                setCaptureLabel_normal("captureOnTriggerLabel");
                setCaptureLabel_normal("captureVideoLabel");
                setCaptureLabel_normal("captureAutoLabel");
            }

            try
            {
                Thread.sleep(800);
            } catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }
}
