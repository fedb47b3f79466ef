/*
 * Stand-in for the commercial com.barcodelib.barcode.DataMatrix (no registry serves it). Only the
 * members part 003_com (VelocityHelper) calls. The symbol is encoded by ZXing's Data Matrix
 * encoder (ECC 200, square, encodation chosen by ZXing) and drawn with one quiet-zone module
 * around it; the image format follows the file name's extension (gif, png, jpg, bmp; else png).
 */
package com.barcodelib.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import javax.imageio.ImageIO;

/** Data Matrix barcode. */
public class DataMatrix {
    /** Data mode as the caller set it; ZXing picks the encodation itself. */
    private int dataMode;
    private boolean processTilde;
    private float moduleSize = 3f;
    private String data = "";

    public void setDataMode(int dataMode) {
        this.dataMode = dataMode;
    }

    /** With tilde processing "~~" is a tilde and "~dNNN" the character with decimal code NNN. */
    public void setProcessTilde(boolean processTilde) {
        this.processTilde = processTilde;
    }

    /** Pixels per module; values below 1 draw one pixel per module. */
    public void setModuleSize(float moduleSize) {
        this.moduleSize = moduleSize;
    }

    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    /** Encodes the data and writes the symbol image to the file. */
    public void renderBarcode(String fileName) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        BitMatrix m = new DataMatrixWriter().encode(text(), BarcodeFormat.DATA_MATRIX, 0, 0, hints);
        int px = Math.max(1, (int) moduleSize);
        int w = (m.getWidth() + 2) * px;
        int h = (m.getHeight() + 2) * px;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = x / px - 1;
                int my = y / px - 1;
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                img.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        String name = fileName.toLowerCase();
        String format = name.endsWith(".gif") ? "gif"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpg"
                : name.endsWith(".bmp") ? "bmp" : "png";
        if (!ImageIO.write(img, format, new File(fileName))) {
            throw new IOException("no image writer for " + format);
        }
    }

    private String text() {
        if (!processTilde) {
            return data;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '~' && i + 1 < data.length() && data.charAt(i + 1) == '~') {
                sb.append('~');
                i++;
            } else if (c == '~' && i + 4 < data.length() && data.charAt(i + 1) == 'd'
                    && data.substring(i + 2, i + 5).chars().allMatch(Character::isDigit)) {
                sb.append((char) Integer.parseInt(data.substring(i + 2, i + 5)));
                i += 4;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
