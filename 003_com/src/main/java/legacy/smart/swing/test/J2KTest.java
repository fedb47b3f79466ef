/*
 * Reads one image file with ImageIO and shows it in a frame sized to the image. It then writes the
 * image to a relative path under the "jpeg 2000" writer name and logs completion.
 */
package legacy.smart.swing.test;

import com.belnozo.utilities.Log;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class J2KTest {
	private static final String CLASS_NAME = J2KTest.class.getSimpleName();
	
	public static void main(String[] args) {
		try {
			File image = new File( "c://temp/Aladdin_HP/image.j2f");
			
			// Needs an ImageIO reader for the file's format on the class path.
			BufferedImage bi = ImageIO.read(image);
			if (bi == null) {
				Log.info(CLASS_NAME, "No image reader for " + image);
				return;
			}

			final JFrame f = new JFrame( "Test" );
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			f.getContentPane().add(new JComponent() {
				public void paint(Graphics g_) {
					super.paint(g_);
					g_.drawImage(bi, 0, 0, f);
				}
			});
			
			f.setSize(new Dimension(bi.getWidth(),bi.getHeight()));
			f.setVisible(true);
			
			File dest = new File( "jai//imagedest.jp2" );
			
			// ImageIO.write returns false and writes nothing when no writer matches the format
			// name.
			ImageIO.write(bi, "jpeg 2000", dest);
			
			Log.info(CLASS_NAME,"Complete");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    	
	
}
