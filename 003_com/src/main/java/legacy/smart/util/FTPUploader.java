/*
 * Used by FwuTab and Upgrade: uploads firmware files to a
 * scanner's FTP server over Ethernet, with commons-net.
 */
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** FTP upload to a device. */
public class FTPUploader {
    private final FTPClient ftp = new FTPClient();

    public FTPUploader(String host, String user, String password) throws IOException {
        ftp.connect(host);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("FTP server refused the connection: " + host);
        }
        if (!ftp.login(user, password)) {
            ftp.disconnect();
            throw new IOException("FTP login refused on " + host);
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
    }

    /** Uploads localFile as hostDir + remoteName. */
    public void uploadFile(File localFile, String remoteName, String hostDir) throws IOException {
        try (InputStream in = Files.newInputStream(localFile.toPath())) {
            if (!ftp.storeFile(hostDir + remoteName, in)) {
                throw new IOException("FTP upload failed: " + remoteName + " (" + ftp.getReplyString() + ")");
            }
        }
    }

    public void uploadFile(String localFile, String remoteName, String hostDir) throws IOException {
        uploadFile(new File(localFile), remoteName, hostDir);
    }

    public void disconnect() {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
