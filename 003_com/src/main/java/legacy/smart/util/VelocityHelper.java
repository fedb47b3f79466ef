/*
 * Prepares data and barcode images for Velocity templates. init makes the engine load templates
 * from the classpath and creates the temp directory. getVelocityContext puts in a helper instance
 * so that templates can reach the static methods, every key of the ARes and BRes bundles, and a
 * DateTool. Barcodes are written as temp GIF files, and the static is2d flag switches every
 * getBarCodeImage call between Code 128 and Data Matrix. The returned JmImageInfo carries the
 * file's URL, paths and pixel size, and stays unset when rendering throws.
 */
package legacy.smart.util;

import com.barcodelib.barcode.DataMatrix;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.imageio.ImageIO;

import jbarcodebean.Code128;
import jbarcodebean.JBarcodeBean;

import legacy.smart.swing.report.JBarcodeReportConfigMuseo;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.DateTool;

public class VelocityHelper {

  private static final String CLASS_NAME = VelocityHelper.class.getSimpleName();
  /**
   * getTempDir creates this lazily, and clear resets it to null so the next call makes a fresh
   * directory.
   */
  private static File tempDir = null;
  /**
   * A global switch read by every getBarCodeImage overload; when true, output goes to
   * getBarCodeImage2D.
   */
  public static boolean is2d = false;
  public static final char CR = 13;
  public static final char TAB = 9;

  public static File getTempDir() throws Exception {
    if (tempDir == null) {
      tempDir = new File(FileUtil.barcodeTempDir + "Velocity" + File.separator);
      // At exit the JVM deletes the directory only if it is empty by then.
      tempDir.deleteOnExit();
      tempDir.mkdirs();
    }
    return tempDir;
  }

  public static void init() throws Exception {
    // Template names are therefore resolved as classpath resource paths.
    Velocity.setProperty("file.resource.loader.class",
        "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    Velocity.init();
    // force the creation of temp dir for the barcode images
    getTempDir();
  }

  public static void clear(boolean recreateTempDir) throws Exception {
    // This does nothing if the directory was never created, even when recreateTempDir is true.
    if (VelocityHelper.tempDir != null) {
      FileUtil.delDir(VelocityHelper.tempDir);
      VelocityHelper.tempDir = null;
      if (recreateTempDir) {
        getTempDir();
      }
    }
  }

  public static VelocityContext getVelocityContext() {
    // instantiate a velocity context holding this helper and the resource strings
    VelocityContext context = new VelocityContext();
    // Templates reach the static helpers through this instance, for example
    // $velocityHelper.split($text, 40).
    context.put("velocityHelper", new VelocityHelper());

    Enumeration<String> en = ARes.getResourceBundle().getKeys();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      context.put(key, ARes.getString(key));
    }

    // BRes keys are added after ARes keys, so a key present in both takes the BRes value.
    en = BRes.getResourceBundle().getKeys();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      context.put(key, BRes.getString(key));
    }

    context.put("date", new DateTool());

    return context;
  }

  /**
   * It splits a string on string al most max chars
   */
  public static String[] split(String text, int max) {
    // Null, empty or whitespace-only text gives an empty array.
    if (StringUtils.isBlank(text)) {
      return new String[0];
    }
    int len = text.length();
    // The array length is len / max rounded up, so 10 characters with max 4 give 3 slots holding
    // 4, 4 and 2 characters. When len is an exact multiple, such as 8 with max 4, the loop stops
    // one chunk early and the last full chunk is filled by the final assignment.
    String[] split = new String[len / max + (len % max == 0 ? 0 : 1)];
    int index = 0, i = 0;
    for (; index + max < len; index += max) {
      split[i++] = text.substring(index, index + max);
    }
    split[i] = text.substring(index);

    return split;
  }

  public static String getCodeString(String field) {
    JBarcodeBean bb = new JBarcodeBean();
    bb.setCodeType(new Code128());
    bb.setCode(field);

    // The encoded text's control characters are rewritten for display: the 2D program-control
    // marker becomes "~3", and FNC3, CR and TAB become HTML-escaped placeholders such as
    // &lt;CR&gt;.
    String s = bb.getCode();
    s = StringUtils.replace(s, JBarcodeReportConfigMuseo.PROG_CTLR_2D, "~3");
    s = StringUtils.replace(s, "\u0082", "&lt;FNC3&gt;");
    s = StringUtils.replace(s, "\r", "&lt;CR&gt;");
    s = StringUtils.replace(s, "\t", "&lt;TAB&gt;");

    return s;
  }

  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth) {
    // By default the label text is shown and the maximum width is 2000 pixels.
    return getBarCodeImage(field, height, narrowestBarWidth, true, 2000);
  }

  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth,
      boolean withLabelText) {
      return getBarCodeImage(field, height, narrowestBarWidth, withLabelText,2000);
  }

  public static JmImageInfo getBarCodeImage(String field, int height, int narrowestBarWidth,
      boolean withLabelText, int maxDim) {
    if (is2d) {
      return getBarCodeImage2D(field, height, narrowestBarWidth, withLabelText, maxDim);
        }
    JmImageInfo imageInfo = new JmImageInfo();
        try {
            JBarcodeBean bb = new JBarcodeBean(field, new Code128());
            bb.setNarrowestBarWidth(narrowestBarWidth);
            bb.setShowText(withLabelText);
            bb.setCode(field);
            bb.setBarcodeHeight(height);

            if (bb.getSize().width > 200) {
                // Only the bean's width is capped at 200, and its height is kept.
                bb.setSize(200, bb.getSize().height);
            }

            // Each call creates a new uniquely named file in the temp directory and marks it for
            // deletion at JVM exit.
            File imgFile = File.createTempFile("barcode_", ".gif", getTempDir());
            OutputStream out = new FileOutputStream(imgFile);
            try {
                bb.gifEncode(out);
            } finally {
                out.close();
            }
            if (imgFile != null) {
                try {
                    imgFile.deleteOnExit();
                    imageInfo.setUrl("" + imgFile.getCanonicalFile().toURI().toURL());
                    imageInfo.setPath(imgFile.getCanonicalPath());
                    // The relative path is the File's own text, so it is relative only if the temp
                    // directory path is.
                    imageInfo.setRelativePath("" + imgFile);

                    // resize the image if it is wider than maxDim
                    Image image = null;
                    try {
                        image = ImageIO.read(imgFile);
                        // An image wider than maxDim is resized in place and read again, so X and
                        // Y report the final size. If reading fails, X and Y stay unset.
                        if (image.getWidth(null) > maxDim) {
                            ImageUtil.resize(imgFile, imgFile, maxDim, 1.0F);
                            image = ImageIO.read(imgFile);
                        }
                        imageInfo.setX(image.getWidth(null));
                        imageInfo.setY(image.getHeight(null));
                    } catch (Exception e) {
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        } catch (Exception e) {
            com.belnozo.utilities.Log.info(CLASS_NAME, "field: " + field);
            com.belnozo.utilities.Log.error(CLASS_NAME, e.getMessage());
        }
        return imageInfo;
    }

  private static ColorModel getColorModel(Image image) {
    if (image instanceof BufferedImage) {
      BufferedImage bimage = (BufferedImage) image;
      return bimage.getColorModel();
    } else {
      // For an image that is not a BufferedImage, a single pixel is grabbed so that PixelGrabber
      // can report the source's ColorModel.
      PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {
      }
      return pg.getColorModel();
    }
  }

  public static JmImageInfo getBarCodeImage2D(String field, int height, int narrowestBarWidth,
      boolean withLabelText, int maxDim) {
    JmImageInfo imageInfo = new JmImageInfo();
    try {
      // The temp file is created first, and the Data Matrix renderer then writes to its path.
      File imgFile = File.createTempFile("barcode_", ".gif", getTempDir());
      DataMatrix barcode = new DataMatrix();
      barcode.setDataMode(1);
      barcode.setProcessTilde(true);
      // The module size uses integer division, so height 100 gives 5 and any height below 20 gives
      // 0.
      barcode.setModuleSize(height / 20);
      barcode.setData(field);
      barcode.renderBarcode(imgFile.getAbsolutePath());

      if (imgFile != null) {
        try {
          imgFile.deleteOnExit();
          imageInfo.setUrl("" + imgFile.getCanonicalFile().toURI().toURL());
          imageInfo.setPath(imgFile.getCanonicalPath());
          imageInfo.setRelativePath("" + imgFile);

          Image image = null;
          try {
            image = ImageIO.read(imgFile);
            imageInfo.setX(image.getWidth(null));
            imageInfo.setY(image.getHeight(null));
          } catch (Exception e) {
          }
        } catch (Exception x) {
          com.belnozo.utilities.Log.error(CLASS_NAME, x.getMessage());
        }
      }
    } catch (Exception e) {
      com.belnozo.utilities.Log.info(CLASS_NAME, "field: " + field);
      com.belnozo.utilities.Log.error(CLASS_NAME, e.getMessage());
    }
    return imageInfo;
  }

  /**
   * Writes five Data Matrix images, for "abcdefghi0" through "abcdefghi4", in data mode 1 like
   * getBarCodeImage2D, but without setting tilde processing or module size.
   */
  public static void main(String args[]) throws Exception {
    for (int i = 0; i < 5; i++) {
      String field = "abcdefghi";
      File imgFile = new File("c:/temp/Aladdin_HP/Demolabel" + i + ".gif");
      field += i;
      DataMatrix barcode = new DataMatrix();
      barcode.setDataMode(1);
      barcode.setData(field);
      barcode.renderBarcode(imgFile.getAbsolutePath());
    }

  }
}
