/*
 * Locates and loads the appdata.properties file once per run and answers the AppData folder path
 * from it. The private constructor finds where the running code sits and trims known lib or build
 * subfolders from that location. It then reads the file under that folder's resource directory if
 * the file exists, and otherwise uses an OS-based default folder as the base. get() creates the
 * single instance lazily. getAppDataPath reads the AppDataPath key, resolving "default" through
 * the same OS detection, and setAppDataPath changes that key only in memory.
 */
package com.belnozo.model.resource;

import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The Class AppDataProps offers defoult properties for Source code
 */
public class AppDataProps {

	/**
	 * Instantiates a new app data props.
	 */
	private AppDataProps() {

		try {
			// The parent of the class's code location, such as the folder holding the jar, is the
			// base for the config lookup.
			projectPath = new File(AppDataProps.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParent();
		} catch (URISyntaxException ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}

		if (projectPath != null) {
			// Example: a jar in .../dl-service-sdk/lib gives .../dl-service-sdk, so the resource
			// folder is looked up beside lib rather than inside it.
			if (projectPath.contains(File.separator + "dl-service-sdk" + File.separator + "lib")) {
				projectPath = projectPath.replace(File.separator + "dl-service-sdk" + File.separator + "lib",
						File.separator + "dl-service-sdk");

			}

			if (projectPath.contains(File.separator + "Aladdin2020" + File.separator + "build")) {
				projectPath = projectPath.replace(File.separator + "Aladdin2020" + File.separator + "build",
						File.separator + "Aladdin2020");

			}
			mConfigFileName = projectPath + TextUtils.addSeparator("/resource/appdata.properties");

		} else {
			// defaultAppDataPath is set only on this branch; it is the base of the config lookup.
			defaultAppDataPath = detectDefaultAppDataPath();
			mConfigFileName = defaultAppDataPath + TextUtils.addSeparator("/resource/appdata.properties");
		}

		boolean isExisted = false;
		try {

			File configFile = new File(mConfigFileName);
			// mProp is created before the existence check, so it is non-null even when no file is
			// found, and the getters then work on empty properties.
			mProp = new Properties();

			isExisted = configFile.exists();
			
			if (isExisted) {
				try (FileInputStream fis = new FileInputStream(configFile)) {
					mProp.load(fis);
				}
				Log.info(CLASS_NAME, "Loaded appdata.properties from: " + mConfigFileName);
			} else {
				Log.warn(CLASS_NAME, "appdata.properties not found at: " + mConfigFileName
						+ ". Creating empty properties.");
			}
		} catch (FileNotFoundException fnfe) {
			Log.error(CLASS_NAME, fnfe.getMessage());
		} catch (IOException ioe) {
			Log.error(CLASS_NAME, ioe.getMessage());
		}

	}

	/**
	 * Get instance of singleton
	 * 
	 * @return AppDataProps the data props
	 */
	public static AppDataProps get() {
		// The first call builds the instance and reads the file; later calls reuse it, so the file
		// is read once.
		if (singleton == null) {
			singleton = new AppDataProps();
		}
		return singleton;
	}

	/**
	 * Returns path for AppData
	 * 
	 * @return stringa path appData.
	 */
	public String getAppDataPath() {

		// With no AppDataPath key the value is "default", the OS default folder.
		String value = mProp.getProperty("AppDataPath", "default");
		if ("default".equalsIgnoreCase(value)) {
			value = detectDefaultAppDataPath();
		}

		try {
			// The canonical form resolves relative parts and "..". On failure the value is
			// returned as read.
			value = new File(value).getCanonicalPath();
		} catch (Exception ex) {
			Log.debug(CLASS_NAME, ex.getMessage());
		}

		return value;
	}

	public void setAppDataPath(String sValue) {
		// Only the in-memory properties change; nothing is written back to appdata.properties.
		mProp.setProperty("AppDataPath", sValue);
	}

	/**
	 * Detect the Default AppData Folder
	 * 
	 * @return default AppData Folder
	 */
	private String detectDefaultAppDataPath() {

		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.contains("win")) {
			String envAppData = System.getenv("AppData");
			// Uses the AppData environment folder when it is set, otherwise a fixed Program Files
			// folder.
			return StringUtils.isBlank(envAppData) ? "C:\\Program Files\\Datalogic\\Aladdin"
					: (envAppData + File.separator + "Datalogic" + File.separator + "Aladdin");
		} else {
			// for Linux

			// to get complete path and file name of the current running jar file
			final String jarPath = AppDataProps.class.getProtectionDomain().getCodeSource().getLocation().getPath();

			// to get only the name of jar file
			final File jarFile = new File(jarPath);
			final String jarName = jarFile.getName();
			Log.info(CLASS_NAME, "Running JAR: " + jarName);
			// A jar name containing "sds" in any case selects the AladdinSDS folder; any other
			// name selects the plain Aladdin folder.
			if (jarName.toLowerCase().contains("sds")) {
				return "/usr/lib/AladdinSDS";
			} else {
				return "/usr/lib/Aladdin";
			}
		}
	}

	/** The Constant CLASS_NAME. */
	private static final String CLASS_NAME = AppDataProps.class.getSimpleName();

	/** The m prop. */
	private Properties mProp = null;

	/** The singleton. */
	private static AppDataProps singleton;

	/** The m config file name. */
	private String mConfigFileName;

	/** The project path. */
	private String projectPath;

	/** The application data path. */
	private String defaultAppDataPath;

}
