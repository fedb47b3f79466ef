/*
 * Static helpers that drive a device over a serial port through the Desp library: reading and
 * setting properties, capturing images and moving JS files both ways. Each call builds its own
 * Desp object, and this class keeps no state between calls. Around every image download the
 * capture methods set readImageTaskOEM.oemImageProcess to true and then back to false. The trigger
 * and decode capture methods poll until a download succeeds or the ImageCapturePage reports a
 * changed button or changed parameters.
 */
package com.belnozo.model.device;

import JavaDespLibrary.Desp;

import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.ImageCapturePage;

import jssc.SerialPort;

public class DespHandler {

    private static final String CLASS_NAME = DespHandler.class.getSimpleName();

    //Support Code for Single Trigger mode///
    //Property of Image Channel transmission mode
    private static final int PROPERTY_ImageChannel_TxMode = 12044;
    //Values of Image Channel transmission mode
    //No transmission
    private static final int TxMode_NO_TX = 0;
    //Complete Movie
    private static final int TxMode_COMPLETE_MOVIE = 1;
    //All processed
    private static final int TxMode_ALL_PROCESSED = 2;
    //Only not decoded
    private static final int TxMode_ONLY_NOT_DECODED = 3;
    //Only decoded
    private static final int TxMode_ONLY_DECODED = 4;
    //All
    private static final int TxMode_ALL = 5;
    //Only misdecoded
    private static final int TxMode_ONLY_MISDECODED = 6;
    // Property of Scan Mode
    private static final int PROPERTY_OperativeMode_ScanMode = 26900;
    // Value of Scan mode
    // Single Trigger mode
    private static final int VALUE_OperativeMode_ScanMode_TriggerSingle = 0;
    //Turn on Trigger
    private static final int Trigger_Enable = 1;
    //Turn off Trigger
    private static final int Trigger_Disable = 0;
    
    /*
    * DESP Lib (Low Level)
     */
// Scanner Property

    public static void despConfigureProperty(SerialPort comPort, int id, int value) {

        Desp desp = new Desp();
        // Set the given property
        if ((desp.DespSetProperty(id, value, comPort)) == -1) {
            // A -1 result is only logged; the caller gets no return value or exception to tell it
            // the set failed.
            Log.info(CLASS_NAME, "despConfigureProperty Failed");
        }
    }

    /**
     * Returns the library's result as is, without checking it.
     */
    public static int despGetProperty(SerialPort comPort, int id) {
        Desp desp = new Desp();
        return desp.DespGetProperty(id, comPort);
    }

    //Scanner Image Capture
    public static String despCaptureAutoImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {

        Desp desp = new Desp();
        // The path comes from the image type plus a mode tag, so each capture mode names its files
        // apart.
        String filePath = ReadImageTaskOEM.generateImageFilePath(imageType, "CaptureAuto");

        //Turn on oemImageProcess
        readImageTaskOEM.oemImageProcess = true;

        // Captures Image
        Log.info(CLASS_NAME, "DespImageDownloadxAladdin Start!!\n");
        // There is a single attempt with the trigger enabled and TxMode_ALL. The path is returned
        // only if the download returned 1, and an empty string otherwise.
        if ((desp.DespImageDownloadxAladdin(Trigger_Enable, TxMode_ALL, filePath, comPort)) == 1) {
            Log.info(CLASS_NAME, "DespImageDownloadxAladdin Success!!\n");
        } else {
            filePath = "";
        }

        //Turn off oemImageProcess
        readImageTaskOEM.oemImageProcess = false;

        return filePath;
    }

    public static String despCaptureOnTriggerImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {

        String filePath = "";

        Desp desp = new Desp();

        // The loop ends on a successful download, when latestCaptureButton stops being the
        // on-trigger button, or when the page flags changed capture parameters.
        boolean checkFinish = false;
        // Poll for an image until one is downloaded or the capture mode changes
        while (!checkFinish && imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnTrigger")
                && !imageCapturePage.changedImageCapturesParameters) {

            // Every attempt gets a freshly generated path, and only a successful one is kept.
            String tempFilePath = ReadImageTaskOEM.generateImageFilePath(imageType, "CaptureOnTrigger");

            //Turn on oemImageProcess
            readImageTaskOEM.oemImageProcess = true;
            if ((desp.DespImageDownloadxAladdin(Trigger_Disable, TxMode_ALL, tempFilePath, comPort)) == 1) {
                filePath = tempFilePath;
                checkFinish = true;
            }

            //Turn off oemImageProcess
            readImageTaskOEM.oemImageProcess = false;

            // Attempts are spaced 300 ms apart. An interrupt is logged and ends polling.
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                Thread.currentThread().interrupt();
                break;
            }
        }
        // This is an empty string when the loop ended because the page state changed and not
        // because a download succeeded.
        return filePath;

    }

    public static String[] despCaptureOnDecodeImage(SerialPort comPort, ImageCapturePage imageCapturePage, String imageType, ReadImageTaskOEM readImageTaskOEM) {

        String filePath = "";

        Desp desp = new Desp();

        boolean checkFinish = false;
        // Poll for a decoded image until one is downloaded or the capture mode changes
        while (!checkFinish && imageCapturePage.latestCaptureButton.equals("btnImgCaptureOnDecode")
                && !imageCapturePage.changedImageCapturesParameters) {

            String tempFilePath = ReadImageTaskOEM.generateImageFilePath(imageType, "CaptureOnDecode");

            //Turn on oemImageProcess
            readImageTaskOEM.oemImageProcess = true;
            // Same polling as the on-trigger capture, but it asks for TxMode_ONLY_DECODED
            // transmission.
            if ((desp.DespImageDownloadxAladdin(Trigger_Disable, TxMode_ONLY_DECODED, tempFilePath, comPort)) == 1) {
                filePath = tempFilePath;
                checkFinish = true;
            }

            //Turn off oemImageProcess
            readImageTaskOEM.oemImageProcess = false;

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The label is read from the library's static result field after the loop, even when no
        // download succeeded.
        String decodedLabel = Desp.result;

        // A two-element array: the image path (possibly empty) first, then the decoded label.
        return new String[]{filePath, decodedLabel};

    }

    public static int despDownloadJsFile(SerialPort comPort, String filePath, String fileName) {

        Desp desp = new Desp();

        // The library result is passed back unchanged; the callers in DeviceOemScanEngine treat -1
        // as failure.
        int result = desp.DespJSDownloadxAladdin(filePath, fileName, comPort);

        return result;
    }

    public static int despUploadJsFile(SerialPort comPort, String filePath, String fileName) {

        Desp desp = new Desp();

        // Returns the library result unchanged; the caller in DeviceOemScanEngine treats -1 as
        // failure.
        int result = desp.DespJSUploadxAladdin(filePath, fileName, comPort);

        return result;
    }

}
