/*
 * Stand-in for Java Advanced Imaging 1.1 (javax.media.jai / com.sun.media.jai.widget; Maven
 * Central has only a POM for jai_core). Only what part 003_com calls, done with ImageIO and
 * Java2D: the "ImageRead", "filestore" and "scale" operations.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** Operation factory: "ImageRead", "filestore" and "scale" only. */
public final class JAI {
    private JAI() {
    }

    /** "ImageRead" of a File or file name. */
    public static RenderedOp create(String opName, Object source) {
        if (!"ImageRead".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Operation not in the stand-in: " + opName);
        }
        File f = source instanceof File ? (File) source : new File(String.valueOf(source));
        try {
            BufferedImage img = ImageIO.read(f);
            if (img == null) {
                throw new IOException("Unsupported image: " + f);
            }
            return new RenderedOp(img);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "filestore": writes the image to the file in the format (JPEG, TIFF, PNG, BMP...). */
    public static RenderedOp create(String opName, Object image, Object fileName, Object format) {
        if (!"filestore".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Operation not in the stand-in: " + opName);
        }
        RenderedImage img = (RenderedImage) image;
        try {
            String fmt = String.valueOf(format);
            if (!ImageIO.write(img, fmt, new File(String.valueOf(fileName)))) {
                throw new IOException("No ImageIO writer for " + fmt);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return img instanceof RenderedOp ? (RenderedOp) img : null;
    }

    /** "scale" with xScale, yScale and interpolation parameters on the first source. */
    public static RenderedOp create(String opName, ParameterBlock pb) {
        if (!"scale".equalsIgnoreCase(opName) || !(pb instanceof ParameterBlockJAI)) {
            throw new IllegalArgumentException("Operation not in the stand-in: " + opName);
        }
        ParameterBlockJAI p = (ParameterBlockJAI) pb;
        RenderedOp src = (RenderedOp) p.getRenderedSource(0);
        float xs = ((Number) p.getObjectParameter("xScale")).floatValue();
        float ys = ((Number) p.getObjectParameter("yScale")).floatValue();
        Object interp = p.getObjectParameter("interpolation");
        BufferedImage in = src.getAsBufferedImage();
        int w = Math.max(1, Math.round(in.getWidth() * xs));
        int h = Math.max(1, Math.round(in.getHeight() * ys));
        int type = in.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : in.getType();
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp instanceof Interpolation
                ? ((Interpolation) interp).renderingHint() : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        return new RenderedOp(out);
    }
}
