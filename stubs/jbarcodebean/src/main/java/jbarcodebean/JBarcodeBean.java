/*
 * Stand-in for JBarcodeBean (jbarcodebean.JBarcodeBean, Code128; net.sourceforge.jbarcodebean is
 * not served). Only the members part 003_com (VelocityHelper) calls. It draws real Code 128
 * subset B symbols with Java2D and writes them as GIF through ImageIO.
 */
package jbarcodebean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.swing.JComponent;

/** Barcode component: code, symbology, bar width, height and text line. */
public class JBarcodeBean extends JComponent {
    private static final long serialVersionUID = 1L;
    private static final int QUIET_MODULES = 10;

    private String code = "";
    private BarcodeStrategy codeType = new Code128();
    private int narrowestBarWidth = 1;
    private int barcodeHeight = 40;
    private boolean showText = true;

    public JBarcodeBean() {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        fitSize();
    }

    public JBarcodeBean(String code, BarcodeStrategy codeType) {
        this();
        this.code = code == null ? "" : code;
        this.codeType = codeType;
        fitSize();
    }

    public void setCodeType(BarcodeStrategy codeType) {
        this.codeType = codeType;
        fitSize();
    }

    public BarcodeStrategy getCodeType() {
        return codeType;
    }

    public void setCode(String code) {
        this.code = code == null ? "" : code;
        fitSize();
    }

    public String getCode() {
        return code;
    }

    public void setNarrowestBarWidth(int width) {
        this.narrowestBarWidth = Math.max(1, width);
        fitSize();
    }

    public void setBarcodeHeight(int height) {
        this.barcodeHeight = Math.max(1, height);
        fitSize();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        fitSize();
    }

    private int textHeight() {
        return showText ? getFontMetrics(getFont()).getHeight() : 0;
    }

    private void fitSize() {
        int modules = 2 * QUIET_MODULES;
        for (int w : codeType.encode(code)) {
            modules += w;
        }
        Dimension d = new Dimension(modules * narrowestBarWidth, barcodeHeight + textHeight());
        setPreferredSize(d);
        setSize(d);
    }

    @Override
    protected void paintComponent(Graphics g) {
        draw((Graphics2D) g, getWidth(), getHeight());
    }

    private void draw(Graphics2D g, int width, int height) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int[] widths = codeType.encode(code);
        int total = 2 * QUIET_MODULES;
        for (int w : widths) {
            total += w;
        }
        double module = (double) width / total;
        double x = QUIET_MODULES * module;
        int barH = Math.max(1, height - textHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < widths.length; i++) {
            double w = widths[i] * module;
            if (i % 2 == 0) {
                g.fillRect((int) Math.round(x), 0, Math.max(1, (int) Math.round(x + w) - (int) Math.round(x)), barH);
            }
            x += w;
        }
        if (showText) {
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            g.drawString(code, Math.max(0, (width - fm.stringWidth(code)) / 2), barH + fm.getAscent());
        }
    }

    /** Writes the barcode, at the component's current size, as a GIF image. */
    public void gifEncode(OutputStream out) throws IOException {
        Dimension d = getSize();
        BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = img.createGraphics();
        draw(g, img.getWidth(), img.getHeight());
        g.dispose();
        if (!ImageIO.write(img, "gif", out)) {
            throw new IOException("No GIF writer");
        }
    }
}
