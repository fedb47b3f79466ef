package com.belnozo.controller.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.controller.updater.model.PackageComponent;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.run.MainClass;
import com.belnozo.utilities.HttpFileDownloader;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import legacy.smart.util.ARes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.updateserver.UpdateServer;

/**
 * The package check of a Linux install against the update-server stand-in on 127.0.0.1: a newer
 * configuration release on the server is ready to download, and once downloaded (and unpacked)
 * it is up to date.
 */
class ResourceUpdaterTest {

    @TempDir
    Path tmp;

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aNewerReleaseIsReadyToDownloadAndUpToDateOnceDownloaded() throws Exception {
        // the server folder: the version file, the release (its files and its zip) and the lists
        Path root = tmp.resolve("server");
        Path repo = root.resolve("RefreshEdition/repository");
        String config = "<configuration model=\"GD4500\" release=\"rel2\"/>";
        Files.createDirectories(repo.resolve("data/ConfigRepository/GD4500_rel2"));
        Files.writeString(repo.resolve("data/ConfigRepository/GD4500_rel2/config_GD4500_rel2.xml"), config);
        Files.createDirectories(repo.resolve("zip"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(repo.resolve("zip/GD4500_rel2.zip")))) {
            zip.putNextEntry(new ZipEntry("GD4500_rel2/config_GD4500_rel2.xml"));
            zip.write(config.getBytes());
        }
        Files.createDirectories(root.resolve("updates/repository"));
        Files.writeString(root.resolve("updates/repository/versionLinux.properties"),
                "installVersion=1.0.0\nresourceVersion=1.1.0\nresourceFilePath=RefreshEdition/repository/zip\nresourceFileName=*.*\n");
        UpdateServer server = UpdateServer.start(0, root.toFile(), tmp.resolve("keys").toFile());
        String os = MainClass.currentOs;
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            ARes.setString("updateServer", "localhost:" + server.port());
            ARes.setString("updateFolder", "updates");
            ARes.setString("updateGetList", "fileList.xml");
            // each md5 list is the stand-in's list of its folder
            for (String[] list : new String[][] { { "md5ZipFile.xml", "zip" }, { "md5ZipFirmware.xml", "zipFirmware" },
                    { "md5CheckConfigRepository.xml", "data/ConfigRepository" }, { "md5CheckFirmware.xml", "FirmwareFile" },
                    { "md5CheckAssets.xml", "assets" }, { "md5CheckHelpAndOtherConfig.xml", "data/help" } }) {
                Files.writeString(repo.resolve(list[0]), new HttpFileDownloader().getServerFileList(null, "RefreshEdition/repository/" + list[1], null));
            }

            // the install: the resources of the release before
            Path appData = tmp.resolve("appdata");
            Path local = Files.createDirectories(appData.resolve("datalogic-aladdin/assets/data/ConfigRepository"));
            Files.createDirectories(appData.resolve("resource"));
            Files.writeString(appData.resolve("resource/versionLinux.properties"), "installVersion=1.0.0\nresourceVersion=1.0.0\n");
            AppDataProps.get().setAppDataPath(appData.toString());
            // a fresh updater of a Linux install (another test may have made one)
            MainClass.currentOs = MainClass.LINUX_OS;
            Field instance = ResourceUpdater.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            ResourceUpdater updater = ResourceUpdater.getInstance();

            check(updater);
            assertEquals("PACKAGE_READY_TO_DOWNLOAD", updater.getPackagesStatus());
            PackageComponent rel2 = updater.allDevicePackages.get("GD4500").getRelease("rel2").xmlPackage;
            assertEquals("available", rel2.status);

            // the release picked on the package updater page is downloaded and unpacked
            LinkedHashMap<String, Vector> picked = new LinkedHashMap<>();
            picked.put(rel2.xmlServerPath, new Vector<>(List.of(rel2.name, rel2.md5, String.valueOf(rel2.size), rel2.localSavePath)));
            updater.setSelectedPackagesForDownload(picked, null);
            updater.downloadSelectedPackagesFromServer();
            Path unpacked = local.resolve("GD4500_rel2/config_GD4500_rel2.xml");
            for (int i = 0; i < 100 && (!Files.exists(unpacked) || Files.exists(local.resolve("GD4500_rel2.zip"))); i++) {
                Thread.sleep(100);
            }
            assertEquals(config, Files.readString(unpacked));

            check(updater);
            assertEquals("PACKAGE_UP_TO_DATE", updater.getPackagesStatus());
            assertEquals("up-to-date", updater.allDevicePackages.get("GD4500").getRelease("rel2").xmlPackage.status);
        } finally {
            MainClass.currentOs = os;
            server.stop();
        }
    }

    @Test
    void aVersionWithOneMoreNumberIsNewer() {
        assertTrue(ResourceUpdater.getInstance().checkNewerVersion("1.0.0", "1.0.0.1"));
    }

    /** One package check, as the page's Check button starts it. */
    private static void check(ResourceUpdater updater) throws Exception {
        updater.startToCheckUpdate = true;
        updater.startSearchingFile(false, false, false, true);
        updater.getCurrentSearchingTask().join(30000);
        assertFalse(updater.isCheckingInProgress());
    }
}
