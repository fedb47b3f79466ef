/*
 * Writes a grey-scale image to disk as an uncompressed 24-bit BMP. saveBitmap fills in the size
 * fields from the width and height, writes the 14-byte file header and the 40-byte info header
 * field by field in little-endian order, then writes each input byte three times as one pixel. The
 * header fields are instance state that each save overwrites, so one instance should not save from
 * two threads at once.
 */
package com.belnozo.utilities;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BMPFile extends Component {

    private static final String CLASS_NAME = BMPFile.class.getSimpleName();
    // local constants
    private static final int BITMAPFILEHEADER_SIZE = 14;
    /**
     * Together with the file header this gives a 54-byte header block, which bfOffBits uses as the
     * offset of the pixel data.
     */
    private static final int BITMAPINFOHEADER_SIZE = 40;

    private final byte[] bitmapFileHeader = new byte[BITMAPFILEHEADER_SIZE];
    private final byte[] bfType = {66, 77};
    private int bfSize = 0;
    private final int bfReserved1 = 0;
    private final int bfReserved2 = 0;
    private final int bfOffBits = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;

    private final byte[] bitmapInfoHeader = new byte[BITMAPINFOHEADER_SIZE];
    private final int biSize = BITMAPINFOHEADER_SIZE;
    private int biWidth = 0;
    private int biHeight = 0;
    private final int biPlanes = 1;
    /**
     * 24 bits per pixel matches the three bytes written for every grey value.
     */
    private final int biBitCount = 24;
    private final int biCompression = 0;
    /**
     * Only a starting value; saveBitmap replaces it before anything is written.
     */
    private int biSizeImage = 256 * 256 * 3;
    private final int biXPelsPerMeter = 0;
    private final int biYPelsPerMeter = 0;
    private final int biClrUsed = 0;
    private final int biClrImportant = 0;

    private FileOutputStream fo;

    public BMPFile() {
        super();
    }

    public void saveBitmap(String parFilename, byte[] imagePix, int parWidth, int parHeight) {
        // One three-byte buffer is reused for every pixel instead of allocating per pixel.
        byte[] rgb = new byte[3];

        // For 100 x 50 pixels: biSizeImage = 15000 and bfSize = 15000 + 54 = 15054. These header
        // sizes assume imagePix holds parWidth * parHeight bytes.
        byte[] rowPad = new byte[(4 - (parWidth * 3) % 4) % 4];
        biSizeImage = (parWidth * 3 + rowPad.length) * parHeight;
        bfSize = biSizeImage + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
        biWidth = parWidth;
        biHeight = parHeight;

        // First we have to create the file
        try (FileOutputStream fo = new FileOutputStream(parFilename)) {
            // Write the BITMAPFILEHEADER
            fo.write(bfType); // 0..1
            fo.write(intToDWord(bfSize)); // 2..5
            fo.write(intToWord(bfReserved1)); // 6..7
            fo.write(intToWord(bfReserved2)); // 8..9
            fo.write(intToDWord(bfOffBits)); // 10..13
            // Now the BITMAPINFOHEADER
            fo.write(intToDWord(biSize)); // 0..3
            fo.write(intToDWord(biWidth)); // 4..7
            // In the BMP format a positive height means rows are stored bottom-up, so the first
            // bytes of imagePix form the bottom row of the picture.
            fo.write(intToDWord(biHeight)); // 8..11
            fo.write(intToWord(biPlanes)); // 12..13
            fo.write(intToWord(biBitCount)); // 14..15
            fo.write(intToDWord(biCompression)); // 16..19
            fo.write(intToDWord(biSizeImage)); // 20..23
            fo.write(intToDWord(biXPelsPerMeter)); // 24..27
            fo.write(intToDWord(biYPelsPerMeter)); // 28..31
            fo.write(intToDWord(biClrUsed)); // 32..35
            fo.write(intToDWord(biClrImportant)); // 36..39
            // Now write the pixel array, each grey byte as an RGB triple
            for (int i = 0; i < imagePix.length; i++) {
                // Setting all three channels to the same value keeps the pixel grey.
                rgb[0] = imagePix[i];
                rgb[1] = imagePix[i];
                rgb[2] = imagePix[i];
                fo.write(rgb);
                if (rowPad.length > 0 && (i + 1) % parWidth == 0) {
                    fo.write(rowPad);
                }
            }
            fo.close();
        } catch (FileNotFoundException ex) {
            // Errors are only logged; the caller gets no exception or return value to show the
            // save failed.
            Log.info(CLASS_NAME, ex.toString());
        } catch (IOException ex) {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * Little-endian 16-bit encoding as BMP headers need: 0x0136 becomes {0x36, 0x01}. Bits above
     * 16 are dropped.
     */
    private byte[] intToWord(int parValue) {
        byte[] retValue = new byte[2];
        retValue[0] = (byte) (parValue & 0xFF);
        retValue[1] = (byte) ((parValue >> 8) & 0xFF);
        return retValue;
    }

    /**
     * Little-endian 32-bit encoding: 54 becomes {54, 0, 0, 0}.
     */
    private byte[] intToDWord(int parValue) {
        byte[] retValue = new byte[4];
        retValue[0] = (byte) (parValue & 0xFF);
        retValue[1] = (byte) ((parValue >> 8) & 0xFF);
        retValue[2] = (byte) ((parValue >> 16) & 0xFF);
        retValue[3] = (byte) ((parValue >> 24) & 0xFF);
        return retValue;
    }
}
