/*
 * Loads an image through JAI's ImageRead operation, keeps the resulting RenderedOp and offers it
 * for display, saving, printing and scaling. Byte-array input is first written to a temporary
 * file, so every constructor ends in readImage with imageF set. getDisplay must be called before
 * setFit, setZoom or setScale, because those update the DisplayJAI it creates. Every scaling step
 * works from the original image, with actualZoom holding the factor.
 */
package legacy.smart.swing.imagevisualizer;

import com.belnozo.utilities.Log;
import com.sun.media.jai.widget.DisplayJAI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import legacy.smart.util.FileUtil;

public class ImageVisualizer {

  private static final String CLASS_NAME = ImageVisualizer.class.getSimpleName();

  /**
   * Never replaced by scaling; scaled results go only into dj.
   */
  private RenderedOp image = null;
  private String formatName = "";
  /**
   * Factor relative to the loaded image: setZoom multiplies it, while setScale and resizeImage
   * overwrite it.
   */
  private float actualZoom = 1;
  private DisplayJAI dj;
  private File imageF;


  public ImageVisualizer(String filename) throws Exception {
    imageF = new File(filename);
    readImage();
  }

  public ImageVisualizer(File _imageF) throws Exception {
    imageF = _imageF;
    readImage();
  }
  public ImageVisualizer(byte[] byteArray) throws Exception {
    // The bytes are written to disk first because readImage and saveFile both work from imageF.
    imageF = FileUtil.createTempFile("imageCapture" + System.currentTimeMillis());
    Log.info(CLASS_NAME,"CaptureImage tmp file: "+imageF.getAbsolutePath());
    FileUtil.writeByteFully(imageF,byteArray);
    readImage();
  }

  private void readImage() throws Exception {
    // The format name comes from the first ImageIO reader that recognizes the file and is null
    // when none does.
    image = JAI.create("ImageRead", imageF);
    // read format
    formatName = getFormatInFile(imageF);
  }

  public DisplayJAI getDisplay() {
    // Each call creates a fresh DisplayJAI, and later scaling calls update this newest one.
    dj = new DisplayJAI(image);
    return dj;
  }

  public String getFormat() {
    return formatName;
  }

  public void saveJpeg(String fileName) {
    JAI.create("filestore", image, fileName, "JPEG");
  }

  public void saveTiff(String fileName) {
    JAI.create("filestore", image, fileName, "TIFF");
  }

  public void saveFile(String fileName) throws Exception {
    // Copies the file's own bytes, so the saved image is not re-encoded.
    FileUtil.copyFile(imageF.getAbsolutePath(),fileName,true,true);
  }

  public void printImage() {
    ImagePrinter sp = new ImagePrinter();
    sp.loadAndPrint(image);
  }

  public void setFit(int w, int h) {
    RenderedOp resized = resizeImage(image, w, h);
    dj.set(resized);
  }

  public void setZoom(float zoom) {
    // Factors compound, so zoom 2 followed by 0.5 returns to 1. Each result is scaled from the
    // original image, so quality does not degrade over repeated steps.
    actualZoom *= zoom;
    RenderedOp imageMod = JAI.create("scale", getJAIParameters(image, actualZoom));
    dj.set(imageMod);
  }

  public void setScale(float scale) {
    actualZoom = scale;
    RenderedOp imageMod = JAI.create("scale", getJAIParameters(image, actualZoom));
    dj.set(imageMod);
  }

  private RenderedOp resizeImage(RenderedOp img, int w, int h) {

    // An image that already fits is returned unscaled, and actualZoom is reset to 1.
    if (img.getWidth() <= w && img.getHeight() <= h) {
      //Full image
      actualZoom = 1;
      return img;
    }
    float imageRatio = (float) img.getWidth() / img.getHeight();
    float boxRatio = (float) w / h;

    float scale = 1.0f;
    // Comparing aspect ratios finds the tighter side: an 800x400 image (ratio 2.0) in a 400x400
    // box (ratio 1.0) is width-limited, giving scale 0.5 and a 400x200 result.
    if (imageRatio > boxRatio) {
      //width is the limiting factor
      scale = (float) w / img.getWidth();
    }
    else {
      //height is the limiting factor
      scale = (float) h / img.getHeight();
    }
    actualZoom = scale;
    RenderedOp imageMod = JAI.create("scale", getJAIParameters(img, scale));
    return imageMod;
  }

  /**
   * Uses the same factor on both axes, so the aspect ratio is kept, with bicubic interpolation. If
   * building the parameters fails, a scale block with no source is returned.
   */
  private ParameterBlockJAI getJAIParameters(RenderedOp input, float scale) {
    try {
      ParameterBlockJAI pb = new ParameterBlockJAI("scale");
      pb.addSource(input);
      pb.setParameter("xScale", scale);
      pb.setParameter("yScale", scale);
      pb.setParameter("interpolation", Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
      return pb;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return new ParameterBlockJAI("scale");
    }
  }

  private String formatName(File file) {
    String formatName = "";
    try {
      formatName = getFormatName(file);
      InputStream is = new FileInputStream(file);
      formatName = getFormatName(is);
      is.close();
    } catch (IOException e) {
    }
    return formatName;
  }


  public static String getFormatInFile(File f) {
      return getFormatName(f);
  }
  public static String getFormatFromStream(InputStream is) {
      return getFormatName(is);
  }

  /**
   * Takes whatever ImageIO.createImageInputStream accepts, such as a File or InputStream. It
   * closes the stream before returning the first reader's format name, and returns null when no
   * reader matches or an IOException occurs.
   */
  private static String getFormatName(Object o) {
      try {
          // Create an image input stream on the image
          ImageInputStream iis = ImageIO.createImageInputStream(o);

          // Find all image readers that recognize the image format
          Iterator iter = ImageIO.getImageReaders(iis);
          if (!iter.hasNext()) {
              // No readers found
              iis.close();
              return null;
          }

          // Use the first reader
          ImageReader reader = (ImageReader)iter.next();

          // Close stream
          iis.close();

          // Return the format name
          return reader.getFormatName();
      } catch (IOException e) {
      }
      // The image could not be read
      return null;
  }
}
