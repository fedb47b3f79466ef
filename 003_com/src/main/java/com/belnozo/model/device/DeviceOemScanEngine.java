package com.belnozo.model.device;

import com.belnozo.model.data.dto.ReadWriteResult;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jssc.SerialPort;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;

/**
 * Contains all methods to manage OemScanEngine devices.
 *
 *
 */
public class DeviceOemScanEngine extends DeviceMuseo {

    //logger name
    private static final String CLASS_NAME = DeviceOemScanEngine.class.getSimpleName();
    private File customDir;
    private String workingPath;

    public DeviceOemScanEngine() {

        String customDirPath = AppDataProps.get().getAppDataPath() + File.separator + "temp";
        customDir = new File(customDirPath);
        if (customDir.exists()) {
            Log.info(CLASS_NAME, "" + customDir + " already exists");
        } else if (customDir.mkdirs()) {
            Log.info(CLASS_NAME, "" + customDir + " was created");
        } else {
            Log.info(CLASS_NAME, "" + customDir + " was not created");
        }
        workingPath = customDirPath + File.separator;
        workingPath = workingPath.replace(File.separator, "\\\\");
    }

    /**
     *
     * Read the ULE script from the connected OEM device and pass it to the
     * web page.
     *
     * @return 1 on success, -1 on failure
     */
    public int readULEFromDeviceOEM(Frame frame, AngularProgressMonitorInterface monitor, SerialPort comPort) {

        try {
            String fileName = "tempDownloadJSFile";

            if (customDir.exists()) {
                Log.info(CLASS_NAME, "" + customDir + " already exists");
            } else if (customDir.mkdirs()) {
                Log.info(CLASS_NAME, "" + customDir + " was created");
            } else {
                Log.info(CLASS_NAME, "" + customDir + " was not created");
            }

            int result = DespHandler.despDownloadJsFile(comPort, workingPath, fileName);

            if (result == -1) {
                throw new Exception("despDownloadJsFile failed");
            }

            String fileDownloadPath = workingPath.replace("\\\\", File.separator) + File.separator + fileName + ".js";
            String content = readFile(fileDownloadPath, StandardCharsets.UTF_8);

            //Escape the text so it can be used as a JavaScript string literal.
            String ule = toHTML(content);

            String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setUleScript(";
            exeScript += "\"" + ule + "\"";
            exeScript += ",false)" + "});";

            frame.executeJavaScript(exeScript);

            deleteTempJsFilePath(fileName);

            return 1;
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return -1;
        }
    }

    /**
     *
     * Write ULE script to the connected OEM device
     *
     * @param ule
     * @return 1 on success, -1 on failure
     */
    public int writeULEToDeviceOEM(Frame frame, AngularProgressMonitorInterface monitor, SerialPort comPort, String ule) {

        try {

            String fileName = "tempUploadJSFile";

            if (customDir.exists()) {
                Log.info(CLASS_NAME, "" + customDir + " already exists");
            } else if (customDir.mkdirs()) {
                Log.info(CLASS_NAME, "" + customDir + " was created");
            } else {
                Log.info(CLASS_NAME, "" + customDir + " was not created");
            }

            String fileUploadPath = workingPath.replace("\\\\", File.separator) + File.separator + fileName + ".js";
            Files.write(Paths.get(fileUploadPath), ule.getBytes(StandardCharsets.UTF_8));

            int result = DespHandler.despUploadJsFile(comPort, workingPath, fileName);

            if (result == -1) {
                throw new Exception("despUploadJsFile failed");
            }

            deleteTempJsFilePath(fileName);

            return 1;
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return -1;
        }

    }

    private void deleteTempJsFilePath(String fileName) {
        String filePath = workingPath.replace("\\\\", File.separator) + File.separator + fileName + ".js";
        File file = new File(filePath);
        file.delete();
    }

    private static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    private String toHTML(String string) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if ((ch >= '\u0000' && ch <= '\u001F')
                            || (ch >= '\u007F' && ch <= '\u009F')
                            || (ch >= '\u2000' && ch <= '\u20FF')) {
                        String ss = Integer.toHexString(ch);
                        sb.append("\\u");
                        for (int k = 0; k < 4 - ss.length(); k++) {
                            sb.append('0');
                        }
                        sb.append(ss.toUpperCase());
                    }
                    else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public ReadWriteResult readAllConfigFromDevice(Frame frame, AngularProgressMonitorInterface monitor) throws Exception {

        readAllConfigFromDeviceExceptULE(frame, monitor);

        return new ReadWriteResult(true, false);
    }

    public String readAllConfigFromDeviceWithRemote(Frame frame, AngularProgressMonitorInterface monitor) throws Exception {

        return readAllConfigFromDeviceExceptULEWithRemote(frame, monitor);

    }

    /**
     * Check OEM SW if it is newer or not, return true when SW is newer.
     *
     * @return true when the firmware release is newer than the reference one
     */
    public boolean checkNewerOemSw(DeviceManager mDeviceMuseo) {
        boolean newerSw = false;
        String oemSwRelease = mDeviceMuseo.getDeviceId().getFirmwareRelease();
        String oemModel = mDeviceMuseo.getDeviceId().getProductName();

        String[] oemSwReleaseArray = oemSwRelease.split("\\.");
        int oemSwReleaseToCompare[] = {2, 5, 0, 2};

        if (oemModel.equals("DSM0400")) {
            for (int i = 1; i < oemSwReleaseArray.length; i++) {
                if (Integer.valueOf(oemSwReleaseArray[i]) > oemSwReleaseToCompare[i - 1]) {
                    newerSw = true;
                    break;
                } else if (Integer.valueOf(oemSwReleaseArray[i]) < oemSwReleaseToCompare[i - 1]) {
                    newerSw = false;
                    break;
                }

            }
        } else if (oemModel.equals("DB0431")) {
            for (int i = 1; i < oemSwReleaseArray.length; i++) {
                if (Integer.valueOf(oemSwReleaseArray[i]) > oemSwReleaseToCompare[i - 1]) {
                    newerSw = true;
                    break;
                } else if (Integer.valueOf(oemSwReleaseArray[i]) < oemSwReleaseToCompare[i - 1]) {
                    newerSw = false;
                    break;
                }

            }
        }

        return newerSw;

    }
}
