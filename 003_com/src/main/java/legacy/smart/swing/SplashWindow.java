/*
 * Used by MainClass and JMainSplasher: the splash screen shown while
 * the application starts, and the reflective start of the real main class.
 */
package legacy.smart.swing;

import com.belnozo.utilities.Log;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.lang.reflect.Method;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** Splash window. */
public final class SplashWindow extends JWindow {
    private static final long serialVersionUID = 1L;
    private static final String CLASS_NAME = SplashWindow.class.getSimpleName();
    private static volatile SplashWindow instance;
    private final Image image;

    private SplashWindow(Image image) {
        this.image = image;
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try {
            mt.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int w = Math.max(image.getWidth(this), 1);
        int h = Math.max(image.getHeight(this), 1);
        setSize(w, h);
        setLocationRelativeTo(null);
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }

    /** Shows the image centred on the screen; nothing when headless or without an image. */
    public static void splash(Image image) {
        if (instance != null || image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable show = () -> {
            instance = new SplashWindow(image);
            instance.setVisible(true);
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                show.run();
            } else {
                SwingUtilities.invokeAndWait(show);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Splash failed: " + e.getMessage());
        }
    }

    /** Closes the splash window, if one is shown. */
    public static void disposeSplash() {
        Window w = instance;
        instance = null;
        if (w != null) {
            SwingUtilities.invokeLater(w::dispose);
        }
    }

    /** Calls className.main(args) by reflection; a failure is logged. */
    public static void invokeMain(String className, String[] args) {
        try {
            Method main = Class.forName(className).getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Cannot start " + className + ": " + e);
        }
    }

}
