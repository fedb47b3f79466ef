/*
 * Turns two downloaded XML file lists, one for config packages and one for firmware, into a
 * per-device map of PackageInfo objects with their releases. downloadZipFileList fetches a list
 * into the app-data temp folder and returns its text. loadAllAvailablePackagesFromXML parses each
 * list into PackageComponent entries keyed by server path, then groups them by a device and
 * release taken from the component name. The server paths built here are the values that
 * PackageStatusChecker later looks up in its update maps.
 */
package com.belnozo.controller.updater.service;

import com.belnozo.controller.updater.model.PackageComponent;
import com.belnozo.controller.updater.model.PackageInfo;
import com.belnozo.controller.updater.model.ReleaseInfo;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlPackageParser {

    private static final String CLASS_NAME = XmlPackageParser.class.getSimpleName();
    /**
     * May be null, in which case downloadZipFileList returns null without attempting a download.
     */
    private final HttpFileDownloader downloader;

    public XmlPackageParser(HttpFileDownloader downloader) {
        this.downloader = downloader;
    }

    public void loadAllAvailablePackagesFromXML(String packageFileList, String firmwareFileList, LinkedHashMap<String, PackageInfo> allDevicePackages) {

        try {
            Log.debug(CLASS_NAME, "Loading all available packages for immediate display from ZIP XML files...");

            // The caller's map is emptied first, so it holds only devices from this call's lists;
            // if an exception escapes later, the catch only logs and the map may be left partly
            // filled.
            allDevicePackages.clear();

            LinkedHashMap<String, PackageComponent> packageComponents = new LinkedHashMap<>();
            LinkedHashMap<String, PackageComponent> firmwareComponents = new LinkedHashMap<>();

            // Each list is parsed into its own map, so a package and a firmware with the same
            // server path cannot overwrite each other before grouping.
            parsePackageComponentsFromXML(packageFileList, packageComponents, "Package");
            parsePackageComponentsFromXML(firmwareFileList, firmwareComponents, "Firmware");

            groupComponentsIntoDevicePackages(packageComponents, firmwareComponents, allDevicePackages);

            Log.debug(CLASS_NAME, "All packages loaded for display from ZIP XMLs: " + allDevicePackages.size() + " devices");

        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error loading packages from XML files " + e.getMessage());
        }
    }

    private void parsePackageComponentsFromXML(String xmlContent, LinkedHashMap<String, PackageComponent> components, String type) {
        // A null or blank list adds nothing and is not an error, so loading still goes ahead with
        // just the other list.
        if (xmlContent == null || xmlContent.trim().isEmpty()) {
            return;
        }

        try {
            java.io.StringReader reader = new java.io.StringReader(xmlContent);
            org.dom4j.io.SAXReader saxReader = new org.dom4j.io.SAXReader();
            // Resolve no external entities or DTDs from the downloaded list
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            org.dom4j.Document doc = saxReader.read(reader);

            // Only the first fileSet in document order supplies reqDir, and every matched file is
            // prefixed with it, including files inside a later fileSet.
            org.dom4j.Element fileSetElement = (org.dom4j.Element) doc.selectSingleNode("//fileSet");
            String reqDir = "";
            if (fileSetElement != null) {
                reqDir = fileSetElement.valueOf("@reqDir");
                if (reqDir == null)
                    reqDir = "";
            }

            @SuppressWarnings("rawtypes")
            java.util.List fileElements = doc.selectNodes("//fileSet//file");

            for (Object element : fileElements) {
                org.dom4j.Element fileElement = (org.dom4j.Element) element;
                // dom4j's valueOf gives an empty string rather than null for a missing attribute,
                // so the null check below passes; a missing or non-numeric size makes
                // Long.parseLong throw, which ends the loop in the catch while earlier files stay
                // in components.
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String sizeStr = fileElement.valueOf("@size");

                if (name != null && sizeStr != null) {
                    String displayName = FilePathUtils.extractDisplayName(name, type);
                    long size = Long.parseLong(sizeStr);
                    // reqDir and name are joined with no separator added, so "pkgs/" and
                    // "DevA_rel2.zip" give "pkgs/DevA_rel2.zip"; any separator has to come from
                    // the XML itself.
                    String xmlServerPath = reqDir + name;
                    String localSavePath = FilePathUtils.constructLocalSavePath(name, type);

                    PackageComponent component = new PackageComponent(displayName, type, xmlServerPath, localSavePath, size, md5);

                    // A repeated server path replaces the earlier component but keeps the position
                    // it first had in the LinkedHashMap.
                    components.put(xmlServerPath, component);
                }
            }

            Log.debug(CLASS_NAME, "Parsed " + components.size() + " " + type + " components from XML");

        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error parsing " + type + " components from XML" + e.getMessage());
        }
    }

    private void groupComponentsIntoDevicePackages(LinkedHashMap<String, PackageComponent> packageComponents, LinkedHashMap<String, PackageComponent> firmwareComponents, LinkedHashMap<String, PackageInfo> allDevicePackages) {

        // find() takes the text before the first underscore as the device and the text after it up
        // to the first dot as the release: "DevA_rel2.zip" gives "DevA" and "rel2", and
        // "DevA_1.2.zip" gives release "1". Names without an underscore do not match and are
        // skipped.
        Pattern deviceReleasePattern = Pattern.compile("([^_]+)_([^.]+)");

        for (Map.Entry<String, PackageComponent> entry : packageComponents.entrySet()) {
            PackageComponent component = entry.getValue();

            String fileName = component.name;
            Matcher matcher = deviceReleasePattern.matcher(fileName);

            if (matcher.find()) {
                String deviceName = matcher.group(1);
                String releaseVersion = matcher.group(2);

                // computeIfAbsent creates each device once, so all releases sharing a device name
                // end up in one PackageInfo.
                PackageInfo devicePackage = allDevicePackages.computeIfAbsent(deviceName, k -> new PackageInfo(deviceName));
                ReleaseInfo release = devicePackage.getRelease(releaseVersion);

                if (release == null) {
                    release = new ReleaseInfo(releaseVersion);
                    devicePackage.addRelease(release);
                }

                // If two package components yield the same device and release, the later one in
                // map order replaces the earlier in xmlPackage.
                release.xmlPackage = component;
            }
        }

        // Runs after the package loop on the same device map, so a firmware whose device and
        // release were already seen attaches to that existing ReleaseInfo, which then holds both
        // an XML package and a firmware.
        for (Map.Entry<String, PackageComponent> entry : firmwareComponents.entrySet()) {
            PackageComponent component = entry.getValue();

            String fileName = component.name;
            Matcher matcher = deviceReleasePattern.matcher(fileName);

            if (matcher.find()) {
                String deviceName = matcher.group(1);
                String releaseVersion = matcher.group(2);

                PackageInfo devicePackage = allDevicePackages.computeIfAbsent(deviceName, k -> new PackageInfo(deviceName));
                ReleaseInfo release = devicePackage.getRelease(releaseVersion);

                if (release == null) {
                    release = new ReleaseInfo(releaseVersion);
                    devicePackage.addRelease(release);
                }

                release.firmwarePackage = component;
            }
        }

        Log.debug(CLASS_NAME, "Grouped components into " + allDevicePackages.size() + " device packages");
    }

    public String downloadZipFileList(String filename) {
        try {
            if (downloader == null) {
                return null;
            }

            // The local copy uses the platform separator under the app-data temp folder, while the
            // server path is always built with "temp/" and a forward slash.
            String tempFileName = AppDataProps.get().getAppDataPath() + java.io.File.separator + "temp" + java.io.File.separator + filename;

            downloader.downloadFileFromeServer("temp/" + filename, tempFileName);

            java.io.File tempFile = new java.io.File(tempFileName);
            // Only the file's existence is checked before it is read, and its bytes are decoded as
            // UTF-8.
            if (!tempFile.exists()) {
                return null;
            }

            byte[] encodedBytes = java.nio.file.Files.readAllBytes(tempFile.toPath());
            return new String(encodedBytes, java.nio.charset.StandardCharsets.UTF_8);

        } catch (Exception e) {
            Log.error(CLASS_NAME, "Failed to download " + filename + ": " + e.getMessage());
            return null;
        }
    }

    public String extractXmlAttribute(String xmlFragment, String attributeName) {
        try {
            int startIndex = xmlFragment.indexOf(attributeName + "=\"");
            if (startIndex == -1) {
                return "";
            }

            // Adding 2 skips the '=' and the opening quote.
            startIndex += attributeName.length() + 2;
            int endIndex = xmlFragment.indexOf("\"", startIndex);
            if (endIndex == -1) {
                return "";
            }

            return xmlFragment.substring(startIndex, endIndex);
        } catch (Exception e) {
            // A null fragment or attribute name throws inside the try and also ends up returning
            // "".
            Log.error(CLASS_NAME, "Error extracting XML attribute '" + attributeName + "' from fragment" + e.getMessage());
            return "";
        }
    }
}
