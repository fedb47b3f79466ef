/*
 * Gives static access to application text, numbers, flags, fonts and colors. Every lookup goes
 * through getString(key, default): first the in-memory override map, then application.properties
 * in the folder chosen by getAppDataResourceFolder, then the English resource bundle. Fonts and
 * colors are parsed once per key and cached. setString changes only memory, while saveData also
 * rewrites the properties file. setPRD decides which folder lookups use.
 */
package legacy.smart.util;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class ARes {

	private static final String CLASS_NAME = ARes.class.getSimpleName();

	public static final String resName = "resource/application";

	/**
	 * Overrides stored by setString. Every lookup checks them first, so a non-empty value here
	 * hides the file and bundle values.
	 */
	private static Map<String, String> localValue = new HashMap();

	/**
	 * Set through setPRD. When true, getAppDataResourceFolder first looks for a resource folder
	 * next to the running jar or executable.
	 */
	static boolean isPRD = false;
	static boolean isService = false;
	static boolean isAladdinService = false;

	private static String aladdinAppVersion ="";

	public ARes() {
	}

	public static String getApplicationName() {
		return getString("applicationName");
	}

	/**
	 * Null or blank input is ignored, so getVersion keeps using the previous value or the
	 * applicationVersion key.
	 */
	public static void setVersion(String v) {
		if (v != null && !v.trim().isEmpty())
			aladdinAppVersion = v;
	}

	/**
	 * the full version
	 * 
	 * @return
	 */
	public static String getVersion() {
		// A version set through setVersion wins over the applicationVersion key; either way the
		// same fixed prefix goes before it.
		if ( (aladdinAppVersion != null && !aladdinAppVersion.trim().isEmpty()))
			return "Aladdin " + aladdinAppVersion;
		else
			return "Aladdin " + getString("applicationVersion");
	}

	/**
	 * the version truncated to the number of levels configured by
	 * shortVersionDigits (default 1)
	 * 
	 * @return
	 */
	public static String getShortVersion() {
		int shortVersionDigits = getInt("shortVersionDigits", 1);
		
		// The limit makes the last piece hold the rest of the string, dots included.
		String[] vArray = StringUtils.split(BRes.getString("appVersion"),".", shortVersionDigits);
		
		// Example with appVersion 2.5.1 and 2 digits: the pieces are 2 and 5.1, the last is cut
		// before its dot to 5, and the join gives 2.5. With the default of 1 the result is 2.
		if ( vArray.length == shortVersionDigits && vArray[shortVersionDigits-1].indexOf(".") >= 0 ) {
			vArray[shortVersionDigits-1] = vArray[shortVersionDigits-1].substring(0, vArray[shortVersionDigits-1].indexOf("."));
		}
		
		return StringUtils.join(vArray,".");
	}

	public static String getCompanyName() {
		return getString("companyName");
	}

	public static String getCompanyNameShort() {
		return getString("companyNameShort");
	}

	public static String getBuildN() {
		return BRes.getString("buildNumber");
	}

	public static String getApplicationNameAndVersion() {
		return getString("applicationName") + " " + getShortVersion();
	}

	public static String getApplicationNameAndVersionAndBuilNamber() {
		return getApplicationNameAndVersion() + " [build:" + BRes.getString("buildNumber") + "]";
	}

	public static boolean isHP() {
		return ARes.getBoolean("isHP");
	}

	/**
	 * NON SALVA NULLA: il valore resta solo in memoria
	 * 
	 * @param key
	 * @param value
	 */
	public static void setString(String key, String value) {
		localValue.put(key, value);
	}

	public static String getString(String key) {
		// The default is the key with a leading dot, so a failed lookup returns .key rather than
		// null.
		return getString(key, "." + key);
	}

	public static int getInt(String key, int def) {
		int valueInt = def;

		// Any parse failure, including on the dotted default that comes back for a missing key,
		// leaves def as the result.
		try {
			String s = ARes.getString(key);
			s = StringUtils.trim(s);
			valueInt = Integer.parseInt(s);
		} catch (Exception e) {

		}

		return valueInt;
	}

	public static boolean getBoolean(String key) {
		boolean r = false;
		String s = getString(key);

		if (StringUtils.isNotBlank(s)) {
			// Only true, 1 or vero count as true, in any letter case; blank or any other text
			// gives false.
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero"))
				r = true;
		}
		return r;
	}

	public static ResourceBundle getResourceBundle() {

		return ResourceBundle.getBundle(resName);

	}

	public static void setPRD(boolean value) {
		isPRD = value;
	}
	public static void setService(boolean value) {
		isService = value;
	}
	public static void setAladdinService(boolean value) {
		isAladdinService = value;
	}
	public static boolean IsAladdinServiceEnabled() {
		return 	isAladdinService;
	}

	public static String getString(String key, String _default) {
		try {

			String text = localValue.get(key);

			// cerco un eventuale application.properties nella cartella resource
			if (StringUtils.isEmpty(text)) {
				// If the properties file can't be opened, the exception skips the bundle step and
				// the default is returned.
				Properties mProp = new Properties();
				try (FileInputStream fis = new FileInputStream(getAppDataResourceFolder() + File.separator + "application.properties")) {
					mProp.load(fis);
				}
				// A key missing from the file becomes an empty string, so the English bundle step
				// below runs.
				text = mProp.getProperty(key, "");
			}

			// se è vuoto leggo in ENGLISH
			if (text != null && text.trim().length() == 0) {
				// The JVM default locale is switched to English around the bundle lookup. A key
				// missing from the bundle throws and ends in the default.
				Locale loc = Locale.getDefault();

				Locale.setDefault(Locale.ENGLISH);
				try {
					text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
				} finally {
					Locale.setDefault(loc);
				}
			}

			return text;
		} catch (Exception e) {
			com.belnozo.utilities.Log.info(CLASS_NAME,e.getMessage());
			return _default;
		}

	}

	public static String getAppDataResourceFolder() {
		String result = "";

		try {

			String tempPath = "";

			// Under PRD the code-source location is the running jar or executable. Its file name
			// is cut off to leave the folder, and resource is appended. Any other location leaves
			// just resource, which is relative to the working directory.
			if (isPRD) {

				File temp = new File(ARes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				tempPath = temp.getAbsolutePath();

				if (tempPath.endsWith("AladdinPrd.jar")) {
					tempPath = tempPath.substring(0, tempPath.length() - 14);
				}else if (tempPath.endsWith("AladdinPrd.exe")) {
			tempPath = tempPath.substring(0, tempPath.length() - 14);
				}
				else {
					tempPath = "";
				}

				// se lo trovo nella cartella resource esterna ROOT lo considero

				tempPath += "resource";
			}

			// The PRD folder is used only if it really holds application.properties. Otherwise the
			// application data path plus resource is used, which is always the case when PRD is
			// off.
			if (isPRD && new File(tempPath + File.separator + "application.properties").isFile()) {
				result = tempPath;

			} else {
				result = AppDataProps.get().getAppDataPath() + File.separator + "resource";
			}

		} catch (Exception e) {
			com.belnozo.utilities.Log.info(CLASS_NAME,e.getMessage());
		}

		return result;
	}

	/**
	 * Fonts are cached per key, so each spec is parsed once and later changes to the key are not
	 * seen.
	 */
	private static Map fontMap = new HashMap();

	// lo standard e' face, style, size")
	public static Font getFont(String name) {
		Font font = (Font) fontMap.get(name);
		if (font == null) {
			String nm = getString(name);
			String[] v = StringUtils.split(nm, ",");
			String fontName = v[0];
			int style = Integer.parseInt(v[1].trim());
			int size = Integer.parseInt(v[2].trim());

			font = new Font(fontName, style, size);
			fontMap.put(name, font);
		}
		return font;
	}

	// colori esadecimali #RRGGBB
	private static Map colorMap = new HashMap();

	/**
	 * Example: #FF8800 becomes ff8800 and parses to 0xFF8800, and the result is cached per key.
	 * More than six hex digits are rejected because alpha is not handled.
	 */
	public static Color getColor(String name) {

		Color color = (Color) colorMap.get(name);

		if (color == null) {
			String nm = ARes.getString(name);
			if (nm.startsWith("#")) // passo solo il valore esadecimale
				nm = nm.substring(1);

			nm = nm.toLowerCase();
			if (nm.length() > 6) {
				// è un colore con alpha, non gestito
				throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");
			}

			color = new Color(Integer.parseInt(nm, 16));

			colorMap.put(name, color);
		}
		return color;
	}

	public static void saveData(String key, String value) {
		// The value is always kept in memory. Of the file text, only the socketDevicePort entry is
		// changed; for any other key the file is written back as it was read.
		setString(key, value);
		try {
			new File("");
			String resourcePath = getAppDataResourceFolder();
			
			String appFile = FileUtil.readFileToString(resourcePath + "//application.properties",true);
			if(key.contentEquals("socketDevicePort") && appFile.indexOf(key) >= 0) {
				// The old value is the digits starting 17 characters after the key, just past
				// socketDevicePort and the equals sign. The key=old text is then replaced by
				// key=value.
				int portStart = appFile.indexOf(key)+17, portEnd = portStart;
				while(portEnd < appFile.length() && Character.isDigit(appFile.charAt(portEnd))) portEnd++;
				String oldPort = appFile.substring(portStart, portEnd);
				appFile =appFile.replace(key+"="+oldPort, key+"="+value);
			}
			
			// false means overwrite, so the whole file is rewritten; println adds a line separator
			// at the end.
			FileWriter writer = new FileWriter(resourcePath + "//application.properties", false);
			BufferedWriter bw = new BufferedWriter(writer);

			PrintWriter logOut = new PrintWriter(bw);

			logOut.println(appFile);

			logOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

}
