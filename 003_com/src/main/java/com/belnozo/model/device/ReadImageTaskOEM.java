/*
 * Drives image capture on a serial-connected OEM scanner through DespHandler property reads and
 * writes on one SerialPort. The constructor caches contrast, brightness and image format, and
 * forces single-trigger scan mode, a skip-image count of 3 and one auto-capture image, keeping the
 * prior values so resetOrignalOperativeMode can write them back. Every public operation first
 * polls until oemImageProcess is false, then talks to the device. Auto capture runs on the
 * caller's thread and hands one file to the ImageCapturePage. Trigger and decode capture start a
 * worker thread that keeps capturing while the page's latestCaptureButton still names that mode,
 * and oemImageTaskComplete stays false while a capture task runs.
 */
package com.belnozo.model.device;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import java.io.File;
import java.time.LocalDateTime;

import jssc.SerialPort;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;

/**
 * Perform the Capture image on the Oem device.
 * Perform the Update parameters on the Capture Images.
 */
public class ReadImageTaskOEM {

    private static final String CLASS_NAME = ReadImageTaskOEM.class.getSimpleName();
    /**
     * Static, so every instance shares one page; each constructor call replaces it for all
     * instances and their worker threads.
     */
    private static ImageCapturePage imageCapturePage = null;
    private SerialPort comPort = null;

    // use to operate the capture and show images one by one after complete each capture.
    public volatile boolean oemImageProcess = false;

    // set true: when any image capturing function finishes before starting it again.
    public boolean oemImageTaskComplete = true;

    /**
     * Cached device values, compared in setContrastAndBrightness so unchanged values are not sent
     * again; they stay 0 if the constructor's read fails.
     */
    private int contrastValue = 0;
    private int brightnessValue = 0;

    // Use to get image capture image format.
    private String imageType = "jpg";

    private static final int PROPERTY_ImageFormatter_ImageContrastValue = 0x68B4;
    private static final int PROPERTY_ImageFormatter_ImageBrightnessValue = 0x68B5;

    private static final int PROPERTY_NumberOfAutoCaptureImage = 0x2F0D;

    private static final int PROPERTY_ImageChannel_TxMode = 0x2F0C;

    // Transmission modes
    private static final int TxMode_NO_TX = 0;
    private static final int TxMode_COMPLETE_MOVIE = 1;
    private static final int TxMode_ALL_PROCESSED = 2;
    private static final int TxMode_ONLY_NOT_DECODED = 3;
    private static final int TxMode_ONLY_DECODED = 4;
    private static final int TxMode_ALL = 5;
    private static final int TxMode_ONLY_MISDECODED = 6;

    private static final int PROPERTY_OperativeMode_ScanMode = 0x6914;
    private static final int VALUE_OperativeMode_ScanMode_TriggerSingle = 0x0000;

    private static final int PROPERTY_SkipImageNumber = 0x59D8;
    private static final int VALUE_SkipImageNumber = 3;

    private static int PROPERTY_ImageFormatter_ImageFormat = 0x68B1;

    /**
     * Device values read before the constructor overrode them; if an earlier read throws, the
     * later ones are not read and resetOrignalOperativeMode does not write them back.
     */
    private int valueOrignalOperativeMode;
    private int valueOrignalSkipImageNumber;
    private int valueOrignalNumberOfAutoCaptureImage;
    private boolean orignalOperativeModeRead, orignalSkipImageNumberRead, orignalNumberOfAutoCaptureImageRead;

    /**
     * The cast runs before the try, so a Connection that is not an HHRSerial throws
     * ClassCastException out of the constructor instead of being logged.
     */
    public ReadImageTaskOEM(ImageCapturePage _imageCapturePage, Connection connection) {
        imageCapturePage = _imageCapturePage;

        HHRSerial deviceOemConnection = (HHRSerial) connection;
        SerialPort deviceOemSerialPort = deviceOemConnection.getSerialPort();

        comPort = deviceOemSerialPort;

        // The first failing read or write ends all remaining setup steps, and the failure is only
        // logged.
        try {
            contrastValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageContrastValue);
            brightnessValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageBrightnessValue);

            int imageTypeNumber = DespHandler.despGetProperty(comPort, PROPERTY_ImageFormatter_ImageFormat);
            // Format number 1 gives jpg and 2 gives bmp; any other number keeps the default jpg.
            if (imageTypeNumber == 1) {
                imageType = "jpg";
            } else if (imageTypeNumber == 2) {
                imageType = "bmp";
            }

            // Operative mode - Trigger Mode
            valueOrignalOperativeMode = DespHandler.despGetProperty(comPort, PROPERTY_OperativeMode_ScanMode);
            orignalOperativeModeRead = true;

            // Writes only when the value differs, so an already single-trigger device gets no
            // extra serial command.
            if (valueOrignalOperativeMode != VALUE_OperativeMode_ScanMode_TriggerSingle) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_OperativeMode_ScanMode, VALUE_OperativeMode_ScanMode_TriggerSingle);
            }

            //Skip Image Number
            valueOrignalSkipImageNumber = DespHandler.despGetProperty(comPort, PROPERTY_SkipImageNumber);
            orignalSkipImageNumberRead = true;
            if (valueOrignalSkipImageNumber != VALUE_SkipImageNumber) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_SkipImageNumber, VALUE_SkipImageNumber);
            }

            //Set Number Of AutoCaptureImage
            valueOrignalNumberOfAutoCaptureImage = DespHandler.despGetProperty(comPort, PROPERTY_NumberOfAutoCaptureImage);
            orignalNumberOfAutoCaptureImageRead = true;
            // Forces a single image per auto capture, matching the one file captureAutoImage adds
            // to the page.
            if (valueOrignalNumberOfAutoCaptureImage != 1) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_NumberOfAutoCaptureImage, 1);
            }

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * Restore orignal operative mode.
     */
    public void resetOrignalOperativeMode() {
        try {
            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            // Re-reads each property from the device instead of trusting a cache, so only
            // properties that differ now are written back.
            int currentValueOfOperativeMode = DespHandler.despGetProperty(comPort, PROPERTY_OperativeMode_ScanMode);

            if (orignalOperativeModeRead && currentValueOfOperativeMode != valueOrignalOperativeMode) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_OperativeMode_ScanMode, valueOrignalOperativeMode);
            }

            int currentValueOfSkipImageNumber = DespHandler.despGetProperty(comPort, PROPERTY_SkipImageNumber);

            if (orignalSkipImageNumberRead && currentValueOfSkipImageNumber != valueOrignalSkipImageNumber) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_SkipImageNumber, valueOrignalSkipImageNumber);
            }

            int currentValueOfNumberOfAutoCaptureImage = DespHandler.despGetProperty(comPort, PROPERTY_NumberOfAutoCaptureImage);

            if (orignalNumberOfAutoCaptureImageRead && currentValueOfNumberOfAutoCaptureImage != valueOrignalNumberOfAutoCaptureImage) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_NumberOfAutoCaptureImage, valueOrignalNumberOfAutoCaptureImage);
            }

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }

    }

    /**
     * Used to set value of Contrast and Brightness in device.
     *
     * @param latestContrastValue  contrast value to set in device
     * @param latestBrightnessValue brightness value to set in device
     */
    public void setContrastAndBrightness(int latestContrastValue, int latestBrightnessValue) {

        try {

            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            //checking value of contrast is change or not so not to send the same value again.
            if (contrastValue != latestContrastValue) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_ImageFormatter_ImageContrastValue, latestContrastValue);
                contrastValue = latestContrastValue;
            }

            //checking value of brightness is change or not so not to send the same value again.
            if (brightnessValue != latestBrightnessValue) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_ImageFormatter_ImageBrightnessValue, latestBrightnessValue);
                brightnessValue = latestBrightnessValue;
            }

            // Cleared only after both writes succeed; if a write throws, the page flag stays true.
            imageCapturePage.changedImageCapturesParameters = false;

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    public int getContrast() {
        return contrastValue;
    }

    public int getBrightness() {
        return brightnessValue;
    }

    /**
     * Switches the image channel to TxMode_NO_TX so the device stops sending images;
     * captureAutoImage calls this after every capture.
     */
    public void turnOffImageCaptureOnOemDevice() {
        try {
            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_NO_TX);
        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    public void captureAutoImage() {
        try {
            // Set before the wait, so callers see the task as busy even while it is still waiting
            // on oemImageProcess.
            oemImageTaskComplete = false;

            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            int currentValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode);
            if (currentValue != TxMode_ALL) {
                DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ALL);
            }

            // Runs before every capture so any parameter change on the page is applied ahead of
            // the image.
            imageCapturePage.updateImageCapturesParameters();

            // The ImageCapturePage and this instance are passed in so DespHandler can reach both
            // during the capture.
            String filepath = DespHandler.despCaptureAutoImage(comPort, imageCapturePage, imageType, this);
            // Transmission is turned off before the file reaches the page; this call polls
            // oemImageProcess again.
            turnOffImageCaptureOnOemDevice();

            imageCapturePage.addImageOEM(filepath, "");

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        } finally {
            // Reset in finally, so a failed capture still marks the task complete.
            oemImageTaskComplete = true;
        }
    }

    /**
     * Returns as soon as the worker thread starts; the thread, not this method, sets
     * oemImageTaskComplete.
     */
    public void captureOnTriggerImage() {
        try {

            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            Runnable r = new ImageCaptureOnTriggerRunnable(this);
            new Thread(r).start();

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }

    }

    public void captureOnDecodeImage() {

        try {

            // wait until the current image process finishes.
            while (oemImageProcess) {
                Thread.sleep(300);
            }

            Runnable r = new ImageCaptureOnDecodeRunnable(this);
            new Thread(r).start();

        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }

    }

    /**
     * Inner class, so it reads the outer comPort, imageType and imageCapturePage directly; the
     * stored instance is only passed on to DespHandler.
     */
    private class ImageCaptureOnTriggerRunnable implements Runnable {

        ReadImageTaskOEM readImageTaskOEM = null;

        public ImageCaptureOnTriggerRunnable(ReadImageTaskOEM _readImageTaskOEM) {
            readImageTaskOEM = _readImageTaskOEM;
        }

        @Override
        public void run() {
            try {
                oemImageTaskComplete = false;

                int currentValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode);
                if (currentValue != TxMode_ALL) {
                    DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ALL);
                }

                // The loop ends when the page's latestCaptureButton changes to another value, when
                // the thread is interrupted, or when an exception sends control to the catch.
                while (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnTrigger") && !Thread.currentThread().isInterrupted()) {
                    imageCapturePage.updateImageCapturesParameters();

                    String filepath = DespHandler.despCaptureOnTriggerImage(comPort, imageCapturePage, imageType, readImageTaskOEM);

                    // An empty path means no image was produced this round, so nothing is added to
                    // the page.
                    if (!filepath.equals("")) {
                        imageCapturePage.addImageOEM(filepath, "");
                    }

                }
            } catch (Exception ex) {
                Log.info(CLASS_NAME, ex.toString());
            } finally {
                oemImageTaskComplete = true;
            }

        }
    }

    private class ImageCaptureOnDecodeRunnable implements Runnable {

        ReadImageTaskOEM readImageTaskOEM = null;

        public ImageCaptureOnDecodeRunnable(ReadImageTaskOEM _readImageTaskOEM) {
            readImageTaskOEM = _readImageTaskOEM;
        }

        @Override
        public void run() {
            try {
                oemImageTaskComplete = false;

                int currentValue = DespHandler.despGetProperty(comPort, PROPERTY_ImageChannel_TxMode);
                // Decode mode uses TxMode_ONLY_DECODED so the device transmits only images that
                // decoded.
                if (currentValue != TxMode_ONLY_DECODED) {
                    DespHandler.despConfigureProperty(comPort, PROPERTY_ImageChannel_TxMode, TxMode_ONLY_DECODED);
                }

                while (imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnDecode") && !Thread.currentThread().isInterrupted()) {
                    imageCapturePage.updateImageCapturesParameters();

                    // result[0] is the image path and result[1] is passed as the second argument
                    // of addImageOEM.
                    String[] result = DespHandler.despCaptureOnDecodeImage(comPort, imageCapturePage, imageType, readImageTaskOEM);

                    if (!result[0].equals("")) {
                        imageCapturePage.addImageOEM(result[0], result[1]);
                    }

                }
            } catch (Exception ex) {
                Log.info(CLASS_NAME, ex.toString());
            } finally {
                oemImageTaskComplete = true;
            }

        }
    }

    /**
     * Generate path and file name of image for image capture.
     *
     * @param fileExtension image format of the capture
     * @param captureMode capture mode used as file name prefix
     * @return filePath
     */
    public static String generateImageFilePath(String fileExtension, String captureMode) {

        String extension = "";
        // A null fileExtension makes the String switch throw NullPointerException; "jpg" maps to
        // ".jpeg", "raw" also to ".bmp", and "jpg2000" or any unknown value leaves no extension.
        switch (fileExtension) {
            case "jpg":
                extension = ".jpeg";
                break;
            case "bmp":
                extension = ".bmp";
                break;
            case "raw":
                extension = ".bmp";
                break;
            case "tiff":
                extension = ".tif";
                break;
            case "jpg2000":
                break;
            default:
                break;
        }

        String filename = "";
        String imgTime = getTimeString();
        // Modes other than the three listed get no prefix; for example, "CaptureOnTrigger" with
        // "bmp" gives T_ plus the time string plus ".bmp".
        switch (captureMode) {
            case "CaptureAuto":
                filename = "A_";
                break;
            case "CaptureOnTrigger":
                filename = "T_";
                break;
            case "CaptureOnDecode":
                filename = "D_";
                break;
            default:
                break;
        }
        filename = filename + imgTime;

        // The folder is created on demand under the app data path; if mkdirs fails, this is only
        // logged and the path is still returned.
        String path = AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + "images";
        File customDir = new File(path);
        if (!customDir.exists()) {
            if (customDir.mkdirs()) {
                Log.info(CLASS_NAME, customDir + " was created");
            } else {
                Log.info(CLASS_NAME, customDir + " was not created");
            }
        }

        String filePath = customDir + File.separator + filename + extension;

        // escape the backslashes in the path.
        filePath = filePath.replace("\\", "\\\\");

        return filePath;
    }

    /**
     * Provide a time stamp of year, month, day, hour, minute, second and millisecond, zero padded.
     *
     * @return time string
     */
    public static String getTimeString() {

        LocalDateTime t = LocalDateTime.now();
        // Fields are joined with no separators but zero padded; for example, month 3, day 7, hour 9,
        // minute 5, second 30 and millisecond 12 add the digits 0307090530012 after the year.
        final String s = String.format("%04d%02d%02d%02d%02d%02d%03d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);

        return s;
    }

}
