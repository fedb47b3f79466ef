/*
 * Keeps application-wide settings in a Java Preferences node for this class's package: the UI
 * language, the main window's position, size and maximized state, and any string or integer
 * property. A single instance is created lazily by get(), and its constructor applies the stored
 * language as the JVM default locale. Language changes fire a property change under LANG_CHANGE so
 * listeners can react. setPreferenceFrame restores the window geometry and writes it back when the
 * window starts closing. Colors and fonts are read once from ARes when the class loads.
 */
package legacy.smart.swing.util;

import com.belnozo.utilities.Log;
import com.jgoodies.binding.beans.Model;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import legacy.smart.util.ARes;

/**
 * Application preferences (language, window bounds, colors and fonts).
 *
 */
public class AppPreference extends Model {

    private static final String CLASS_NAME = AppPreference.class.getSimpleName();

    // Application name
    static String appName = "";

    // ======= ALADDIN Common Prefernce ========================================
    // Colori schermata
    public static Color colorBackground = ARes.getColor("colorBackground");
    public static Color colorText = ARes.getColor("colorText");

    /**
     * Starts as colorText, so it keeps a usable value when the lookup below throws.
     */
    public static Color colorTextUp = colorText;

    static {
        try {
            colorTextUp = ARes.getColor("colorTextUp");
        } catch (Exception ex) {
        }
    }

    public static Color colorTitle = ARes.getColor("colorTitle");

    // Font schermata
    public static Font fontText = ARes.getFont("fontText");
    public static Font fontTitle = ARes.getFont("fontTitle");

    // Default parameters..
    private static final int DEFAULT_WINDOW_X = 50;
    private static final int DEFAULT_WINDOW_Y = 50;
    private static final int DEFAULT_WINDOW_WIDTH = 800;
    private static final int DEFAULT_WINDOW_HEIGHT = 600;

    // System parameters
    private static final String WINDOW_X_KEY;

    static {
        WINDOW_X_KEY = appName + "WINDOW_X";
    }

    private static final String WINDOW_Y_KEY;

    static {
        WINDOW_Y_KEY = appName + "WINDOW_Y";
    }

    private static final String WINDOW_WIDTH_KEY;

    static {
        WINDOW_WIDTH_KEY = appName + "WINDOW_WIDTH";
    }

    private static final String WINDOW_HEIGHT_KEY;

    static {
        WINDOW_HEIGHT_KEY = appName + "WINDOW_HEIGHT";
    }

    private static final String WINDOW_EXT_KEY;

    static {
        WINDOW_EXT_KEY = appName + "WINDOW_EXT";
    }

    private static final String LANG_KEY;

    static {
        LANG_KEY = appName + "LANG";
    }

    /**
     * Constante di key usata da Communication per cambiare il colore del monitor
     * della connessione.
     */
    public static final String CONNECTION_LINE;

    static {
        CONNECTION_LINE = appName + "CONNECTION_LINE";
    }

    /**
     * Constante di key usata dal PrefernceDialog per cambiare la lingua.
     */
    public static final String LANG_CHANGE;

    static {
        LANG_CHANGE = appName + "LANG_CHANGE";

    }

    /**
     * Key of the developer preference.
     */
    public static final String DEVELOPER;

    static {
        DEVELOPER = appName + "DEVELOPER";
    }

    /**
     * Key of the expert mode preference.
     */
    public static final String EXPERT_MODE;

    static {
        EXPERT_MODE = appName + "EXPERT_MODE";

    }

    private Preferences myPreferences;

    /**
     * Created on the first call to get() and reused afterwards.
     */
    private static AppPreference appPreference = null;

    private AppPreference() {
        myPreferences = Preferences.userNodeForPackage(this.getClass());
        // When nothing is stored yet the language defaults to en, and setLang then writes it back
        // and sets the default locale.
        String lang = myPreferences.get(LANG_KEY, "en");
        setLang(lang);
    }

    public static AppPreference get() {
        if (appPreference == null) {
            appPreference = new AppPreference();
        }
        return appPreference;
    }

    public static Preferences getPreferences() {
        return get().myPreferences;
    }

    public void clear() {
        try {
            myPreferences.clear();
        } catch (BackingStoreException bse) {
        }
    }

    public String[] getKeys() {
        // Stays empty if the backing store cannot be read, so callers always get an array.
        String[] k = new String[0];
        try {
            k = myPreferences.keys();
        } catch (BackingStoreException bse) {
        }
        return k;
    }

    public void setLang(String lang) {
        Locale locale = new Locale(lang);
        setLang(locale);
    }

    public void removeProperty(String key) {
        myPreferences.remove(key);
    }

    public void setProperty(String key, String value) {
        // Only the DEVELOPER key treats a null value as a request to delete the entry; every other
        // key is written with put.
        if (key.equals(DEVELOPER) && value == null) {
            myPreferences.remove(key);
        } else {
            myPreferences.put(key, value);
        }
    }

    public String getProperty(String key, String _default) {
        return myPreferences.get(key, _default);
    }

    public int getProperty(String key, int _default) {
        return myPreferences.getInt(key, _default);
    }

    public void setLang(Locale lang) {
        // The old value is the JVM default language, not the stored one, so the event reports what
        // the UI was actually using before the switch.
        String oldLang = Locale.getDefault().getLanguage();
        myPreferences.put(LANG_KEY, lang.getLanguage());
        Locale.setDefault(lang);
        firePropertyChange(LANG_CHANGE, oldLang, lang.getLanguage());
    }


    /**
     * Imposta il frame a seconda delle impostazioni salvate in preference
     *
     * @param frame
     */
    public void setPreferenceFrame(JFrame frame) {
        // Geometry is saved on windowClosing, while the window still has its final bounds and
        // state. This listener does not close or exit anything itself.
        frame.addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        exitApp(frame, myPreferences);
                    }
                }
        );

        // When no state is stored, the frame's current state is used, so a first run normally goes
        // through the bounds branch with the defaults 50, 50, 800 by 600.
        int ext = myPreferences.getInt(WINDOW_EXT_KEY, frame.getExtendedState());
        if (ext == JFrame.MAXIMIZED_BOTH) {
            // A normal size is set before maximizing so that un-maximizing later gives an 800 by
            // 600 window. The stored bounds are not used in this case.
            frame.setSize(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            int windowX = myPreferences.getInt(WINDOW_X_KEY, DEFAULT_WINDOW_X);
            int windowY = myPreferences.getInt(WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
            int windowWidth = myPreferences.getInt(WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
            int windowHeight = myPreferences.getInt(WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
            frame.setBounds(windowX, windowY, windowWidth, windowHeight);
        }

    }

    /**
     * Stores width, height, position and extended state. When the frame is maximized, the stored
     * bounds are the maximized ones, which the restore path ignores.
     */
    private void exitApp(JFrame frame, Preferences myPreferences) {
        myPreferences.putInt(WINDOW_WIDTH_KEY, frame.getWidth());
        myPreferences.putInt(WINDOW_HEIGHT_KEY, frame.getHeight());
        myPreferences.putInt(WINDOW_X_KEY, frame.getX());
        myPreferences.putInt(WINDOW_Y_KEY, frame.getY());
        myPreferences.putInt(WINDOW_EXT_KEY, frame.getExtendedState());
    }

    /**
     * For testing.
     *
     * @param args no used
     */
    public static void main(String[] args) throws Exception {
        // Test helper that lists every stored key and then deletes all of them.
        String[] arr = AppPreference.get().getKeys();
        Log.info(CLASS_NAME, Arrays.asList(arr).toString());
        AppPreference.get().clear();

    }
}
