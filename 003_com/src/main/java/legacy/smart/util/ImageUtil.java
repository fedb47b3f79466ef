/*
 * Used by VelocityHelper: shrinks an image file so that neither
 * side exceeds a maximum, keeping its format (by extension) and aspect ratio.
 */
package legacy.smart.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Image file helpers. */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Reads in, scales it so the larger side is at most maxDim
     * (never enlarges), and writes it to out. quality is kept for the callers' signature; the
     * ImageIO writers used here have no quality setting.
     */
    public static void resize(File in, File out, int maxDim, float quality) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) {
            throw new IOException("Unsupported image: " + in);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        double s = Math.min(1.0, (double) maxDim / Math.max(w, h));
        String ext = FileUtil.getExtension(out);
        String fmt = ext.isEmpty() ? "png" : ext;
        if (s >= 1.0 && in.equals(out)) {
            return;
        }
        int nw = Math.max(1, (int) Math.round(w * s));
        int nh = Math.max(1, (int) Math.round(h * s));
        int type = "gif".equals(fmt) || src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : src.getType();
        BufferedImage dst = new BufferedImage(nw, nh, type);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        if (!ImageIO.write(dst, fmt, out)) {
            throw new IOException("No ImageIO writer for " + fmt);
        }
    }
}
