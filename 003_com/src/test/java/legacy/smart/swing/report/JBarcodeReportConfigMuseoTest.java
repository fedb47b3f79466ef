package legacy.smart.swing.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.device.DeviceId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.remote.AladdinMultiServerTest;
import legacy.smart.util.VelocityHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xhtmlrenderer.simple.PDFRenderer;

/** The configuration of the stand-in scanner as printable barcodes, rendered to PDF. */
class JBarcodeReportConfigMuseoTest {

    @TempDir
    Path dir;

    @Test
    void changedParametersBecomeBarcodesInThePdf() throws Exception {
        AladdinMultiServerTest.prepareAppData(dir);
        int port = AladdinMultiServerTest.startScanner();
        List<?> found = Connection.searchDevice("ETHERNET:127.0.0.1:" + port);
        DeviceId id = (DeviceId) found.get(0);
        DeviceManager dm = new DeviceManager(id.getDevice(), id.getXml());
        DeviceManagerList.get().addDeviceManager(dm);
        try {
            dm.readConfiguration();
            dm.readAllParam();
            VelocityHelper.init();

            JBarcodeReportConfigMuseo report = new JBarcodeReportConfigMuseo(null, dm);
            String html = Files.readString(report.getHtml().toPath());
            // the device's interface (Ethernet, not the default) is one of the codes to print
            assertTrue(html.contains("Interface"), html);

            File pdf = dir.resolve("report.pdf").toFile();
            PDFRenderer.renderToPDF(report.getHtml().toURI().toURL().toExternalForm(), pdf.toString());
            byte[] bytes = Files.readAllBytes(pdf.toPath());
            assertEquals("%PDF", new String(bytes, 0, 4, "ISO-8859-1"));
            assertTrue(bytes.length > 1000);
        } finally {
            DeviceManagerList.get().removeDeviceManger(dm);
        }
    }
}
