/*
 * Starts the desktop program. main parses flags, redirects standard output and error into log4j,
 * sets the look and feel, fonts and colors, and starts SearchThread, which looks for devices while
 * the main frame is built under a modal progress monitor. The main thread then polls the volatile
 * endSearch flag, which searchDevice sets in its finally block. After that it registers
 * ShutdownHook, builds the menu, optionally starts the remote server, and shows the frame. Finally
 * it starts PreloadingThread, which may check for program updates through JDownloadProgram.
 * restart launches a new instance and exits this one.
 */
package legacy.smart.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.Log;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.remote.AladdinMultiServer;
import legacy.smart.swing.addressbook.JAddressSendmailPanel;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.preferences.PrefsBean;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LOS;
import legacy.smart.util.LRes;
import legacy.smart.util.MTime;
import legacy.smart.util.VelocityHelper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMain {

	private static final String CLASS_NAME = JMain.class.getSimpleName();

	public final static String DEVELOPER_INPUT = "+d";

	static Logger log = LogManager.getLogger(JMain.class.getName());

	public final static Preferences mainPreferences = Preferences.userNodeForPackage(JMain.class);

	/**
	 * Written by the search thread and polled by the main thread, so it is volatile to make the
	 * update visible to the waiting loop.
	 */
	static volatile boolean endSearch = false;

	/**
	 * Cleared by -nologconsol. While it is true, standard output and error are routed into the
	 * logger.
	 */
	static boolean logconsole = true;

	/**
	 * Replaces every UIManager default whose value is a FontUIResource with f. It must run after
	 * setLookAndFeel, because installing a look and feel resets the defaults.
	 */
	public static void setUIFont(javax.swing.plaf.FontUIResource f) {
		java.util.Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof javax.swing.plaf.FontUIResource)
				UIManager.put(key, f);
		}
	}

	/**
	 * Main method of program
	 * 
	 * @param args
	 *            parameter list
	 */
	public static void main(String[] args) {
		
		String toDeveloper = null;
		boolean aladdinRemote = false;
		boolean aladdinGui = true;
		// Arguments are lowercased and may come in any order. For example "-remote:8080" stores
		// "8080" as remotePort, and "-testdfw" runs the firmware test and exits before any window
		// exists.
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].toLowerCase();
				if (arg.equalsIgnoreCase(DEVELOPER_INPUT)) {
					toDeveloper = arg;
				} else if (arg.startsWith("-remote")) {
					aladdinRemote = true;
					int index = arg.indexOf(":");
					if (index > 0) {
						String port = arg.substring(index + 1);
						ARes.setString("remotePort", port);
					}
				} else if (arg.startsWith("-nogui")) {
					aladdinGui = false;
				} else if (arg.startsWith("-testdfw")) {
					FirmwareData.testDFW();
					System.exit(0);
				} else if (arg.equalsIgnoreCase("-nologconsol")) {
					logconsole = false;
				}
			}
		}

		// Autoflush streams at ERROR and INFO levels. The system property dump below goes to the
		// redirected error stream and is therefore logged.
		if (logconsole) {
			System.setErr(new PrintStream(new LOS(log, Level.ERROR), true));
			System.setOut(new PrintStream(new LOS(log, Level.INFO), true));
		}
		Log.info(CLASS_NAME, "\n\n     New Aladdin Start up:                 ALADDIN " + ARes.getVersion() + " started!\n");
		MTime.resetmTime();
		Log.info(CLASS_NAME, "\n\n     resetTime\n");
		System.getProperties().list(System.err);
		JmProgressMonitor monitor = null;
		JFrameMain jf = null;

		try {

			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

			FontUIResource fui = new FontUIResource("Thaoma", Font.PLAIN, 14);
			setUIFont(fui);
			Log.info(CLASS_NAME, "Font loaded\n");

			if (ARes.isHP()) {
			}
			// The search starts before the frame is built so the two run concurrently. Its
			// constructor loads the configuration repository on this thread first.
			SearchThread searchThread = new SearchThread();
			searchThread.start();

			// A bundle key such as "UIColor_Panel.background" puts its color under the UIManager
			// key "Panel.background".
			for (Enumeration keys = ARes.getResourceBundle().getKeys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				if (key.startsWith("UIColor_")) {
					Color color = ARes.getColor(key);
					String propName = key.substring("UIColor_".length());
					UIManager.getDefaults().put(propName, new javax.swing.plaf.ColorUIResource(color));
				}
			}

			UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));

			// The frame is registered as the active window and used as the owner of the modal
			// loading monitor.
			jf = new JFrameMain();
			ActiveWindowTracker.activeWindow = jf;
			monitor = ProgressUtil.createModalProgressMonitor(jf);

			Log.info(CLASS_NAME, "Splash screen started.\n");

			monitor.setCurrent(LRes.getString("APPLICATION_LOAD_LABEL"));
			AppPreference.get();
			LRes.getLocaleList();
			jf.initJFrameMain();
			MTime.mTime("end initJFrameMain");

			/* create content JFrameMain */
			jf.setContent(0, null);
			MTime.mTime("end content JFrameMain");

			/* wait serach device */
			while (!endSearch)
				Thread.sleep(100);

			/* End startup */
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());

			// Reaching this line means the search has ended, because the loop above polls
			// endSearch every 100 ms and the flag is set even on errors. The menu is built only
			// after the search and the shutdown hook registration.
			jf.makeMenu();
			if (ChromiumEngine.getInstance().IsDeveloperMode())
				jf.setTitle(" " + jf.getTitle() + " developer");

			/* Start remote server */
			if (aladdinRemote)
				AladdinMultiServer.start();

			// With -nogui the frame stays hidden, but the rest of startup still runs.
			if (aladdinGui)
				jf.setVisible(true);

			VelocityHelper.init();

			PreloadingThread preloader = new PreloadingThread();
			preloader.start();
		} catch (Throwable x) {
			// Any Throwable during startup is wrapped, shown to the user, and ends the process
			// with status -1.
			JException jfe = new JException(jf, new Exception(x));
			jfe.showException();
			System.exit(-1);
		} finally {
			if (monitor != null) {
				ProgressUtil.stopMonitor(monitor);
			}
		}

	}

	/**
	 * Copies javax.comm.properties from the working directory into the JRE lib folder only when it
	 * is missing there. An IOException is only logged.
	 */
	public static void initComm() {
		String javaHome = System.getProperty("java.home");
		String comm_properties = javaHome + "/lib/javax.comm.properties";
		try {
			if (!new File(comm_properties).exists()) {
				Log.info(CLASS_NAME, "copying javax.comm.properties file " + comm_properties);
				FileUtil.copyFile("javax.comm.properties", comm_properties, true, true);
			}
		} catch (IOException ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}

	/**
	 * Preloading.
	 */
	static class PreloadingThread extends Thread {

		/**
		 * Reads the resource search option. A value above 0 runs the update check with no action
		 * and no monitor, so finding nothing newer returns silently. Exceptions are logged at
		 * debug level.
		 */
		public void run() {

			try {
				MTime.mTime("start preloader worker");

				JAddressSendmailPanel sda = JAddressSendmailPanel.get();
				PrefsBean prefBean = new PrefsBean();
				int iSearchOption = prefBean.getResourceSearchOption();
				
				if (iSearchOption > 0) {
					JDownloadProgram.downloadProgram(JFrameMain.jf, null, false);
				}
				
				MTime.mTime("end preloader worker");
			} catch (Exception x) {
				Log.debug(CLASS_NAME, x.getMessage());
			}
		}
	}
	
	/**
	 * ShutdownHook stops the remote server and the connections when the
	 * program exits.
	 */
	static class ShutdownHook extends Thread {

		/**
		 * Each step has its own try, so a failure to stop the server still lets the connections
		 * and Velocity be shut down.
		 */
		public void run() {
			try {
				AladdinMultiServer.stop();
			} catch (Exception x) {
			}

			try {
				Connection.shutDown();
				VelocityHelper.clear(false);
			} catch (Exception x) {
			}
		}
	}

	static class SearchThread extends Thread {
		/**
		 * Runs on the creating thread, so the repository is loaded before the search starts. The
		 * search then runs at minimum priority.
		 */
		SearchThread() {
			ConfigRepository.get().getRepository();
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			searchDevice();
		}
	}

	/**
	 * Searches devices on the known connection lines at startup.
	 */
	private static void searchDevice() {

		// The limit defaults to 3000 ms and is overridden by autoDetectionStartup. A missing or
		// non-numeric value keeps 3000, because parseInt throws NumberFormatException for both.
		MTime.mTime("start search device");
		long maxTime = 3000;
		String s = ARes.getString("autoDetectionStartup");
		try {
			maxTime = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		Log.debug(CLASS_NAME, "autodetection time: " + maxTime);

		try {
			long startTime = System.currentTimeMillis();
			String oldConnectionLine = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
			Log.debug(CLASS_NAME, "oldConnectionLine: " + oldConnectionLine);
			// Tries each line in turn and stops at the first one that returns devices, adding them
			// to the welcome list. The time limit is checked only after a line finishes: with a
			// 3000 ms limit and a first line taking 3500 ms, the loop stops after that line.
			List lines = ConnectionLine.getConnectionLines(oldConnectionLine);
			Log.debug(CLASS_NAME, "line.size = " + lines.size());
			for (Iterator it = lines.iterator(); it.hasNext();) {
				String connectionLine = (String) it.next();
				Log.debug(CLASS_NAME, "search on : " + connectionLine);

				try {
					List l = Connection.searchDevice(connectionLine);
					if (l.size() > 0) {
						WelcomeDeviceList.get().addAllDevice(l);
						Log.debug(CLASS_NAME, l.size() + " device found on startup");
						break;
					}
				} catch (Exception ex) {
					Log.info(CLASS_NAME, "=================== debug ===================");
					Log.error(CLASS_NAME, ex.getMessage());
					Log.info(CLASS_NAME, "=============================================");
				}
				long deltaTime = System.currentTimeMillis() - startTime;
				if (deltaTime > maxTime) {
					Log.debug(CLASS_NAME, "device not found on startup for timeout");
					break;
				}
			}
		} catch (Exception x) {
			Log.error(CLASS_NAME, x.getMessage());
		} finally {
			// Set in finally so the main thread's wait loop ends even when the search throws.
			endSearch = true;
		}
		MTime.mTime("end search device");

	}

	/**
	 * Starts aladdin.exe from the working directory if it exists. Otherwise it runs JMainSplasher
	 * with this JVM and classpath, quoting both paths and setting a 64 to 512 MB heap. Either way
	 * it then exits this process.
	 */
	public static void restart() throws Exception {
		String exeName = "aladdin.exe";
		File exeFile = new File(exeName);
		if (exeFile.exists()) {
			Log.debug(CLASS_NAME, "start " + exeName);
			Runtime.getRuntime().exec(exeFile.getAbsolutePath());
		} else {
			String start = "legacy.smart.swing.JMainSplasher";
			String jHome = System.getProperty("java.home") + "/bin/java";
			String cp = System.getProperty("java.class.path");
			String startJmau = "\"" + jHome + "\" -Xms64m -Xmx512m -cp \"" + cp + "\" " + start;
			Log.info(CLASS_NAME, "jmstart: " + startJmau);
			Runtime.getRuntime().exec(startJmau);
		}
		System.exit(0);

	}

}
