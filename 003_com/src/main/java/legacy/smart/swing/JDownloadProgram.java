/*
 * Checks a server for newer program installers and, if the user agrees, downloads one and runs it.
 * downloadProgram first runs three Updater passes: the resource folder, its macro subfolder, then
 * the installer folder. It parses each listed installer name with getAppInfo and ranks the results
 * with compareVersions against the running version. The files of the winning version go into a
 * combo box. Picking one downloads it if it is not already present and hands it to install, which
 * starts it and ends this process.
 */
package legacy.smart.swing;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.updater.Updater;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class JDownloadProgram {

	private static final String CLASS_NAME = JDownloadProgram.class.getSimpleName();

	static final int numberOfVersions = 3;

	static String typeF = "f";
	static String typeS = "s";
	static String typeM = "m";
	static ButtonGroup group;
	static String fileName = null;
	static int typeSIndex = 0;

	/**
	 * Shows a modal progress monitor only when enableMonitor is true. When nothing newer exists, a
	 * non-null ACT_UPD is offered to the user, while a null ACT_UPD makes that case return
	 * silently. Any exception is logged and rethrown.
	 */
	static void downloadProgram(Component parent, final LResAction ACT_UPD, boolean enableMonitor) throws Exception {

		JmProgressMonitor monitor = null;
		if (enableMonitor) {
			monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
			monitor.setCurrent(LRes.getString("ACT_UPD_PROGRAM.LABEL"));
		}
		try {
			Updater u = new Updater();
			// Each pass uses a fresh Updater and calls list, test and download in that order, so
			// both resource folders are refreshed before the installer list is read.
			u.getServerFileList(AppDataProps.get().getAppDataPath() + File.separator + "resource", "application.properties");
			u.testServerFileList(false);
			u.downloadUpdates(parent);
			
			u = new Updater();
			u.getServerFileList(AppDataProps.get().getAppDataPath() + File.separator + "resource/macro", "");
			u.testServerFileList(false);
			u.downloadUpdates(parent);
			
			u = new Updater();
			String dirToUpdate = "installer";
			// This pass only lists and tests; u is kept so the single installer the user picks can
			// be downloaded with it further down.
			u.getServerFileList(dirToUpdate, "");
			u.testServerFileList(false);

			String latestBuildNum = ARes.getBuildN();
			// the version without the name ARes puts before it, as the installers' names give it
			String currentVersion = ARes.getVersion().replaceFirst("^\\D+", "");
			// Starting from the installed version means a server file must be at least as new to
			// be chosen.
			String latestVersion = currentVersion;

			Iterator it = u.fileToUpdate.keySet().iterator();
			while (it.hasNext()) {
				String[] arg = getAppInfo((String) it.next());
				if (compareVersions(latestVersion, arg[0]) < 0) {
					// save argument
					latestVersion = arg[0];
					latestBuildNum = arg[1];
				} else if (compareVersions(latestVersion, arg[0]) == 0) {
					if (compareVersions(latestBuildNum, arg[1]) < 0) {
						// save argument
						latestVersion = arg[0];
						latestBuildNum = arg[1];
					}
				}
			}

			// Clears both values unless the winner is strictly newer than the running program. A
			// lower version, or the same version with an equal or lower build, yields empty
			// strings and leads to the not-found branch below.
			if ((compareVersions(latestVersion, currentVersion) < 0)) {
				latestBuildNum = "";
				latestVersion = "";
			} else if (compareVersions(latestVersion, currentVersion) == 0) {
				if (compareVersions(latestBuildNum, ARes.getBuildN()) <= 0) {
					latestBuildNum = "";
					latestVersion = "";
				}
			}
			Log.info(CLASS_NAME, "debug: latestVersion: " + latestVersion);
			Log.info(CLASS_NAME, "debug: latestBuildNum: " + latestBuildNum);
			if (latestVersion.isEmpty() || latestBuildNum.isEmpty()) {
				if (ACT_UPD != null) {
					if (enableMonitor && (monitor != null)) {
						ProgressUtil.stopMonitor(monitor);
					}
					// The monitor is stopped before asking. A yes answer runs ACT_UPD; any other
					// answer returns.
					int n = JOptionPane.showConfirmDialog(parent, LRes.getString("UPD_PROGRAM_NOTFOUND"), ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
					if (n != JOptionPane.YES_OPTION) {
						return;
					}
					ACT_UPD.doClick(parent);
				}
				return;
			}
			// Collects every file whose version and build equal the winner as text
			// (case-insensitive, not numeric), for example the _s, _m, _f and _jre variants of one
			// build. arg[2] is the full file name.
			ArrayList<String> newFileList = new ArrayList<String>();
			it = u.fileToUpdate.keySet().iterator();
			while (it.hasNext()) {
				String fileN = (String) it.next();
				String[] arg = getAppInfo(fileN);
				if (latestVersion.compareToIgnoreCase(arg[0]) == 0) {
					if (latestBuildNum.compareToIgnoreCase(arg[1]) == 0) {
						newFileList.add(arg[2]);
					}
				}
			}

			JComboBox jcbNewFiles = new JComboBox(newFileList.toArray());

			String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_FOUND"), latestVersion, latestBuildNum);

			Object[] params = { text, jcbNewFiles };
			int n = JOptionPane.showConfirmDialog(parent, params, ARes.getApplicationName(), JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION) {

				boolean ok = false;
				// The chosen name is resolved against the working directory, and a file already
				// there is installed without downloading.
				File fileNewSetup = new File (jcbNewFiles.getSelectedItem().toString());
				if (!fileNewSetup.exists()) {
					// Clearing the list makes the next download fetch only the chosen installer
					// from the installer folder.
					u.clearList();
					u.testServerFileList(dirToUpdate, fileNewSetup.getName());
					fileNewSetup.delete();
					ok = u.downloadUpdates(parent);
				} else {
					ok = true;
				}
				// After a failed download any leftover file is deleted; otherwise the next attempt
				// would find it present and install it without downloading.
				if (fileNewSetup != null && fileNewSetup.exists()) {
					if (ok) {
						install(fileNewSetup);
					} else {
						fileNewSetup.delete();
					}
				} 
			}
		} catch (Exception x) {
			if (enableMonitor && (monitor != null)) {
				ProgressUtil.stopMonitor(monitor);
			}
			Log.info(CLASS_NAME, "Server Connection Error: " + x.toString());
			throw x;
		} finally {
			if (enableMonitor && (monitor != null)) {
				ProgressUtil.stopMonitor(monitor);
			}
		}
	}

	private static JPanel creatPane(String description, JComboBox versionTypeList) {
		JLabel label = new JLabel(description);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.NORTH);
		panel.add(versionTypeList, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Compares runs of digits one by one as numbers, with a missing or empty part counting as -1.
	 * "1.10" vs "1.9" gives 1 since 10 > 9, and "1.2" vs "1.2.1" gives -1 because the third part
	 * is -1 against 1. A run too long for a long makes parseLong throw.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\D+");
		String[] y = b.trim().split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = (i < x.length && !x[i].isEmpty()) ? Long.parseLong(x[i]) : -1;
			long q = (i < y.length && !y[i].isEmpty()) ? Long.parseLong(y[i]) : -1;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Launches the installer as its own process and exits the JVM at once, so control never
	 * returns to downloadProgram.
	 */
	private static void install(File exeFile) throws IOException {
		String abs = exeFile.getAbsolutePath();
		Runtime.getRuntime().exec(abs);
		System.exit(0);
	}
	
	private static String[] getAppInfo(String fileName) {

		if (!fileName.endsWith(".exe")) {
			String[] arguments = { "0", "0", "0" };
			return arguments;
		}

		int index = fileName.lastIndexOf(".");
		String version = fileName.substring(0, index);
		if (version.endsWith("_jre")) {
			version = version.substring(0, version.length() - "_jre".length());
		} else if (version.endsWith("_s")) {
			version = version.substring(0, version.length() - "_s".length());
		} else if (version.endsWith("_m")) {
			version = version.substring(0, version.length() - "_m".length());
		} else if (version.endsWith("_f")) {
			version = version.substring(0, version.length() - "_f".length());
		}
		index = version.lastIndexOf("_");
		String buildN = version.substring(index + 1);
		if (!buildN.matches(" ?(\\d+)\\.(\\d+)")) {
			buildN = "";
		}
		// Cutting fileName at index works because only a suffix was removed from version, so both
		// strings share the same text up to index.
		version = fileName.substring(0, index);
		index = version.lastIndexOf("_");
		version = version.substring(index + 1);
		if (!version.matches(" ?(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)")) {
			version = "";
		}
		String[] arguments = { version, buildN, fileName };
		return arguments;
	}

}
