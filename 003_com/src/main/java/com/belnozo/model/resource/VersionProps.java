/*
 * A version.properties file of the update server (or its local copy) that ResourceUpdater reads,
 * naming the installer and the resource package with their versions and paths. Keys:
 * installVersion, installFilePath, installFileName, resourceVersion, resourceFilePath,
 * resourceFileName.
 */
package com.belnozo.model.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/** Contents of a version.properties file; a missing key reads as "". */
public class VersionProps {
    private final Properties props = new Properties();

    public VersionProps(String fileName) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(fileName))) {
            props.load(in);
        }
    }

    private String get(String key) {
        return props.getProperty(key, "").trim();
    }

    public String getInstallVersion() {
        return get("installVersion");
    }

    public String getInstallFilePath() {
        return get("installFilePath");
    }

    public String getInstallFileName() {
        return get("installFileName");
    }

    public String getResourceVersion() {
        return get("resourceVersion");
    }

    public String getResourceFilePath() {
        return get("resourceFilePath");
    }

    public String getResourceFileName() {
        return get("resourceFileName");
    }
}
