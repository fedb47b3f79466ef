/*
 * Used by ImageVisualizer: prints an image on one page, scaled to
 * fit the printable area, after the user's print dialog.
 */
package legacy.smart.swing.imagevisualizer;

import com.belnozo.utilities.Log;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/** One-page image printing. */
public class ImagePrinter implements Printable {
    private RenderedImage image;

    /** Asks for a printer and prints the image; a cancelled dialog prints nothing. */
    public void loadAndPrint(RenderedImage image) {
        this.image = image;
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        try {
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            Log.error(ImagePrinter.class.getSimpleName(), e.getMessage());
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        if (page > 0 || image == null) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        double sx = pf.getImageableWidth() / image.getWidth();
        double sy = pf.getImageableHeight() / image.getHeight();
        double s = Math.min(1.0, Math.min(sx, sy));
        AffineTransform at = new AffineTransform();
        at.translate(pf.getImageableX(), pf.getImageableY());
        at.scale(s, s);
        g2.drawRenderedImage(image, at);
        return PAGE_EXISTS;
    }
}
