package com.belnozo.controller.updater.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.updater.model.PackageComponent;
import com.belnozo.controller.updater.model.PackageInfo;
import com.belnozo.controller.updater.model.ReleaseInfo;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.HttpFileDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import legacy.smart.util.ARes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.updateserver.UpdateServer;

/**
 * The updater's package check against the update-server stand-in on 127.0.0.1: the server lists a
 * repository folder with MD5s, the checker compares it with the local copy and marks the release
 * whose file differs as available and the one that matches as up to date.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PackageStatusCheckerTest {

    @TempDir
    static Path tmp;
    static UpdateServer server;

    @BeforeAll
    static void startServer() throws Exception {
        Path root = tmp.resolve("server");
        Path repo = root.resolve("RefreshEdition/repository/data/ConfigRepository/GD4500");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("rel1.xml"), "<release id=\"1\"/>");
        Files.writeString(repo.resolve("rel2.xml"), "<release id=\"2\" new=\"yes\"/>");
        Files.createDirectories(root.resolve("RefreshEdition/repository/FirmwareFile"));
        server = UpdateServer.start(0, root.toFile(), tmp.resolve("keys").toFile());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        ARes.setString("updateServer", "localhost:" + server.port());
        ARes.setString("updateFolder", "updates");
        ARes.setString("updateGetList", "fileList.xml");
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void marksOnlyTheChangedReleaseAvailable() throws Exception {
        Path appData = tmp.resolve("appdata");
        Path local = appData.resolve("datalogic-aladdin/assets/data/ConfigRepository/GD4500");
        Files.createDirectories(local);
        Files.writeString(local.resolve("rel1.xml"), "<release id=\"1\"/>");
        Files.writeString(local.resolve("rel2.xml"), "<release id=\"2\"/>");
        AppDataProps.get().setAppDataPath(appData.toString());

        HttpFileDownloader downloader = new HttpFileDownloader();
        String packages = downloader.getServerFileList(null, "RefreshEdition/repository/data/ConfigRepository", null);
        assertTrue(packages.contains("GD4500/rel2.xml"), packages);
        String firmware = downloader.getServerFileList(null, "RefreshEdition/repository/FirmwareFile", null);
        String noZips = "<fileSet reqDir=\"RefreshEdition/repository/zip/\"></fileSet>";

        PackageInfo device = new PackageInfo("GD4500");
        device.addRelease(release("1", "RefreshEdition/repository/data/ConfigRepository/GD4500/rel1.xml"));
        device.addRelease(release("2", "RefreshEdition/repository/data/ConfigRepository/GD4500/rel2.xml"));
        LinkedHashMap<String, PackageInfo> all = new LinkedHashMap<>();
        all.put(device.deviceName, device);
        LinkedHashMap<String, PackageInfo> changed = new LinkedHashMap<>();

        PackageStatusChecker checker = new PackageStatusChecker();
        checker.checkDevicePackagesSequentially(new StringBuffer(packages), noZips, new StringBuffer(firmware), noZips, all, changed);

        assertNotNull(checker.fileToUpdateGeneralPackages);
        assertEquals("up-to-date", device.getRelease("1").xmlPackage.status);
        assertEquals("available", device.getRelease("2").xmlPackage.status);
        assertEquals("available", device.getStatus());
        assertTrue(changed.containsKey("GD4500"));
    }

    @Test
    void downloadsAFileTheListNamed() throws Exception {
        File save = tmp.resolve("download/rel2.xml").toFile();
        new HttpFileDownloader().downloadFileFromeServer("RefreshEdition/repository/data/ConfigRepository/GD4500/rel2.xml", save.getPath());
        assertEquals("<release id=\"2\" new=\"yes\"/>", Files.readString(save.toPath(), StandardCharsets.UTF_8));
        File missing = tmp.resolve("download/none.xml").toFile();
        new HttpFileDownloader().downloadFileFromeServer("RefreshEdition/repository/none.xml", missing.getPath());
        assertFalse(missing.length() > 0);
    }

    private static ReleaseInfo release(String id, String serverPath) {
        ReleaseInfo r = new ReleaseInfo(id);
        r.xmlPackage = new PackageComponent("config " + id, "xml", serverPath, "", 0, "");
        return r;
    }
}
