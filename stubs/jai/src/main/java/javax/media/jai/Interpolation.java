/*
 * Stand-in for Java Advanced Imaging 1.1 (javax.media.jai / com.sun.media.jai.widget; Maven
 * Central has only a POM for jai_core). Only what part 003_com calls, done with ImageIO and
 * Java2D: the "ImageRead", "filestore" and "scale" operations.
 */
package javax.media.jai;

import java.awt.RenderingHints;

/** Interpolation kind of the "scale" operation. */
public final class Interpolation {
    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;
    public static final int INTERP_BICUBIC = 2;
    public static final int INTERP_BICUBIC_2 = 3;

    private final int type;

    private Interpolation(int type) {
        this.type = type;
    }

    public static Interpolation getInstance(int type) {
        return new Interpolation(type);
    }

    /** The matching Java2D rendering hint. */
    public Object renderingHint() {
        switch (type) {
            case INTERP_NEAREST:
                return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            case INTERP_BILINEAR:
                return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
            default:
                return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        }
    }
}
