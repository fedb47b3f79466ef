/*
 * Serves application text, numbers, flags, fonts and colours from the resource/application bundle,
 * with in-memory overrides in localValue taking precedence. Every typed getter goes through
 * getString(key, default), which tries localValue first, then the default-locale bundle, then the
 * English bundle for blank values. Fonts and colours are parsed from those strings and cached per
 * key. Version and build text combine this bundle with BuildProps. saveData records an override
 * and rewrites application.properties in the AppData resource folder.
 */
package com.belnozo.model.resource;

import com.belnozo.utilities.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * The Class ApplicationProps manages application properties and gets the
 * application information.
 */
public class ApplicationProps {

	/**
	 * Gets the application name.
	 *
	 * @return the application name
	 */
	public static String getApplicationName() {
		return getString("applicationName");
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public static String getVersion() {
		return getString("applicationVersion");
	}

	/**
	 * Gets the short version.
	 * 
	 * @return the short version
	 */
	public static String getShortVersion() {
		int shortVersionDigits = ApplicationProps.getInt("shortVersionDigits", 1);
		// Splitting with a maximum count leaves the remainder in the last element. Example:
		// "2.1.3" with 2 digits gives ["2","1.3"]; the last piece is cut at its dot to "1",
		// joining to "2.1". With the default of 1, ["2.1.3"] becomes "2".
		String[] vArray = StringUtils.split(BuildProps.getString("appVersion"), ".", shortVersionDigits);
		if (vArray.length == shortVersionDigits) {
			int dotIndex = vArray[shortVersionDigits - 1].indexOf(".");
			if (dotIndex >= 0) {
				vArray[shortVersionDigits - 1] = vArray[shortVersionDigits - 1]
						.substring(0, dotIndex);
			}
		}
		return StringUtils.join(vArray, ".");
	}

	/**
	 * Gets the company name.
	 *
	 * @return the company name
	 */
	public static String getCompanyName() {
		return getString("companyName");
	}

	/**
	 * Gets the company name short.
	 *
	 * @return the company name short
	 */
	public static String getCompanyNameShort() {
		return getString("companyNameShort");
	}

	/**
	 * Gets the build N.
	 *
	 * @return the build N
	 */
	public static String getBuildN() {
		return BuildProps.getString("buildNumber");
	}

	/**
	 * Gets the application name and version.
	 *
	 * @return the application name and version
	 */
	public static String getApplicationNameAndVersion() {
		return getString("applicationName") + " " + getShortVersion();
	}

	/**
	 * Gets the application name and version and build number.
	 *
	 * @return the application name and version and build number
	 */
	public static String getApplicationNameAndVersionAndBuilNamber() {
		return getApplicationNameAndVersion() + " [build:" + BuildProps.getString("buildNumber") + "]";
	}

	/**
	 * Checks if is HP.
	 *
	 * @return true, if is HP
	 */
	public static boolean isHP() {
		return getBoolean("isHP");
	}
	
	public static void setString(final String key, final String value) {
		// An override wins in getString only when it is non-empty; an empty value falls through to
		// the bundle.
		localValue.put(key, value);
	}

	/**
	 * Gets the string.
	 *
	 * @param key the key
	 * @return the string
	 */
	public static String getString(final String key) {
		// A missing key returns "." plus the key rather than null, for example ".companyName".
		return getString(key, "." + key);
	}

	/**
	 * Gets the int.
	 *
	 * @param key     the key
	 * @param def     the def
	 * @return the int
	 */
	public static int getInt(final String key, final int def) {
		int valueInt = def;
		try {
			String s = getString(key);
			s = StringUtils.trim(s);
			// Missing keys also land here: the "."-prefixed fallback fails to parse, so def is
			// returned.
			valueInt = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// nop
		}
		return valueInt;
	}

	/**
	 * Gets the boolean.
	 *
	 * @param key     the key
	 * @return the boolean
	 */
	public static boolean getBoolean(final String key) {
		boolean r = false;
		String s = getString(key);
		// Case-insensitive "true", "1" or "vero" count as true; anything else, including the
		// missing-key fallback text, is false.
		if (StringUtils.isNotBlank(s)
				&& (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero"))) {
			r = true;
		}
		return r;
	}

	/**
	 * Gets the resource bundle.
	 *
	 * @return the resource bundle
	 */
	public static ResourceBundle getResourceBundle() {
		// The bundle is looked up by base name only, so localValue overrides are not reflected in
		// it.
		return ResourceBundle.getBundle(resName);
	}

	/**
	 * Gets the string.
	 *
	 * @param key     the key
	 * @param _default the default
	 * @return the string
	 */
	public static String getString(final String key, final String _default) {
		try {
			String text = localValue.get(key);
			if (StringUtils.isEmpty(text)) {
				text = ResourceBundle.getBundle(resName).getString(key);
			}
			// A whitespace-only value for the current locale is retried in the English bundle,
			// with the default locale switched to English and then restored.
			if (text != null && text.trim().length() == 0) {
				Locale loc = Locale.getDefault();
				Locale.setDefault(Locale.ENGLISH);
				text = ResourceBundle.getBundle(resName, Locale.ENGLISH).getString(key);
				Locale.setDefault(loc);
			}

			return text;
		} catch (Exception e) {
			// Any failure, such as a key absent from the bundle, yields _default.
			return _default;
		}

	}

	/** fontMap. */
	private static final Map fontMap = new HashMap();

	/**
	 * Gets the font.
	 *
	 * @param name the name
	 * @return the font
	 */
	public static Font getFont(String name) {
		// Fonts are cached per name, so after the first parse, later overrides of that key no
		// longer change the result.
		Font font = (Font) fontMap.get(name);
		if (font == null) {
			String nm = ApplicationProps.getString(name);

			// The value format is "name,style,size". For example, "Arial,1,12" gives new
			// Font("Arial", 1, 12). Fewer than three parts, or a non-numeric style or size, throw.
			String[] v = StringUtils.split(nm, ",");

			String fontName = v[0];
			int style = Integer.parseInt(v[1].trim());
			int size = Integer.parseInt(v[2].trim());
			font = new Font(fontName, style, size);

			fontMap.put(name, font);
		}

		return font;

	}

	/** The color map. */
	private static final Map colorMap = new HashMap();

	/**
	 * Gets the color.
	 *
	 * @param name the name
	 * @return the color
	 */
	/*
	 * gets the color from a 24 bit color representation
	 */
	public static Color getColor(String name) {
		Color color = (Color) colorMap.get(name);
		if (color == null) {
			String nm = ApplicationProps.getString(name);

			// Example: "#FF8800" becomes "ff8800", which parses to 0xFF8800, giving red 255, green
			// 136 and blue 0. More than six hex digits are rejected because they would not fit
			// 24-bit RGB.
			if (nm.startsWith("#"))
				nm = nm.substring(1);
			nm = nm.toLowerCase();

			if (nm.length() > 6)
				throw new NumberFormatException("nm is not a 24 bit representation of the color, string too long");

			color = new Color(Integer.parseInt(nm, 16));
			colorMap.put(name, color);

		}
		return color;

	}

	/**
	 * Save data.
	 *
	 * @param key   the key
	 * @param value the value
	 */
	public static void saveData(String key, String value) {
		setString(key, value);
		FileWriter writer;
		try {
			File file = new File("");
			// The target is application.properties under the AppData resource folder given by
			// AppDataProps, not the bundle on the classpath.
			String resourcePath = AppDataProps.get().getAppDataPath() + File.separator + "resource";
			String appFile = FileUtils.readFileToString(resourcePath + "//application.properties", true);
			if (key.contentEquals("socketDevicePort")) {
				// The digits just after "socketDevicePort=" (the 16-character key plus the
				// equals sign) are taken as the old value, and key=old is replaced by key=new.
				// Other keys only change in memory, and the file is written back unchanged.
				int portStart = appFile.indexOf(key) + 17;
				int portEnd = portStart;
				while (portEnd < appFile.length() && Character.isDigit(appFile.charAt(portEnd))) {
					portEnd++;
				}
				String oldPort = appFile.substring(portStart, portEnd);
				appFile = appFile.replace(key + "=" + oldPort, key + "=" + value);
			}
			// false opens the file for overwriting, so the whole file is replaced by appFile.
			writer = new FileWriter(resourcePath + "//application.properties", false);
			BufferedWriter bw = new BufferedWriter(writer);
			// Closing the PrintWriter at the end of the try block flushes and closes the buffered
			// writer and the file writer beneath it.
			try (PrintWriter logOut = new PrintWriter(bw)) {
				logOut.println(appFile);
			}
		} catch (IOException e) {
		}
	}

	/** The Constant ApplicationProps.resName. */
	public final static String resName = "resource/application";

	/**
	 * Overrides set by setString and saveData, consulted first by getString, last for the life of
	 * the process.
	 */
	private final static Map<String, String> localValue = new HashMap<String, String>();
}
