/*
 * Turns favicon bytes into straight-alpha ARGB pixels and writes them back out as a centered
 * 128x128 RGBA PNG. decode checks the leading bytes: a PNG signature goes to readPng, an ICO-style
 * header goes to readIcon, and anything else is gunzipped if it carries the gzip magic and then
 * handed to SvgRenderer. readIcon validates each directory entry into a Frame, orders the frames
 * by closeness to 128 pixels, and tries them in turn through readPng or readBitmap until one
 * decodes. writePng resamples the stored pixels bilinearly, weighting colour by alpha, and encodes
 * the result with PNGJ.
 */
package org.brivetia;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjException;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Parsed favicon source normalized to straight-alpha ARGB pixels. */
record IconRaster(int width, int height, int[] pixels) {
    /**
     * Edge length of the written PNG, the size requested from SvgRenderer, and the target size
     * when ranking icon frames.
     */
    private static final int ICON_SIZE = 128;
    /**
     * Upper bound on a gzip-compressed SVG after decompression, 4 MiB.
     */
    private static final int MAX_SVG_BYTES = 4 * 1024 * 1024;

    /**
     * One usable icon entry: its byte range within the whole file, its image size, and whether the
     * range holds an embedded PNG rather than a bitmap.
     */
    private record Frame(int offset, int length, int width, int height, boolean png) {}

    /** Decodes ICO, PNG, or SVG (optionally gzip-compressed) bytes. */
    static IconRaster decode(byte[] bytes) throws IOException {
        // The length check inside isPng keeps inputs shorter than 8 bytes from reaching the 8-byte
        // signature read.
        if (isPng(bytes, 0, bytes.length)) return readPng(bytes);
        // Icon header: a zero reserved word and type 1 or 2 with a zero high byte; six bytes are
        // needed so readIcon can read the image count at offset 4.
        if (bytes.length >= 6 && bytes[0] == 0 && bytes[1] == 0
                && (bytes[2] == 1 || bytes[2] == 2) && bytes[3] == 0) return readIcon(bytes);
        // Only data starting with the gzip magic 1f 8b is decompressed; other bytes are tested as
        // SVG text unchanged.
        byte[] document = bytes.length >= 2
                && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b ? gunzip(bytes) : bytes;
        if (SvgRenderer.looksLikeSvg(document)) return SvgRenderer.render(document, ICON_SIZE);
        throw new IOException("Unsupported favicon format; expected ICO, PNG, or SVG");
    }

    // Limit compressed SVGs by their size after decompression.
    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Asking for one byte beyond the limit tells an over-limit stream apart without
            // reading all of it: exactly 4 MiB passes, 4 MiB plus one byte is rejected.
            byte[] result = input.readNBytes(MAX_SVG_BYTES + 1);
            if (result.length > MAX_SVG_BYTES) throw new IOException("Compressed SVG is too large");
            return result;
        }
    }

    private static IconRaster readIcon(byte[] bytes) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The count is an unsigned 16-bit value; each directory entry is 16 bytes after the 6-byte
        // header, so three images need at least 54 bytes.
        int count = Short.toUnsignedInt(data.getShort(4));
        if (count < 1 || count > 256 || 6 + count * 16 > bytes.length)
            throw new IOException("Invalid icon image count");
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int entry = 6 + i * 16;
            // Size and offset are read as unsigned, so a value with the high bit set becomes a
            // large long that fails the bounds check below instead of a negative int.
            long length = Integer.toUnsignedLong(data.getInt(entry + 8));
            long offset = Integer.toUnsignedLong(data.getInt(entry + 12));
            // Comparing length against bytes.length - offset avoids overflowing the sum; frames
            // shorter than 16 bytes are skipped.
            if (offset > bytes.length || length > bytes.length - offset || length < 16) {
                System.err.println("Skipping invalid icon frame");
                continue;
            }
            int start = (int) offset;
            boolean png = isPng(bytes, start, (int) length);
            int width, height;
            if (png) {
                // A duplicate shares the bytes but can read the PNG header big-endian without
                // changing the little-endian order of data.
                ByteBuffer header = data.duplicate().order(ByteOrder.BIG_ENDIAN);
                // A valid PNG starts its IHDR chunk at offset 8 with length 13 and type IHDR, and
                // stores width and height at offsets 16 and 20.
                if (length < 24 || header.getInt(start + 8) != 13 || header.getInt(start + 12) != 0x49484452) {
                    System.err.println("Skipping invalid PNG icon frame");
                    continue;
                }
                width = header.getInt(start + 16);
                height = header.getInt(start + 20);
            } else {
                int headerSize = data.getInt(start);
                // A 12-byte header stores 16-bit dimensions. The stored height covers the colour
                // image plus the transparency mask, so 64 becomes 32; an odd height becomes 0 and
                // fails validDimensions.
                if (headerSize == 12 && length >= 12) {
                    width = Short.toUnsignedInt(data.getShort(start + 4));
                    int bitmapHeight = Short.toUnsignedInt(data.getShort(start + 6));
                    height = bitmapHeight % 2 == 0 ? bitmapHeight / 2 : 0;
                } else if (List.of(40, 52, 56, 108, 124).contains(headerSize) && headerSize <= length) {
                    width = data.getInt(start + 4);
                    int bitmapHeight = data.getInt(start + 8);
                    height = bitmapHeight > 0 && bitmapHeight % 2 == 0 ? bitmapHeight / 2 : 0;
                } else {
                    System.err.println("Skipping unsupported bitmap icon frame");
                    continue;
                }
            }
            if (!validDimensions(width, height)) {
                System.err.println("Skipping invalid or oversized icon frame");
                continue;
            }
            frames.add(new Frame(start, (int) length, width, height, png));
        }
        // Frames at least 128 on both sides sort first, then by distance from 128x128. For 64x64,
        // 128x128 and 256x256 the keys are (1,128), (0,0) and (0,256), giving the order 128, 256,
        // 64; the sort is stable, so ties keep directory order.
        frames.sort(Comparator.comparingInt((Frame frame) ->
                frame.width() >= ICON_SIZE && frame.height() >= ICON_SIZE ? 0 : 1)
                .thenComparingInt(frame -> Math.abs(frame.width() - ICON_SIZE) + Math.abs(frame.height() - ICON_SIZE)));
        // The first frame that decodes wins; a failure is logged and the next frame is tried.
        // Catching RuntimeException also covers buffer index errors from truncated frame data.
        for (Frame frame : frames) {
            try {
                return frame.png()
                        ? readPng(Arrays.copyOfRange(bytes, frame.offset(), frame.offset() + frame.length()))
                        : readBitmap(data, frame);
            } catch (IOException | RuntimeException exception) {
                System.err.println("Unable to decode icon frame: " + exception.getMessage());
            }
        }
        throw new IOException("Cannot decode icon");
    }

    private static boolean isPng(byte[] bytes, int offset, int length) {
        return length >= 8 && ByteBuffer.wrap(bytes).getLong(offset) == 0x89504e470d0a1a0aL;
    }

    private static IconRaster readPng(byte[] bytes) throws IOException {
        // Width and height are checked against validDimensions before PNGJ reads anything, so the
        // pixel array below is never larger than 16 million entries.
        if (bytes.length < 24) throw new IOException("Incomplete PNG header");
        ByteBuffer header = ByteBuffer.wrap(bytes);
        int width = header.getInt(16), height = header.getInt(20);
        if (header.getInt(8) != 13 || header.getInt(12) != 0x49484452
                || !validDimensions(width, height)) throw new IOException("PNG dimensions are invalid or too large");
        PngReader reader = null;
        try {
            // Bound reads by the input size and skip large ancillary chunks.
            reader = new PngReader(new ByteArrayInputStream(bytes));
            // Total bytes read and metadata are both capped at the input size, and the listed
            // chunks are not loaded.
            reader.setMaxTotalBytesRead(bytes.length);
            reader.setMaxBytesMetadata(bytes.length);
            reader.setChunksToSkip("iCCP", "zTXt", "iTXt");
            var info = reader.imgInfo;
            PngChunkPLTE palette = reader.getMetadata().getPLTE();
            PngChunkTRNS transparency = reader.getMetadata().getTRNS();
            // For indexed images tRNS gives per-palette-entry alpha; for RGB it names one colour
            // that is fully transparent.
            int[] paletteAlpha = info.indexed && transparency != null ? transparency.getPalletteAlpha() : null;
            int[] transparentRgb = !info.indexed && !info.greyscale && transparency != null
                    ? transparency.getRGB() : null;
            int[] pixels = new int[width * height];
            // Samples are rescaled to 0..255. At bit depth 16 the maximum is 65535, and 65535 *
            // 255 / 65535 = 255; at bit depth 1 a sample of 1 becomes 255.
            int maxSample = (1 << info.bitDepth) - 1;
            for (int y = 0; y < height; y++) {
                int[] row = ((ImageLineInt) reader.readRow(y)).getScanline();
                for (int x = 0; x < width; x++) {
                    int sample = x * info.channels, color, alpha;
                    if (info.indexed) {
                        int index = row[sample];
                        if (palette == null || index >= palette.getNentries())
                            throw new IOException("Invalid PNG palette index");
                        color = palette.getEntry(index);
                        // Palette entries past the end of the tRNS alpha list are opaque.
                        alpha = paletteAlpha != null && index < paletteAlpha.length ? paletteAlpha[index] : 255;
                    } else if (info.greyscale) {
                        // The tRNS grey value is compared against the raw sample, before it is
                        // rescaled.
                        int gray = row[sample] * 255 / maxSample;
                        color = gray << 16 | gray << 8 | gray;
                        alpha = info.alpha ? row[sample + 1] * 255 / maxSample
                                : transparency != null && row[sample] == transparency.getGray() ? 0 : 255;
                    } else {
                        int red = row[sample], green = row[sample + 1], blue = row[sample + 2];
                        color = red * 255 / maxSample << 16 | green * 255 / maxSample << 8 | blue * 255 / maxSample;
                        alpha = info.alpha ? row[sample + 3] * 255 / maxSample
                                : transparentRgb != null && red == transparentRgb[0]
                                && green == transparentRgb[1] && blue == transparentRgb[2] ? 0 : 255;
                    }
                    // Colour is stored unmultiplied, with alpha in the top byte.
                    pixels[y * width + x] = alpha << 24 | color;
                }
            }
            // Lets PNGJ consume the chunks after the image data before the reader is closed.
            reader.end();
            return new IconRaster(width, height, pixels);
        } catch (PngjException exception) {
            throw new IOException("Invalid PNG icon: " + exception.getMessage(), exception);
        } finally {
            if (reader != null) reader.close();
        }
    }

    private static IconRaster readBitmap(ByteBuffer data, Frame frame) throws IOException {
        int start = frame.offset(), end = start + frame.length();
        int headerSize = data.getInt(start);
        boolean core = headerSize == 12;
        // Core headers keep planes and bit count at offsets 8 and 10; the longer headers keep them
        // at 12 and 14.
        int bits = Short.toUnsignedInt(data.getShort(start + (core ? 10 : 14)));
        int planes = Short.toUnsignedInt(data.getShort(start + (core ? 8 : 12)));
        // Accepted compression values are 0 (plain RGB), 3 (bit-field masks) and 6 (bit-field
        // masks with alpha).
        int compression = core ? 0 : data.getInt(start + 16);
        long colorsUsed = core ? 0 : Integer.toUnsignedLong(data.getInt(start + 32));
        if (planes != 1 || !List.of(1, 4, 8, 16, 24, 32).contains(bits)
                || (compression != 0 && compression != 3 && compression != 6) || colorsUsed > 256)
            throw new IOException("Unsupported bitmap icon format");
        if ((compression == 3 || compression == 6) && bits != 16 && bits != 32)
            throw new IOException("Invalid bitmap channel masks");
        int position = start + headerSize;
        // Default masks are 5-5-5 for 16-bit and 8-8-8 otherwise; only uncompressed 32-bit pixels
        // take alpha from the top byte by default.
        int redMask = bits == 16 ? 0x7c00 : 0xff0000;
        int greenMask = bits == 16 ? 0x03e0 : 0x00ff00;
        int blueMask = bits == 16 ? 0x001f : 0x0000ff;
        int alphaMask = bits == 32 && compression == 0 ? 0xff000000 : 0;
        if (compression == 3 || compression == 6) {
            // A 52-byte header only holds red, green and blue masks, so it cannot carry the alpha
            // mask that compression 6 needs.
            if (headerSize == 52 && compression == 6) throw new IOException("Incomplete bitmap alpha mask");
            // Headers of 52 bytes or more hold the masks at offset 40 within the header; shorter
            // headers are followed by the masks, which the pixel position then skips.
            int maskPosition = headerSize >= 52 ? start + 40 : position;
            int maskCount = compression == 6 || headerSize >= 56 ? 4 : 3;
            if (maskPosition > end - maskCount * 4) throw new IOException("Incomplete bitmap channel masks");
            redMask = data.getInt(maskPosition);
            greenMask = data.getInt(maskPosition + 4);
            blueMask = data.getInt(maskPosition + 8);
            alphaMask = maskCount == 4 ? data.getInt(maskPosition + 12) : 0;
            if (headerSize < 52) position += maskCount * 4;
            if (!validMasks(redMask, greenMask, blueMask, alphaMask, bits))
                throw new IOException("Invalid bitmap channel masks");
        }
        // Without an explicit count the palette holds 2^bits entries for depths up to 8, so a
        // 4-bit image reads 16 entries of 4 bytes; deeper bitmaps have no palette unless a count
        // is given.
        int colors = colorsUsed != 0 ? (int) colorsUsed : bits <= 8 ? 1 << bits : 0;
        int paletteEntrySize = core ? 3 : 4;
        if (position > end - colors * paletteEntrySize) throw new IOException("Incomplete bitmap palette");
        int[] palette = new int[colors];
        for (int i = 0; i < colors; i++) {
            int blue = Byte.toUnsignedInt(data.get(position++));
            int green = Byte.toUnsignedInt(data.get(position++));
            int red = Byte.toUnsignedInt(data.get(position++));
            if (!core) position++;
            palette[i] = red << 16 | green << 8 | blue;
        }
        int width = frame.width(), height = frame.height();
        // Rows are padded to 4 bytes: width 20 at 4 bits is 80 bits, (80 + 31) / 32 = 3 words, so
        // 12 bytes per row.
        long rowSize = (((long) width * bits + 31) / 32) * 4;
        long bitmapEnd = (long) position + rowSize * height;
        if (bitmapEnd > end) throw new IOException("Incomplete bitmap pixels");
        int[] pixels = new int[width * height];
        boolean anyAlpha = false;
        for (int y = 0; y < height; y++) {
            // Rows are stored bottom-up, so output row 0 comes from the last stored row.
            int row = position + (int) rowSize * (height - 1 - y);
            for (int x = 0; x < width; x++) {
                int color, alpha = 0xff;
                if (bits <= 8) {
                    int value = Byte.toUnsignedInt(data.get(row + (x * bits) / 8));
                    // Sub-byte indices are packed high bits first: at 4 bits, x = 1 reads byte 0
                    // shifted by 8 - 4 - 4 = 0 and masked with 0xf, giving the low nibble.
                    int index = bits == 8 ? value : (value >> (8 - bits - (x * bits) % 8)) & ((1 << bits) - 1);
                    if (index >= palette.length) throw new IOException("Invalid bitmap palette index");
                    color = palette[index];
                } else if (bits == 24) {
                    // Bytes are stored blue, green, red.
                    int p = row + x * 3;
                    color = Byte.toUnsignedInt(data.get(p + 2)) << 16
                            | Byte.toUnsignedInt(data.get(p + 1)) << 8 | Byte.toUnsignedInt(data.get(p));
                } else {
                    int value = bits == 16 ? Short.toUnsignedInt(data.getShort(row + x * 2))
                            : data.getInt(row + x * 4);
                    color = component(value, redMask) << 16 | component(value, greenMask) << 8
                            | component(value, blueMask);
                    if (alphaMask != 0) alpha = component(value, alphaMask);
                }
                // If every pixel has zero alpha, the alpha channel is treated as unused and the
                // transparency mask below decides transparency instead.
                anyAlpha |= alphaMask != 0 && alpha != 0;
                pixels[y * width + x] = alpha << 24 | color;
            }
        }
        if (alphaMask != 0 && anyAlpha) return new IconRaster(width, height, pixels);
        // The transparency mask follows the colour pixels at one bit per pixel, with rows padded
        // to 4 bytes and stored bottom-up.
        int maskRowSize = (int) (((width + 31L) / 32) * 4);
        boolean hasMask = bitmapEnd + (long) maskRowSize * height <= end;
        // A 32-bit frame without a mask becomes fully opaque; lower depths must include the mask.
        if (!hasMask && bits < 32) throw new IOException("Incomplete bitmap transparency mask");
        for (int y = 0; y < height; y++) {
            int row = (int) bitmapEnd + maskRowSize * (height - 1 - y);
            for (int x = 0; x < width; x++) {
                // A set mask bit, read high bit first, makes the pixel transparent; the colour
                // bits are kept either way.
                boolean transparent = hasMask && (data.get(row + x / 8) & (0x80 >> (x % 8))) != 0;
                pixels[y * width + x] = (transparent ? 0 : 0xff000000) | (pixels[y * width + x] & 0xffffff);
            }
        }
        return new IconRaster(width, height, pixels);
    }

    private static boolean validMasks(int red, int green, int blue, int alpha, int bits) {
        // Masks may only use the pixel's own bits: 0xffff for 16-bit, all 32 bits for 32-bit.
        long allowed = bits == 32 ? 0xffffffffL : (1L << bits) - 1;
        long r = Integer.toUnsignedLong(red), g = Integer.toUnsignedLong(green);
        long b = Integer.toUnsignedLong(blue), a = Integer.toUnsignedLong(alpha);
        // Each colour mask must be one nonzero run of bits, the alpha mask may be zero, and no two
        // masks may share a bit.
        return contiguous(r) && contiguous(g) && contiguous(b) && (a == 0 || contiguous(a))
                && ((r | g | b | a) & ~allowed) == 0
                && (r & g) == 0 && (r & b) == 0 && (g & b) == 0
                && (a & (r | g | b)) == 0;
    }

    private static boolean contiguous(long mask) {
        if (mask == 0) return false;
        // Shifting out the trailing zeros leaves a run of ones only if the mask is contiguous:
        // 0x7c00 becomes 0x1f and 0x1f & 0x20 is 0, while 0b101 & 0b110 is nonzero.
        long normalized = mask >>> Long.numberOfTrailingZeros(mask);
        return (normalized & (normalized + 1)) == 0;
    }

    private static int component(int pixel, int mask) {
        long unsignedMask = Integer.toUnsignedLong(mask);
        int shift = Long.numberOfTrailingZeros(unsignedMask);
        long max = unsignedMask >>> shift;
        long value = (Integer.toUnsignedLong(pixel) & unsignedMask) >>> shift;
        // Scales the masked field to 0..255 with rounding: a 5-bit value of 31 gives (7905 + 15) /
        // 31 = 255, and 16 gives (4080 + 15) / 31 = 132.
        return (int) ((value * 255 + max / 2) / max);
    }

    private static boolean validDimensions(int width, int height) {
        // Both limits apply together, so a 4096x4096 image (16,777,216 pixels) is rejected even
        // though each side is allowed.
        return width > 0 && height > 0 && width <= 4096 && height <= 4096 && (long) width * height <= 16_000_000;
    }

    /** Writes a transparent 128x128 PNG with the image scaled to fit and centered. */
    void writePng(Path path) throws IOException {
        // The image is fitted by its longer side: 256x128 gets scale 0.5, becomes 128x64 and is
        // placed at top 32, left 0.
        double scale = Math.min(ICON_SIZE / (double) width, ICON_SIZE / (double) height);
        int scaledWidth = Math.max(1, (int) Math.round(width * scale));
        int scaledHeight = Math.max(1, (int) Math.round(height * scale));
        int left = (ICON_SIZE - scaledWidth) / 2, top = (ICON_SIZE - scaledHeight) / 2;
        int[] result = new int[ICON_SIZE * ICON_SIZE];
        for (int y = 0; y < scaledHeight; y++) {
            // Output pixel centres are mapped onto source pixel centres and clamped to the image;
            // when upscaling 16 rows to 128, y = 0 maps to 0.5 * 16 / 128 - 0.5 = -0.4375, which
            // clamps to 0.
            double sourceY = Math.max(0, Math.min(height - 1, (y + 0.5) * height / scaledHeight - 0.5));
            int y0 = (int) sourceY, y1 = Math.min(y0 + 1, height - 1);
            for (int x = 0; x < scaledWidth; x++) {
                double sourceX = Math.max(0, Math.min(width - 1, (x + 0.5) * width / scaledWidth - 0.5));
                int x0 = (int) sourceX, x1 = Math.min(x0 + 1, width - 1);
                result[(top + y) * ICON_SIZE + left + x] = interpolate(
                        pixels[y0 * width + x0], pixels[y0 * width + x1], pixels[y1 * width + x0],
                        pixels[y1 * width + x1], sourceX - x0, sourceY - y0);
            }
        }
        try (OutputStream output = Files.newOutputStream(path)) {
            // 8-bit samples with alpha, so each row holds four values per pixel.
            PngWriter writer = new PngWriter(output, new ImageInfo(ICON_SIZE, ICON_SIZE, 8, true));
            try {
                int[] row = new int[ICON_SIZE * 4];
                for (int y = 0; y < ICON_SIZE; y++) {
                    for (int x = 0; x < ICON_SIZE; x++) {
                        int pixel = result[y * ICON_SIZE + x];
                        // Unpacks ARGB into the R, G, B, A sample order PNGJ expects.
                        row[x * 4] = (pixel >> 16) & 0xff;
                        row[x * 4 + 1] = (pixel >> 8) & 0xff;
                        row[x * 4 + 2] = pixel & 0xff;
                        row[x * 4 + 3] = pixel >>> 24;
                    }
                    writer.writeRowInt(row);
                }
                writer.end();
            } finally {
                writer.close();
            }
        } catch (PngjException exception) {
            throw new IOException("Cannot write PNG icon: " + exception.getMessage(), exception);
        }
    }

    private static int interpolate(int a, int b, int c, int d, double x, double y) {
        // Each neighbour's bilinear weight is scaled by its alpha, so fully transparent neighbours
        // add no colour at the edges of the image.
        double wa = (1 - x) * (1 - y) * (a >>> 24), wb = x * (1 - y) * (b >>> 24),
                wc = (1 - x) * y * (c >>> 24), wd = x * y * (d >>> 24);
        double alpha = wa + wb + wc + wd;
        // All four neighbours are transparent, or carry zero weight, so the result is transparent
        // black.
        if (alpha == 0) return 0;
        int red = (int) Math.round((wa * ((a >> 16) & 255) + wb * ((b >> 16) & 255)
                + wc * ((c >> 16) & 255) + wd * ((d >> 16) & 255)) / alpha);
        int green = (int) Math.round((wa * ((a >> 8) & 255) + wb * ((b >> 8) & 255)
                + wc * ((c >> 8) & 255) + wd * ((d >> 8) & 255)) / alpha);
        int blue = (int) Math.round((wa * (a & 255) + wb * (b & 255)
                + wc * (c & 255) + wd * (d & 255)) / alpha);
        // The summed weights are the interpolated alpha, at most 255; dividing colour by that sum
        // keeps the result in straight alpha.
        return (int) Math.round(alpha) << 24 | red << 16 | green << 8 | blue;
    }
}
