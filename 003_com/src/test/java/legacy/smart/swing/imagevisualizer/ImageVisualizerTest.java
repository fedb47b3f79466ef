package legacy.smart.swing.imagevisualizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageVisualizerTest {

    /** Fit shows an image that fits at its own size, so the next zoom starts from there. */
    @Test
    void zoomAfterFitStartsFromShownSize(@TempDir Path dir) throws Exception {
        File f = dir.resolve("image.png").toFile();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", f);
        ImageVisualizer visualizer = new ImageVisualizer(f);
        DisplayJAI display = visualizer.getDisplay();
        visualizer.setZoom(2);
        visualizer.setFit(100, 100);
        visualizer.setZoom(2);
        assertEquals(80, display.getPreferredSize().width);
    }
}
