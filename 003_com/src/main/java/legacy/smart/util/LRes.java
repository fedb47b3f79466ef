/*
 * Looks up localized text in the resource/lang bundle and returns a caller-supplied default
 * whenever a lookup throws. The locale comes from ConfigProps once that is initialised; otherwise
 * the base bundle is used. getFont and getColor parse the looked-up text into a Font or Color and
 * cache it per key in static maps, so each key is parsed once per run. getLocaleList and
 * _getLocaleList both fill the shared static localeList, and whichever runs first decides what the
 * other returns.
 */
package legacy.smart.util;

import com.belnozo.model.resource.ConfigProps;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class LRes {
  // class name for logging
  private static final String CLASS_NAME = LRes.class.getSimpleName();

  /**
   * the name of the resource to read
   */
  public final static String resName = "resource/lang";

  // list of available locales for loaded resource bundles
  static Vector localeList;

  /**
   * does nothing
   */
  public static void reload() {
  }

  /**
   * Get the string associated with key. If there is not a string associated with that key return the key
   * prefixed with a dot.
   *
   * @param key
   * @return text or .key
   */
  public static String getString(String key) {
    return getString(key, "." + key);
  }

  /**
   * get string for the configured language and country, falling back to the default bundle; the default value is
   * returned if the lookup fails
   */
  public static String getString(String key, String _default) {
    // The default survives only if a bundle call throws, for example MissingResourceException for
    // an absent key, because every exception is swallowed below.
    String text = _default;

    String codeLanguage = "";
    // The value "us" selects the base bundle, and it stays in place while ConfigProps is not
    // initialised, so early lookups always read the base file.
    String codeCountry = "us";
    if (ConfigProps.checkConfigInited()) {
      ConfigProps cp = ConfigProps.get();
      codeLanguage = cp.getISO639_a2();
      codeCountry = cp.getISO3166_a2();
    }
    try {
      // This sets the default locale for the whole JVM on every call, before any getBundle call,
      // so the bundle fallback chain ends with the US candidates and then the base file instead of
      // the host's locale.
      if (Locale.getDefault() != Locale.US) {
        // force US locale
        Locale.setDefault(Locale.US);
      }
      if (!codeCountry.equals("us")) {
        // For example, language "de" and country "de" give Locale de_DE, so the lookup tries
        // resource/lang_de_DE, then resource/lang_de, before falling back.
        Locale loc = new Locale(codeLanguage, codeCountry);
        // The key lookup follows the bundle's parent chain, so a key missing from the localized
        // file is still found in the base file. A key missing everywhere throws here and skips the
        // base lookup below.
        text = ResourceBundle.getBundle(resName, loc).getString(key);
      }
      // A blank localized value counts as untranslated and is replaced by the base-bundle value,
      // just as the "us" country always is.
      if (text == null || ((text != null) && (text.trim().length() == 0))
          || (codeCountry.equals("us"))) {
        // If this throws, text keeps any localized value already found, or else the default.
        text = ResourceBundle.getBundle(resName).getString(key);
      }
    } catch (Exception e) {
    }
    return text; // default
  }
  private static Map fontMap = new HashMap();

  /**
   * get the font with name
   */
  public static Font getFont(String name) {
    // The first call for a key parses its resource text, and later calls return the same Font
    // instance.
    Font font = (Font) fontMap.get(name);
    if (font == null) {
      // The value must read "name,style,size", for example "Dialog,1,12" gives Font("Dialog", 1,
      // 12) with style 1 meaning bold. A missing key yields ".key", which has no comma, so v[1]
      // throws ArrayIndexOutOfBoundsException to the caller.
      String nm = getString(name);

      String[] v = StringUtils.split(nm, ",");
      String fontName = v[0];
      int style = Integer.parseInt(v[1].trim());
      int size = Integer.parseInt(v[2].trim());

      font = new Font(fontName, style, size);
      // Nothing is cached when parsing throws, so a bad entry is parsed again on each call.
      fontMap.put(name, font);
    }
    return font;
  }
  private static Map colorMap = new HashMap();

  /**
   * get the color with name
   */
  public static Color getColor(String name) {
    Color color = (Color) colorMap.get(name);

    if (color == null) {
      // The value is expected to be hex RGB such as "#FF8000", which gives red 255, green 128 and
      // blue 0.
      String nm = getString(name);

      // strip off "#" for hex representation of color
      if (nm.startsWith("#")) {
        nm = nm.substring(1);
      }

      // the string must represent a 24-bit hexadecimal integer
      nm = nm.toLowerCase();
      // Seven or more digits would reach the alpha byte, which Color(int) ignores, so such text is
      // rejected. Shorter text is padded with leading zeros, so "ff" is pure blue. A missing key's
      // ".key" fails in parseInt with NumberFormatException.
      if (nm.length() > 6) {
        throw new NumberFormatException("nm is not a 24 bit representation of the "
            + "color, string too long");
      }
      color = new Color(Integer.parseInt(nm, 16));

      colorMap.put(name, color);
    }
    return color;
  }

  /**
   * read all locales of available resource bundles The implementation checks directly the resource bundle folder
   * or directory for available files. The main drawback is that this will not work with resource bundles within a
   * jar.
   */
  public static Vector getLocaleList() {
    // The list is built once, so bundle files added later are not seen.
    if (localeList == null) {
      localeList = new Vector();
      localeList.add(Locale.ENGLISH);
      // get path
      String path = "." + File.pathSeparator + System.getProperty("java.class.path");
      String[] pathList = StringUtils.split(path, File.pathSeparator);
      String pathLang = null;
      for (int i = 0; i < pathList.length; i++) {
        File file = new File(pathList[i] + "/" + resName + ".properties");
        if (file.exists()) {
          // The first entry holding resource/lang.properties wins, and later entries are not
          // checked.
          pathLang = pathList[i] + "/" + "resource";
          break;
        }
      }
      // If no entry matched, the list holds only Locale.ENGLISH.
      if (pathLang != null) {
        File dir = new File(pathLang);

        // create FilenameFilter
        String[] langA = dir.list(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            if (name.startsWith("lang_") && name.endsWith(".properties")) {
              return true;
            }
            return false;
          }
        });
        for (int i = 0; i < langA.length; i++) {
          String l = langA[i];
          // This takes the text between the first underscore and the first dot: lang_de.properties
          // gives "de", while lang_de_CH.properties gives a Locale with language "de" and country
          // "CH".
          l = l.substring(l.indexOf("_") + 1, l.indexOf("."));
          int u = l.indexOf("_");
          Locale locale = u < 0 ? new Locale(l) : new Locale(l.substring(0, u), l.substring(u + 1));
          localeList.add(locale);
        }
      }
    }
    return localeList;
  }

  /**
   * read all locales of available resource bundles The implementation checks all availabe Locales, if a resource
   * bundle describing itself. Not a good solution because the resource bundle for every country and
   * language combination have the name of the default language e.g. Lang_fi returns the same as Lang
   */
  public static Vector _getLocaleList() {
    if (localeList == null) {
      Locale oldLocale = Locale.getDefault();

      localeList = new Vector();
      String key = "Lang";
      // Each available Locale is made the default in turn. A locale is added when its "Lang" text
      // differs from the English text.
      Locale.setDefault(Locale.ENGLISH);
      localeList.add(Locale.ENGLISH);
      String langDefault = getString(key);
      Locale[] locAvail = Locale.getAvailableLocales();
      List listYet = new ArrayList();
      for (int i = 0; i < locAvail.length; i++) {
        Locale locale = locAvail[i];
        Locale.setDefault(locale);

        String lang = getString(key);
        if (!lang.equals(langDefault)) {
          String iso = locale.getISO3Language();
          // Only the first locale for each three-letter ISO 639 language is kept, so de_DE and
          // de_AT add a single entry.
          if (!listYet.contains(iso)) {
            listYet.add(iso);
            localeList.add(locale);
          }
        }
      }
      // This restores the caller's default locale after the loop.
      Locale.setDefault(oldLocale);
    }
    return localeList;
  }

  /**
   * test around the language list
   */
  public static void main(String[] args) throws Exception {
    try {
      // add the classpath
      {
        // A failure here is only logged, and the locale and string lookups still run.
        ClassPathHacker.addClasspath();

      }
    } catch (Exception ex) {
      com.belnozo.utilities.Log.error(CLASS_NAME, ex.getMessage());
    }
    Locale.setDefault(Locale.ENGLISH);
    Vector v = getLocaleList();
    com.belnozo.utilities.Log.info(CLASS_NAME, v.toString());
    com.belnozo.utilities.Log.info(CLASS_NAME, getString("ACT_SEARCH_CONNECTION.LABEL"));
    com.belnozo.utilities.Log.info(CLASS_NAME, getString("EDIT_ETHERNET_DEVICE"));
  }
}
