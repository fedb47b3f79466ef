/*
 * Reads two GIF images from fixed paths and logs how many palette entries each image's color model
 * holds. getColorModel returns a BufferedImage's model directly. For other images it grabs a
 * single pixel without forcing RGB, so the grabber reports the image's own model. main casts the
 * result to IndexColorModel, which assumes every listed image is palette-based.
 */
package legacy.smart.test;

import com.belnozo.utilities.Log;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;

import javax.imageio.ImageIO;

public class TestTxOrder {

	private static final String CLASS_NAME = TestTxOrder.class.getSimpleName();

	public static ColorModel getColorModel( Image image){
	      if( image instanceof BufferedImage){
	         BufferedImage bimage = ( BufferedImage)image;
	         return bimage.getColorModel();
	      }
	      // A 1x1 grab from the top-left corner is enough to learn the model; an interrupt while
	      // grabbing is ignored.
	      PixelGrabber pg = new PixelGrabber( image, 0 , 0, 1, 1, false);
	      try{
	         pg.grabPixels();
	      }
	      catch( InterruptedException e){
	      }

	      ColorModel cm = pg.getColorModel();
	      return cm;
	   }

	public static void main(String[] args) throws Exception {
		String[] images = { 
			"C:\\Documents and Settings\\jdoe\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_1859990923894276945.gif",
			"C:\\Documents and Settings\\jdoe\\Impostazioni locali\\Temp\\barcode\\Velocity\\barcode_4803029593552233481.gif"
		};
		
	   for (String imageF : images) {
			Image image = ImageIO.read(new File(imageF));
			
			IndexColorModel colorModel = (IndexColorModel)getColorModel( image);
			int numColors = colorModel.getMapSize();
			
			Log.info(CLASS_NAME,"numColors: " + Integer.toString(numColors));
			
	   }

	}
}
