/*
 * Stand-in for the commercial com.barcodelib.barcode.DataMatrix. Only the members part 003_com
 * (VelocityHelper) calls. It does NOT encode DataMatrix: renderBarcode writes a PNG placeholder
 * (a square finder border with the data as text), so that reports still lay out.
 */
package com.barcodelib.barcode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** DataMatrix barcode (placeholder rendering). */
public class DataMatrix {
    private int dataMode;
    private boolean processTilde;
    private float moduleSize = 3f;
    private String data = "";

    public void setDataMode(int dataMode) {
        this.dataMode = dataMode;
    }

    public void setProcessTilde(boolean processTilde) {
        this.processTilde = processTilde;
    }

    public void setModuleSize(float moduleSize) {
        this.moduleSize = Math.max(1f, moduleSize);
    }

    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    /** Writes the placeholder image to the file, as PNG. */
    public void renderBarcode(String fileName) throws Exception {
        int side = Math.max(24, Math.round(moduleSize * 24));
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, side, side);
        g.setColor(Color.BLACK);
        int m = Math.max(1, Math.round(moduleSize));
        g.fillRect(0, 0, m, side);
        g.fillRect(0, side - m, side, m);
        for (int i = 0; i < side; i += 2 * m) {
            g.fillRect(i, 0, m, m);
            g.fillRect(side - m, i, m, m);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, side / 8)));
        String shown = data.length() > 12 ? data.substring(0, 12) + "…" : data;
        g.drawString(shown, 2 * m, side / 2);
        g.dispose();
        ImageIO.write(img, "png", new File(fileName));
    }
}
