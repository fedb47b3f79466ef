/*
 * Keeps the application's user settings in a config.properties file under the app data folder and
 * exposes typed getters and setters over one shared Properties object. get() builds the single
 * instance lazily. Its constructor loads the file or, on first run, creates it and writes a set of
 * defaults. Setters change only memory, so callers must call Save() to write every property back
 * to disk. Reads go through getString, which checks the static localValue map before the
 * Properties and trims the result. A separate line-based reader pulls two USB filter values from
 * config.toml in the same folder.
 */
package com.belnozo.model.resource;

import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class ConfigProps {
    private static final String CLASS_NAME = ConfigProps.class.getSimpleName();
    private Properties mProp = null;
    /**
     * The path is fixed when the instance is built, from the app data path reported at that
     * moment.
     */
    private String mConfigFileName = AppDataProps.get().getAppDataPath()
            + File.separator
            + "config.properties";
    /**
     * Shared by all instances and consulted by getString before mProp; getPropertyFromToml fills
     * it under keys ending in "_TOML".
     */
    private static final Map<String, String> localValue = new HashMap<String, String>();

    private static ConfigProps singleton;
    /**
     * Default FRS button rows: newline-separated lines of four semicolon fields,
     * name;command;promptForNBytes;position, the same layout
     * CustomButton.convertStringToCustomButtons parses. The names are looked up through LRes once,
     * when the class loads.
     */
    private static String defaultFRSCustomButtonsText =
        LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS") +";0024;0;0\n" +
        LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE") +";00110001;0;1\n" +
        LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG") +";0011;2;2";


    /**
     * Runs only from get(). It either loads the existing file or creates an empty one, then seeds
     * defaults when the file was new.
     */
    private ConfigProps() {
        boolean isExisted = false;
        try {
            File configFile = new File(mConfigFileName);
            File parent = configFile.getParentFile();
            // createNewFile cannot create missing folders, so the parent chain is made first.
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IllegalStateException("Couldn't create dir: " + parent);
                }
            }

            // This flag decides both whether the file is loaded and whether the defaults in the
            // finally block are written.
            isExisted = configFile.exists();

            mProp = new Properties();

            if (!isExisted) {
                configFile.createNewFile();
            }
            else {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    mProp.load(fis);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            // Errors are only logged; the instance still comes into being with whatever properties
            // were loaded before the failure.
            Log.error(CLASS_NAME, fnfe.getMessage());
        }
        catch (IOException ioe) {
            Log.error(CLASS_NAME, ioe.getMessage());
        }

        finally {
            // finally runs even after an I/O error, so defaults are applied whenever the file did
            // not exist at construction, including when creating it failed. A file that already
            // existed is never overwritten here.
            if (!isExisted) {
                setPrimaryZoomLevel("100");
                setSecondaryZoomLevel("100");
                setThirdZoomLevel("100");
                setFWUZoomLevel("100");
                setLanguageName("English");
                setISO639_a2("en");
                setISO3166_a2("us");
                setFRSCustomButtons(defaultFRSCustomButtonsText);
                setJxBrowserExtractPath("default");
                setAutomaticUpdates("true");
                setStandaloneEnableCloud("false");
                setDetectionMode("default");
                setEthernetSearch("true");

                // The defaults are written at once, so the next start finds the file and loads
                // them instead of reseeding.
                Save();
            }
        }
    }

    /**
     * The first call constructs the instance and touches the disk; every later call returns that
     * same instance without rereading the file.
     */
    public static ConfigProps get() {
        if (singleton == null) {
            singleton = new ConfigProps();
        }
        return singleton;
    }

    /**
     * Lets callers test whether get() has already run without causing the config file to be read
     * or created.
     */
    public static boolean checkConfigInited() {
        return singleton != null;
    }

    /**
     * Recupera il filtro di connessione dal config.toml
     * @return Filtro di connessione (default "All")
     */
    public String getConnectionFilter() {
        // Reads key connectionFilter inside section [usbDeviceFilter] of config.toml, falling back
        // to "All".
        String filter = getPropertyFromToml("config.toml", "usbDeviceFilter", "connectionFilter", "All");
        return filter;
    }
    
    /**
     * Recupera il filtro dispositivo dal config.toml
     * @return Filtro dispositivo (default "All")
     */
    public String getDeviceFilter() {
        // Same lookup as getConnectionFilter but for key deviceFilter, also falling back to "All".
        String filter = getPropertyFromToml("config.toml", "usbDeviceFilter", "deviceFilter", "All");
        return filter;
    }
    
    /**
     * Metodo generico per recuperare una proprietà da un file TOML
     * @param tomlFileName  Nome del file TOML (es. "config.toml")
     * @param sectionKey    Chiave della sezione TOML (es. "usbDeviceFilter")
     * @param propertyKey   Chiave della proprietà nella sezione
     * @param defaultValue  Valore di default se la proprietà non è trovata
     * @return Valore della proprietà o defaultValue se non trovata
     */
    private String getPropertyFromToml(String tomlFileName, String sectionKey, String propertyKey, String defaultValue) {
        // The path is rebuilt and the file reread on every call; nothing read earlier is reused.
        String tomlFilePath = AppDataProps.get().getAppDataPath() 
            + File.separator + tomlFileName;
        
        try {
            File tomlFile = new File(tomlFilePath);
            if (!tomlFile.exists()) {
                return defaultValue;
            }
            
            String cacheKey = sectionKey + "_" + propertyKey + "_TOML";
            
            // Leggi il file TOML e cerca la proprietà
            List<String> lines = Files.readAllLines(tomlFile.toPath());
            boolean inSection = false;
            
            for (String line : lines) {
                // Trimming first lets indented keys and headers match.
                line = line.trim();
                
                // Salta righe vuote e commenti
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                
                // Controlla se siamo nella sezione corretta
                if (line.equals("[" + sectionKey + "]")) {
                    inSection = true;
                    continue;
                }
                
                // Se inizia una nuova sezione, esci da quella corrente
                if (line.startsWith("[") && !line.equals("[" + sectionKey + "]")) {
                    inSection = false;
                }
                
                // Cerca la proprietà nella sezione corretta
                if (inSection && line.startsWith(propertyKey)) {
                    int equalsIdx = line.indexOf('=');
                    if (equalsIdx >= 0) {
                        String valuePart = line.substring(equalsIdx + 1).trim();
                        
                        // Rimuovi le virgolette
                        if (valuePart.startsWith("\"") && valuePart.endsWith("\"")) {
                            String value = valuePart.substring(1, valuePart.length() - 1);
                            localValue.put(cacheKey, value);
                            return value;
                        }
                    }
                }
            }
            
            return defaultValue;
            
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns {last saved folder, extension} for a file name, or null when inputFile is null.
     */
    public static String[] get_PreDirectoryPath_ExtensionFile(String inputFile) {
        String [] out_PreDirPath_ExtFile = new String[2];
        String previousDirectoryPath = "";
        String fileExtension = "";

        if(inputFile != null) {

            // Tests use contains and run in this fixed order, so the first hit wins. For example,
            // "a.txt.pdf" gives pdf, and "x.pdfx" also matches pdf.
            if(inputFile.contains(".pdf")) {
                fileExtension = "pdf";
                previousDirectoryPath = get().getLastSavedPDF();
            }
            else if (inputFile.contains(".txt")) {
                fileExtension = "txt";
                previousDirectoryPath = get().getLastSavedTXT();
            }
            else if (inputFile.contains(".tex")) {
                fileExtension = "tex";
                previousDirectoryPath = get().getLastSavedTEX();
            }
            else if (inputFile.contains(".xml")) {
                fileExtension = "xml";
                previousDirectoryPath = get().getLastSavedXML();
            }
            else if (inputFile.contains(".rtf")) {
                fileExtension = "rtf";
                previousDirectoryPath = get().getLastSavedRTF();
            }
            else if (inputFile.contains(".ule")) {
                fileExtension = "ule";
                previousDirectoryPath = get().getLastSavedULE();
            }
            else if (inputFile.contains(".csv")) {
                fileExtension = "csv";
                previousDirectoryPath = get().getLastSavedCSV();
            }

            // A non-null name matching none of the tests gives {"", ""}. The folder is also "" for
            // a type never saved, because getString turns a missing key with a null default into
            // "".
            out_PreDirPath_ExtFile[0] = previousDirectoryPath;
            out_PreDirPath_ExtFile[1] = fileExtension;

            return out_PreDirPath_ExtFile;
        }

        return null;
    }

    /**
     * The cases match the extensions returned at index 1 by get_PreDirectoryPath_ExtensionFile;
     * other values do nothing. A null targetFile throws NullPointerException, as with any switch
     * on a String. Only memory changes until Save() runs.
     */
    public static void saveLastPath(String targetFile, String directoryPath) {
        switch (targetFile) {
            case "pdf":
                ConfigProps.get().setLastSavedPDF(directoryPath);
                break;
            case "txt":
                ConfigProps.get().setLastSavedTXT(directoryPath);
                break;
            case "tex":
                ConfigProps.get().setLastSavedTEX(directoryPath);
                break;
            case "xml":
                ConfigProps.get().setLastSavedXML(directoryPath);
                break;
            case "rtf":
                ConfigProps.get().setLastSavedRTF(directoryPath);
                break;
            case "ule":
                ConfigProps.get().setLastSavedULE(directoryPath);
                break;
            case "csv":
                ConfigProps.get().setLastSavedCSV(directoryPath);
                break;
        }
    }

    /**
     * Returns true only when the whole property set has been written and the stream closed;
     * failures are logged and give false.
     */
    public boolean Save() {
        boolean bReturn = false;
        try {
            File configFile = new File(mConfigFileName);
            boolean isExisted = configFile.exists();
            if (!isExisted) {
                configFile.createNewFile();
            }
            {
                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                    // store rewrites the entire file from mProp, so edits made to the file by hand
                    // after this instance loaded it are replaced. The empty comment still yields a
                    // comment line and a timestamp line at the top.
                    mProp.store(fos, "");
                }
                bReturn = true;
            }
        }
        catch (FileNotFoundException fnfe) {
            Log.error(CLASS_NAME, fnfe.getMessage());
        }
        catch (IOException ioe) {
            Log.error(CLASS_NAME, ioe.getMessage());
        }
        return bReturn;
    }

    public String getHttpProxyAuto() {
        // Getters like this return their default when the key is absent but do not store it.
        return getString("HttpProxyAuto", "true");
    }

    public void setHttpProxyAuto(String sValue) {
        mProp.setProperty("HttpProxyAuto", sValue);
    }

    public String getHttpProxyHost() {
        return getString("HttpProxyHost", "");
    }

    public void setHttpProxyHost(String sValue) {
        mProp.setProperty("HttpProxyHost", sValue);
    }

    public String getHttpProxyPort() {
        return getString("HttpProxyPort", "");
    }

    public void setHttpProxyPort(String sValue) {
        mProp.setProperty("HttpProxyPort", sValue);
    }

    public String getHttpProxyUser() {
        return getString("HttpProxyUser", "");
    }

    public void setHttpProxyUser(String sValue) {
        mProp.setProperty("HttpProxyUser", sValue);
    }

    public String getHttpProxyPass() {
        return getString("HttpProxyPass", "");
    }

    public void setHttpProxyPass(String sValue) {
        mProp.setProperty("HttpProxyPass", sValue);
    }

    public String getISO639_a2() {
        return getString("ISO639_a2", "en");
    }

    public void setISO639_a2(String s) {
        mProp.setProperty("ISO639_a2", s);
    }

    public String getISO3166_a2() {
        return getString("ISO3166_a2", "us");
    }

    public void setISO3166_a2(String s) {
        mProp.setProperty("ISO3166_a2", s);
    }

    public String getLanguageName() {
        return getString("LanguageName", "English");
    }

    public void setLanguageName(String s) {
        mProp.setProperty("LanguageName", s);
    }

    public String getLastFirmwareFile() {
        // With a null default, a missing key comes back as "" from getString, not null.
        return getString("LastFirmwareFile", null);
    }

    public void setLastFirmwareFile(String sValue) {
        mProp.setProperty("LastFirmwareFile", sValue);
    }

    public String getLastMacroFile() {
        return getString("LastMacroFile", null);
    }

    public void setLastMacroFile(String sValue) {
        mProp.setProperty("LastMacroFile", sValue);
    }

    public String getLastSavedImage() {
        return getString("LastSavedImage", null);
    }

    public void setLastSavedImage(String sValue) {
        mProp.setProperty("LastSavedImage", sValue);
    }

    public String getLastAutoSavedImage() {
        return getString("LastAutoSavedImage", "");
    }

    public void setLastAutoSavedImage(String sValue) {
        mProp.setProperty("LastAutoSavedImage", sValue);
    }

    /**
     * getBoolean makes a missing key false.
     */
    public Boolean isAutoSaveEnabled() {
        return getBoolean("autoSavedEnable");
    }

    /**
     * sValue must not be null, because the if unboxes it.
     */
    public void setAutoSaveEnabled(Boolean sValue) {
        if (sValue) {
            mProp.setProperty("autoSavedEnable", "true");
        } else {
            mProp.setProperty("autoSavedEnable", "false");
        }
    }

    public String getLastCCFFile() {
        return getString("LastCCFFile", null);
    }

    public void setLastCCFFile(String sValue) {
        mProp.setProperty("LastCCFFile", sValue);
    }

    public String getLastSDSPackage() {
        return getString("LastSDSPackage", null);
    }

    public void setLastSDSPackage(String sValue) {
        mProp.setProperty("LastSDSPackage", sValue);
    }

    public String getLastSavedReportPDF() {
        return getString("LastSavedReportPDF", null);
    }

    public void setLastSavedReportPDF(String sValue) {
        mProp.setProperty("LastSavedReportPDF", sValue);
    }

    public String getLastSavedPDF() {
        return getString("LastSavedPDF", null);
    }

    public void setLastSavedPDF(String sValue) {
        mProp.setProperty("LastSavedPDF", sValue);
    }

    public String getLastSavedTXT() {
        return getString("LastSavedTXT", null);
    }

    public void setLastSavedTXT(String sValue) {
        mProp.setProperty("LastSavedTXT", sValue);
    }

    public String getLastSavedTEX() {
        return getString("LastSavedTEX", null);
    }

    public void setLastSavedTEX(String sValue) {
        mProp.setProperty("LastSavedTEX", sValue);
    }

    public String getLastSavedXML() {
        return getString("LastSavedXML", null);
    }

    public void setLastSavedXML(String sValue) {
        mProp.setProperty("LastSavedXML", sValue);
    }

    public String getLastSavedRTF() {
        return getString("LastSavedRTF", null);
    }

    public void setLastSavedRTF(String sValue) {
        mProp.setProperty("LastSavedRTF", sValue);
    }

    public String getLastSavedULE() {
        return getString("LastSavedULE", null);
    }

    public void setLastSavedULE(String sValue) {
        mProp.setProperty("LastSavedULE", sValue);
    }

    public String getLastSavedCSV() {
        return getString("LastSavedCSV", null);
    }

    public void setLastSavedCSV(String sValue) {
        mProp.setProperty("LastSavedCSV", sValue);
    }

    public String getAutomaticUpdates() {
        return getString("AutomaticUpdates", "true");
    }

    public void setAutomaticUpdates(String sValue) {
        mProp.setProperty("AutomaticUpdates", sValue);
    }

    public String getEthernetSearch() {
        return getString("EthernetSearch", "true");
    }

    public void setEthernetSearch(String sValue) {
        mProp.setProperty("EthernetSearch", sValue);
    }

    public String getStandaloneEnableCloud() {
        return getString("StandaloneEnableCloud", "false");
    }

    public void setStandaloneEnableCloud(String sValue) {
        mProp.setProperty("StandaloneEnableCloud", sValue);
    }

    public String getDetectionMode(){
        return getString("DetectionMode", "default");
    }

    public void setDetectionMode(String mode){
        mProp.setProperty("DetectionMode", mode);
    }

    /**
     * A missing key returns ".PrimaryZoomLevel" from getString(key), which fails to parse. The
     * result is then 100, the property is reset to "100" in memory only until Save(), and the
     * error is logged.
     */
    public int getPrimaryZoomLevel() {
        String sValue = getString("PrimaryZoomLevel");
        int iValue = 100;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 100;
            setPrimaryZoomLevel("100");
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    public void setPrimaryZoomLevel(String sValue) {
        mProp.setProperty("PrimaryZoomLevel", sValue);
    }

    /**
     * Same parse-or-reset rule as getPrimaryZoomLevel, for SecondaryZoomLevel.
     */
    public int getSecondaryZoomLevel() {
        String sValue = getString("SecondaryZoomLevel");
        int iValue = 100;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 100;
            setSecondaryZoomLevel("100");
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    public void setSecondaryZoomLevel(String sValue) {
        mProp.setProperty("SecondaryZoomLevel", sValue);
    }

    /**
     * Same parse-or-reset rule, for ThirdZoomLevel.
     */
    public int getThirdZoomLevel() {
        String sValue = getString("ThirdZoomLevel");
        int iValue = 100;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 100;
            setThirdZoomLevel("100");
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    public void setThirdZoomLevel(String sValue) {
        mProp.setProperty("ThirdZoomLevel", sValue);
    }

    /**
     * Same parse-or-reset rule, for FWUZoomLevel.
     */
    public int getFWUZoomLevel() {
        String sValue = getString("FWUZoomLevel");
        int iValue = 100;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 100;
            setFWUZoomLevel("100");
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    public void setFWUZoomLevel(String sValue) {
        mProp.setProperty("FWUZoomLevel", sValue);
    }

    /**
     * true only for "true", "1" or "vero" in any case; otherwise false.
     */
    public boolean getSecureUser() {
        return getBoolean("SecureUser");
    }

    public void setSecureUser(boolean bValue) {
        if (bValue) {
            mProp.setProperty("SecureUser", "true");
        }
        else {
            mProp.setProperty("SecureUser", "false");
        }
    }

    public String getSecurityKey() {
        return getString("SecurityKey", "");
    }

    public void setSecurityKey(String sValue) {
        mProp.setProperty("SecurityKey", sValue);
    }

    public String getJxBrowserExtractPath() {
        return getString("JxBrowserExtractPath", "default");
    }

    public void setJxBrowserExtractPath(String sValue) {
        mProp.setProperty("JxBrowserExtractPath", sValue);
    }

    /**
     * StringUtils.split drops empty tokens and the set drops duplicates, so "a;;b;a" gives {a, b}.
     * A new set is built on each call, and changing it does not change the stored property.
     */
    public Set<String> getIpBlacklist() {
        String sValue = getString("IpBlacklist", "");
        if(sValue.contentEquals("")) return new HashSet<>();
        try { return new HashSet<>(Arrays.asList(StringUtils.split( sValue, ";"))); }
        catch(Exception e) { return new HashSet<>(); }
    }

    public String getFRSCustomButtons() {
        // Falls back to the same default rows that the constructor writes on first run.
        return getString("FRSCustomButtons", defaultFRSCustomButtonsText);
    }

    public void setFRSCustomButtons(String sValue) {
        mProp.setProperty("FRSCustomButtons", sValue);
    }

    public String getHHSCustomButtons() {
        return getString("HHSCustomButtons", "");
    }

    public void setHHSCustomButtons(String sValue) {
        mProp.setProperty("HHSCustomButtons", sValue);
    }

    /**
     * Same parsing as getIpBlacklist, for key IpWhitelist.
     */
    public Set<String> getIpWhitelist() {
        String sValue = getString("IpWhitelist", "");
        if(sValue.contentEquals("")) return new HashSet<>();
        try { return new HashSet<>(Arrays.asList(StringUtils.split( sValue, ";"))); }
        catch(Exception e) { return new HashSet<>(); }
    }

    /**
     * The default "." + key makes a missing key come back non-empty, for example ".Foo" for key
     * Foo, which the zoom getters then fail to parse.
     */
    public String getString(String key) {
        return getString(key, "."+key);
    }

    /**
     * Looks the key up in localValue, then in mProp, and trims the result. It never returns null
     * unless an exception sends back a null _default.
     */
    private String getString(String key, String _default) {
        try {
            String text = localValue.get(key);
            // A value in localValue wins only when it is non-empty and stored under exactly this
            // key.
            if (text == null || StringUtils.isEmpty(text)) {
                text = mProp.getProperty(key, _default);
            }

            // Reached only when the key is absent and _default is null; callers then get "".
            if(text == null) {
                return "";
            }
            return text.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return _default;
        }
    }

    /**
     * getString(key) supplies ".key" when the key is absent, which matches none of the accepted
     * words, so missing means false.
     */
    private boolean getBoolean(String key) {
        boolean r = false;
        String s = getString(key);
        if (StringUtils.isNotBlank(s)) {
            if (s.equalsIgnoreCase("true")
                    || s.equalsIgnoreCase("1")
                    || s.equalsIgnoreCase("vero")) {
                r = true;
            }
        }
        return r;
    }

    /**
     * The default "9222" is used when the key is absent. An unparseable stored value gives 9222
     * and a log entry, but unlike the zoom getters the property is not reset.
     */
    public int getPrimarySeleniumPort() {
        String sValue = getString("PrimarySeleniumPort","9222");
        int iValue = 9222;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 9222;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    /**
     * Same parse rule, with 9223 as the fallback.
     */
    public int getSecondarySeleniumPort() {
        String sValue = getString("SecondarySeleniumPort","9223");
        int iValue = 9223;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 9223;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    /**
     * Same parse rule, with 9224 as the fallback.
     */
    public int getThirdSeleniumPort() {
        String sValue = getString("ThirdSeleniumPort","9224");
        int iValue = 9224;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 9224;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    /**
     * Same parse rule, with 9225 as the fallback.
     */
    public int getFWUSeleniumPort() {
        String sValue = getString("FWUSeleniumPort","9225");
        int iValue = 9225;
        try {
            iValue = Integer.parseInt(sValue);
        }
        catch (Exception ex) {
            iValue = 9225;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return iValue;
    }

    public boolean getDeveloperMode() {
        // Needs an exact, case-sensitive "true", unlike getBoolean, so "TRUE" or "1" give false.
        String sValue = getString("DeveloperMode","false");
        boolean bValue = false;
        try {
            if (sValue.equals("true")) bValue = true;
        }
        catch (Exception ex) {
            bValue = false;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return bValue;
    }

    public boolean getSeleniumEnable() {
        // Same exact "true" rule as getDeveloperMode.
        String sValue = getString("SeleniumEnable","false");
        boolean bValue = false;
        try {
            if (sValue.equals("true")) bValue = true;
        }
        catch (Exception ex) {
            bValue = false;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return bValue;
    }

    public boolean getTestEnable() {
        // Same exact "true" rule as getDeveloperMode.
        String sValue = getString("TestEnable","false");
        boolean bValue = false;
        try {
            if (sValue.equals("true")) bValue = true;
        }
        catch (Exception ex) {
            bValue = false;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return bValue;
    }

    public boolean getLogEnable() {
        // The default is inverted: only an exact "false" turns logging off, and any other value
        // leaves it on.
        String sValue = getString("LogEnable","true");
        boolean bValue = true;
        try {
            if (sValue.equals("false")) bValue = false;
        }
        catch (Exception ex) {
            bValue = true;
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return bValue;
    }

    public String getAutomaticDetectDevice() {
        return getString("AutomaticDetectDevice", "true");
    }

    public void setAutomaticDetectDevice(String adm) {
        mProp.setProperty("AutomaticDetectDevice", adm);
    }

    public String getPackageUpdaterFilterSettings() {
        // A missing key gives "" here, because getString maps the null default to "".
        return getString("PackageUpdaterFilterSettings", null);
    }

    public void setPackageUpdaterFilterSettings(String settings) {
        // Properties rejects null values, so a null argument removes the key instead of storing
        // it.
        if (settings != null) {
            mProp.setProperty("PackageUpdaterFilterSettings", settings); 
        } else {
            mProp.remove("PackageUpdaterFilterSettings");
        }
    }
}
