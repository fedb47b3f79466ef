/*
 * Stand-in for Java Advanced Imaging 1.1 (javax.media.jai / com.sun.media.jai.widget; Maven
 * Central has only a POM for jai_core). Only what part 003_com calls, done with ImageIO and
 * Java2D: the "ImageRead", "filestore" and "scale" operations.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/** Result of an operation: here always an already computed BufferedImage. */
public class RenderedOp implements RenderedImage {
    private final BufferedImage image;

    public RenderedOp(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }

    @Override public Vector<RenderedImage> getSources() { return null; }
    @Override public Object getProperty(String name) { return image.getProperty(name); }
    @Override public String[] getPropertyNames() { return image.getPropertyNames(); }
    @Override public ColorModel getColorModel() { return image.getColorModel(); }
    @Override public SampleModel getSampleModel() { return image.getSampleModel(); }
    @Override public int getWidth() { return image.getWidth(); }
    @Override public int getHeight() { return image.getHeight(); }
    @Override public int getMinX() { return image.getMinX(); }
    @Override public int getMinY() { return image.getMinY(); }
    @Override public int getNumXTiles() { return image.getNumXTiles(); }
    @Override public int getNumYTiles() { return image.getNumYTiles(); }
    @Override public int getMinTileX() { return image.getMinTileX(); }
    @Override public int getMinTileY() { return image.getMinTileY(); }
    @Override public int getTileWidth() { return image.getTileWidth(); }
    @Override public int getTileHeight() { return image.getTileHeight(); }
    @Override public int getTileGridXOffset() { return image.getTileGridXOffset(); }
    @Override public int getTileGridYOffset() { return image.getTileGridYOffset(); }
    @Override public Raster getTile(int x, int y) { return image.getTile(x, y); }
    @Override public Raster getData() { return image.getData(); }
    @Override public Raster getData(Rectangle r) { return image.getData(r); }
    @Override public WritableRaster copyData(WritableRaster r) { return image.copyData(r); }
}
