/*
 * Indexes device configuration folders on disk, each named product_firmware and holding a
 * config*.xml, into a lazily built map from product name to DeviceId entries, plus a flat list in
 * scan order. getRepository scans once and caches the result until reload discards both
 * collections and fires REPOSITORY_CHANGE, so the next access rescans. Every lookup goes through
 * getRepository. createRepository copies or unzips a new configuration into its own folder, then
 * reloads and fills the caller's DeviceId with the stored xml, image and help paths.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.jgoodies.binding.beans.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.smart.util.FileUtil;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.StringUtils;

public class ConfigRepository extends Model {

    private static final String CLASS_NAME = ConfigRepository.class.getSimpleName();

    /**
     * Maps product name to a List of DeviceId; null means not yet scanned, so the next
     * getRepository call rebuilds it.
     */
    private Map deviceRepmap = null;
    public static final String REPOSITORY_CHANGE = "REPOSITORY_CHANGE";
    /** The repository folder under each app data root. */
    private static final String REPOSITORY_PATH = "/datalogic-aladdin/assets/data/ConfigRepository";
    /**
     * Every entry added by a scan, in insertion order; reload swaps in a new empty list instead of
     * clearing this one, so a list returned earlier keeps the old entries.
     */
    private List<DeviceId> deviceRepList = new ArrayList<DeviceId>();
    private static ConfigRepository singleton;

    /**
     * Returns only the subdirectories of dir; a missing or unreadable directory makes listFiles
     * return null, which yields an empty list.
     */
    private static List getDirList(String dir) {
        File dirLib = new File(dir);
        File[] dirList = dirLib.listFiles();
        List list = new ArrayList();
        if (dirList == null) return list;
        for (int f = 0; f < dirList.length; f++) {
            if (dirList[f].isDirectory()) {
                list.add(dirList[f]);
            }
        }
        return list;
    }

    public static ConfigRepository get() {
        if (singleton == null) singleton = new ConfigRepository();
        return singleton;
    }

    public void setDeviceIdInfo(DeviceId deviceId) {
        // The repository is keyed by the folder prefix, so the product name is first translated
        // through scannerTextToXmlText when a translation exists; the first entry with an equal
        // firmware release supplies xml, image and help, and with no match deviceId stays
        // unchanged.
        String model = deviceId.getProductName();
        if (FRSScannerTypes.scannerTextToXmlText.containsKey(model)) model = FRSScannerTypes.scannerTextToXmlText.get(model);

        List devices = (List) getRepository().get(model);
        if (devices != null) {
            for (Iterator it = devices.iterator(); it.hasNext();) {
                DeviceId repE = (DeviceId) it.next();
                if ((repE != null) && (repE.getFirmwareRelease().equals(deviceId.getFirmwareRelease()))) {
                    deviceId.setXml(repE.getXml());
                    deviceId.setImage(repE.getImage());
                    deviceId.setHelp(repE.getHelp());
                    break;
                }
            }
        }
    }

    public boolean exitsDeviceId(DeviceId deviceId) {
        // Uses the product name as given, without the translation setDeviceIdInfo applies, and
        // leaves the comparison to DeviceId.isSameDevice.
        List devices = (List) getRepository().get(deviceId.getProductName());
        if (devices != null) {
            for (Iterator it = devices.iterator(); it.hasNext();) {
                DeviceId repE = (DeviceId) it.next();
                if (deviceId.isSameDevice(repE)) return true;
            }
        }
        return false;
    }

    public DeviceId getDeviceByNameAndSwRelease(String deviceName, String swRelease) {
        DeviceId deviceId = null;
        // Exact, case-sensitive match on name and firmware release; returns null when nothing
        // matches.
        List devices = (List) getRepository().get(deviceName);
        if (devices != null) {
            for (Iterator it = devices.iterator(); it.hasNext();) {
                DeviceId repE = (DeviceId) it.next();
                if ((repE != null) && (repE.getFirmwareRelease().equals(swRelease))) {
                    deviceId = repE;
                    break;
                }
            }
        }
        return deviceId;
    }

    public DeviceId getFirstDeviceInList() {
        DeviceId deviceIdSelected = null;
        List<DeviceId> deviceIds = getRepositoryEntryList();
        if (deviceIds != null && !deviceIds.isEmpty()) deviceIdSelected = deviceIds.get(0);
        return deviceIdSelected;
    }

    public Map getRepository() {
        // Built only once; deviceRead keeps a device whose getName repeats from being added twice,
        // and which folder wins then depends on the HashSet order from searchCnfList.
        if (deviceRepmap == null) {
            deviceRepmap = new LinkedHashMap();

            Set cnfList = searchCnfList();
            List deviceRead = new ArrayList();
            for (Iterator it = cnfList.iterator(); it.hasNext();) {
                File dir = (File) it.next();
                try {
                    String name = dir.getName();
                    String[] split = new String[2];
                    // Splits at the first underscore only, so folder X1_2.0_B gives product X1 and
                    // firmware 2.0_B; a name with no underscore gives index -1, substring throws,
                    // and the catch logs and skips that folder.
                    int index_ = name.indexOf("_");
                    split[0] = name.substring(0, index_);
                    split[1] = name.substring(index_ + 1);
                    String xml = searchXML(dir);
                    if (xml == null) continue;
                    DeviceId repE = ConfigurationRW.getDeviceId(xml);
                    if (deviceRead.contains(repE.getName())) continue;
                    repE.setProductName(split[0]);
                    repE.setFirmwareRelease(split[1]);
                    String dirConfig = getDirNameFor(repE);
                    // Image and help are stored as relative asset paths built from product and
                    // firmware, not from the scanned folder's own path.
                    repE.setImage("assets/data/ConfigRepository/" + dirConfig + "/device.png");
                    File help = new File(dir + "/help/help.hs");
                    if (help.exists()) {
                        repE.setHelp("assets/data/ConfigRepository/" + dirConfig + "/help/help.hs");
                    }

                    deviceRepList.add(repE);
                    List list = (List) deviceRepmap.get(repE.getProductName());
                    if (list == null) {
                        list = new ArrayList();
                        deviceRepmap.put(repE.getProductName(), list);
                    }
                    list.add(repE);
                    deviceRead.add(repE.getName());
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, "ConfigRepository error on " + dir.getAbsoluteFile() + " " + ex.getMessage());
                }
            }
        }
        return deviceRepmap;
    }

    public Map reloadRepositoryWithDevice(String model, String swRelease) {
        // Loads only the folder named exactly model_swRelease and returns after adding it;
        // deviceRepmap must already be built by getRepository, and no name set is kept, so each
        // call appends another entry.
        Set cnfList = searchCnfList();
        for (Iterator it = cnfList.iterator(); it.hasNext();) {
            File dir = (File) it.next();
            try {
                String name = dir.getName();
                String[] split = new String[2];
                int index_ = name.indexOf("_");
                split[0] = name.substring(0, index_);
                split[1] = name.substring(index_ + 1);
                if (!split[0].contentEquals(model) || !split[1].contentEquals(swRelease)) continue;
                String xml = searchXML(dir);
                if (xml == null) continue;
                DeviceId repE = ConfigurationRW.getDeviceId(xml);
                repE.setProductName(split[0]);
                repE.setFirmwareRelease(split[1]);
                String dirConfig = getDirNameFor(repE);
                repE.setImage("assets/data/ConfigRepository/" + dirConfig + "/device.png");
                File help = new File(dir + "/help/help.hs");
                if (help.exists()) {
                    repE.setHelp("assets/data/ConfigRepository/" + dirConfig + "/help/help.hs");
                }

                deviceRepList.add(repE);
                List list = (List) deviceRepmap.get(repE.getProductName());
                if (list == null) {
                    list = new ArrayList();
                    deviceRepmap.put(repE.getProductName(), list);
                }
                list.add(repE);
                return deviceRepmap;
            } catch (Exception ex) {
                Log.error(CLASS_NAME, "ConfigRepository error on " + dir.getAbsoluteFile() + " " + ex.getMessage());
            }
        }
        return deviceRepmap;
    }

    private File getConfigRepositoryDir() {
        // The parent of any found config folder is taken as the repository root; null when none
        // exists, which createRepository treats as a missing repository.
        Set cnfList = searchCnfList();
        if (cnfList.size() > 0) {
            File file = ((File) cnfList.iterator().next());
            return file.getParentFile();
        }
        return null;
    }

    private Set searchCnfList() {
        // The app data path may hold several roots separated by File.pathSeparator; each existing
        // root is searched for ConfigRepository subfolders, and the HashSet merges them in no
        // defined order.
        String path = AppDataProps.get().getAppDataPath();
        String pathCnf = REPOSITORY_PATH;
        String[] pathList = StringUtils.split(path, File.pathSeparator);
        Set cnfList = new HashSet();
        for (int i = 0; i < pathList.length; i++) {
            String file = pathList[i];

            if (new File(file).isDirectory()) {
                List cnfs = getDirList(file + "/" + pathCnf);
                cnfList.addAll(cnfs);
            }
        }
        return cnfList;
    }

    public void setHelpAndImage(File dir, DeviceId deviceId) {
        // Unlike getRepository, paths are built from dir itself, and the image is set even when
        // device.png does not exist.
        File help = new File(dir + "/help/help.hs");
        if (help.exists()) deviceId.setHelp(dir + "/help/help.hs");
        deviceId.setImage(dir + "/device.png");
    }

    public String searchXML(File dir) {
        // Returns the absolute path of the first plain file whose extension is xml in any case and
        // whose name starts with config; listFiles order is not defined, and null means none was
        // found.
        String xml = null;
        File[] dirList = dir.listFiles();
        for (int f = 0; f < dirList.length; f++) {
            if (!dirList[f].isDirectory()) {
                String ext = FileUtil.getExtension(dirList[f]);
                if (ext == null) continue;
                if (ext.equalsIgnoreCase("xml")) {
                    if (dirList[f].getName().startsWith("config")) {
                        xml = dirList[f].getAbsolutePath();
                        break;
                    }
                }
            }
        }
        return xml;
    }

    public String getDirNameFor(DeviceId deviceId) {
        return deviceId.getProductName() + "_" + deviceId.getFirmwareRelease();
    }

    public static String getConfigNameFor(DeviceId deviceId) {
        // Matches the name createRepository writes: product X1 and firmware 2.0 give
        // config_X1_2.0.xml.
        return "config_" + deviceId.getProductName() + "_" + deviceId.getFirmwareRelease() + ".xml";
    }

    public List<DeviceId> getRepositoryEntryList() {
        // Called only for its side effect of filling deviceRepList; the live list is returned.
        getRepository();
        return deviceRepList;
    }

    public String createRepository(DeviceId deviceId, File file) throws Exception {
        String xml = null;
        File xmlFile = getConfigRepositoryDir();
        // create if it not exists
        if (xmlFile == null) {
            // the folder searchCnfList scans, so the new configuration is found by the reload
            String appDataPath = AppDataProps.get().getAppDataPath();
            String[] roots = StringUtils.split(appDataPath, File.pathSeparator);
            String root = (roots != null && roots.length > 0) ? roots[0] : appDataPath;
            File configRepository = new File(root + "/" + REPOSITORY_PATH);
            if (!configRepository.exists()) configRepository.mkdirs();
            xmlFile = configRepository;
        }
        String dir = xmlFile.getAbsolutePath();
        String dirConfig = getDirNameFor(deviceId);
        File configDir = new File(dir + "/" + dirConfig);
        // The folder is named product_firmware, the form getRepository later splits; mkdir just
        // returns false when it already exists.
        configDir.mkdir();

        String ext = FileUtil.getExtension(file);
        // An xml is copied in as config_<folder>.xml along with companion files found beside it; a
        // zip is unpacked and its config xml located; any other extension copies nothing and
        // returns null, though the reload still happens.
        if ("xml".equalsIgnoreCase(ext)) {
            String fileConfig = configDir.getAbsoluteFile() + "/config_" + dirConfig + ".xml";
            FileUtil.copyFile(file.getAbsolutePath(), fileConfig, true, true);
            xml = fileConfig;

            String directoryOfFile = file.getParent();

            // Place HelpUrl file
            String helpDevice = configDir.getAbsoluteFile() + "/HlpUrl.txt";
            File helpFile = new File(directoryOfFile + "/HelpUrl.txt");
            if (helpFile.exists()) {                
                FileUtil.copyFile(helpFile.getAbsolutePath(), helpDevice, true, true);
            }

            // Place Device Png file
            String pngConfig = configDir.getAbsoluteFile() + "/device.png";
            File fileDevicePng = new File(directoryOfFile + "/device.png");
            if (fileDevicePng.exists()) {                
                FileUtil.copyFile(fileDevicePng.getAbsolutePath(), pngConfig, true, true);                
            }
            
            // getDirNameFor always inserts an underscore, so this branch always runs; the part
            // after the first underscore names the dfw file, e.g. folder X1_2.0 looks for 2.0.dfw
            // beside the source.
            if (dirConfig.contains("_")){
                 String sapCode = dirConfig.substring(dirConfig.indexOf("_") + 1);
                 String dfwConfig = configDir.getAbsoluteFile() + "/" + sapCode + ".dfw";
                 File dfwFile = new File ( directoryOfFile + "/" + sapCode + ".dfw");
                 if (dfwFile.exists()){
                     FileUtil.copyFile(dfwFile.getAbsolutePath(), dfwConfig, true, true);
                 }
            }

        } else if ("zip".equalsIgnoreCase(ext)) {
            ZipUtil.doUnzipFiles(file, configDir.getAbsolutePath() + "/");
            xml = searchXML(configDir);
        }

        // Reload first so the new folder is included in the rescan that setDeviceIdInfo triggers
        // before it copies xml, image and help into deviceId.
        reload();
        setDeviceIdInfo(deviceId);
        return xml;
    }

    public void reload() {
        deviceRepmap = null;
        deviceRepList = new ArrayList<DeviceId>();
        // -1 and -2 differ, so the event is never dropped as a no-op; listeners learn only that
        // the repository changed.
        firePropertyChange(ConfigRepository.REPOSITORY_CHANGE, -1, -2);
    }
}
