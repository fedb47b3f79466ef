/*
 * Used by Updater and HttpFileDownloader: the panel that shows the
 * file being downloaded and its progress (bytes written against the file size).
 */
package legacy.smart.swing.updater;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** File name label above a progress bar. */
public class FileDownloadPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Name of the file being downloaded. */
    public final JLabel fileNameLabel = new JLabel(" ");

    /** Bytes written; its maximum is the file size. */
    public final JProgressBar downloadProgress = new JProgressBar();

    public FileDownloadPane() {
        super(new BorderLayout(4, 4));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        downloadProgress.setStringPainted(true);
        add(fileNameLabel, BorderLayout.NORTH);
        add(downloadProgress, BorderLayout.CENTER);
    }
}
