/*
 * Launches the program. It extends the classpath, shows a splash image unless -testdfw or -nogui
 * is given, calls JMain's main through SplashWindow with the same arguments, and then disposes the
 * splash.
 */
package legacy.smart.swing;

import com.belnozo.utilities.Log;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ClassPathHacker;

/**
 * <p>
 * Titolo: ALADDIN
 * 
 */
public class JMainSplasher {

	private static final String CLASS_NAME = JMainSplasher.class.getSimpleName();

	public static void main(String[] args) {

		try {
			// A classpath failure is only logged and the launch continues.
			ClassPathHacker.addClasspath();
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}

		boolean aladdinGui = true;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].toLowerCase();
				if (arg.startsWith("-testdfw")) {
					aladdinGui = false;
				} else if (arg.startsWith("-nogui")) {
					aladdinGui = false;
				}
			}
		}

		if (aladdinGui) {
			SplashWindow.splash(JUtil.getSplashImage());
		}
		SplashWindow.invokeMain("legacy.smart.swing.JMain", args);
		if (aladdinGui) {
			SplashWindow.disposeSplash();
		}

	}
}
