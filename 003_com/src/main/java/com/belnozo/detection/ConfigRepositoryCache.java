/*
 * Keeps a serialized copy of the ConfigRepository map of product names to DeviceId lists on disk,
 * and pushes it back into the live ConfigRepository through reflection. initializeAndCache and
 * forceRegenerateCache read the map from ConfigRepository.get().getRepository() and pass it to
 * saveCache. saveCache copies each DeviceId into a DeviceIdCache record and writes one object to
 * the file from getCacheFile. loadCacheIntoRepository rebuilds the map with loadCache, then
 * overwrites the private deviceRepmap and deviceRepList fields; when nothing can be loaded it
 * regenerates the file and returns false. Every method logs its exceptions and swallows them
 * rather than throwing.
 */
package com.belnozo.detection;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.ConfigRepository;

/**
 * SDS - ConfigRepository cache utility
 * 
 * This class manages the caching of ConfigRepository data to improve startup performance.
 * It stores the deviceRepmap in a serialized file and can inject it into ConfigRepository
 * using reflection to avoid expensive full scans.
 */
public class ConfigRepositoryCache {
    
    /**
     * S - File for storing the cache
     */
    private static final String CACHE_FILE_NAME = "config_repository_cache.dat";
    
    /**
     * M - Initialize ConfigRepository and cache the result for future use.
     * Does nothing if a cache file already exists.
     */ 
    public static void initializeAndCache() {
        try {
            // Check if cache already exists
            File cacheFile = getCacheFile();
            // Only the presence of the file is checked, not its contents, so an old or unreadable
            // file also causes an early return; forceRegenerateCache is the way to replace it.
            if (cacheFile.exists()) {
                System.out.println("[ConfigRepositoryCache] Cache already exists, skipping regeneration: " + cacheFile.getAbsolutePath());
                return;
            }
            
            // The timing covers both ConfigRepository.get() and getRepository(), so the logged
            // scan time includes whatever work get() does.
            long start = System.currentTimeMillis();
            System.out.println("[ConfigRepositoryCache] Cache not found, generating new cache...");
            
            // Get the ConfigRepository instance and access its repository
            ConfigRepository configRepo = ConfigRepository.get();
            // saveCache reports its own failures, so this method returns normally even when
            // nothing was written.
            Map<String, List<DeviceId>> deviceRepmap = configRepo.getRepository();
            
            long scanTime = System.currentTimeMillis() - start;
            System.out.println("[ConfigRepositoryCache] ConfigRepository scanned in " + scanTime + "ms");
            
            // Cache for future use
            saveCache(deviceRepmap);
        } catch (Exception e) {
            System.err.println("[ConfigRepositoryCache] Failed to initialize and cache: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * M - Force regenerate the cache, overwriting any existing cache.
     * This will always perform a full repository scan and save the results.
     */
    public static void forceRegenerateCache() {
        // There is no existence check here: saveCache opens the file with a plain
        // FileOutputStream, which truncates any previous content.
        try {
            long start = System.currentTimeMillis();
            System.out.println("[ConfigRepositoryCache] Force regenerating cache...");
            
            // Get the ConfigRepository instance and access its repository
            ConfigRepository configRepo = ConfigRepository.get();
            Map<String, List<DeviceId>> deviceRepmap = configRepo.getRepository();
            
            long scanTime = System.currentTimeMillis() - start;
            System.out.println("[ConfigRepositoryCache] ConfigRepository scanned in " + scanTime + "ms");
            
            // Save the cache (this will overwrite existing cache)
            saveCache(deviceRepmap);
        } catch (Exception e) {
            System.err.println("[ConfigRepositoryCache] Failed to force regenerate cache: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * M - Load cached data into ConfigRepository to avoid full scan.
     *
     * @return true if cache was successfully loaded, false otherwise
     */
    public static boolean loadCacheIntoRepository() {
        try {
            // The timer starts before loadCache, so the logged time covers reading the file,
            // rebuilding the DeviceIds and the reflective injection.
            long start = System.currentTimeMillis();
            
            // Load cached data
            Map<String, List<DeviceId>> cachedMap = loadCache();
            // A null result means the file was missing, or could not be read or cast. Either way a
            // full scan is written for the next start, and this call still returns false.
            if (cachedMap == null) {
                System.out.println("[ConfigRepositoryCache] No cache available, ConfigRepository will scan normally");
                
                // If no cache available, perform full scan and save the result
                try {
                    System.out.println("[ConfigRepositoryCache] Creating cache for future use...");
                    forceRegenerateCache();
                } catch (Exception cacheEx) {
                    System.err.println("[ConfigRepositoryCache] Failed to create cache for future use: " + cacheEx.getMessage());
                }
                
                return false;
            }
            
            // Get the ConfigRepository instance
            ConfigRepository configRepo = ConfigRepository.get();
            
            // Use reflection to inject the cached data into deviceRepmap
            Field deviceRepmapField = ConfigRepository.class.getDeclaredField("deviceRepmap");
            // The fields are private in ConfigRepository, so setAccessible is required. If either
            // field is renamed or removed, getDeclaredField throws NoSuchFieldException, and the
            // catch below regenerates the file and returns false.
            deviceRepmapField.setAccessible(true);
            // The cached map replaces the instance's map outright, discarding whatever it held
            // before.
            deviceRepmapField.set(configRepo, cachedMap);
            
            // Also update deviceRepList for consistency
            Field deviceRepListField = ConfigRepository.class.getDeclaredField("deviceRepList");
            deviceRepListField.setAccessible(true);
            
            // Create the flattened list from cached map
            List<DeviceId> deviceRepList = new ArrayList<>();
            // deviceRepList becomes all map values joined in map iteration order, skipping null
            // lists. loadCache returns a LinkedHashMap, so this is the saved product order.
            // Example: {A:[d1,d2], B:[d3]} gives [d1,d2,d3].
            for (List<DeviceId> deviceList : cachedMap.values()) {
                if (deviceList != null) {
                    deviceRepList.addAll(deviceList);
                }
            }
            deviceRepListField.set(configRepo, deviceRepList);
            
            long loadTime = System.currentTimeMillis() - start;
            System.out.println("[ConfigRepositoryCache] Cache loaded and injected in " + loadTime + "ms (avoided full scan!)");
            
            return true;
            
        } catch (Exception e) {
            // Reached on reflection errors, including a type mismatch in Field.set, or on an
            // exception from ConfigRepository.get(). The file is then rewritten from a full scan.
            System.err.println("[ConfigRepositoryCache] Failed to load cache into repository: " + e.getMessage());
            
            // If loading fails, try to create a cache for future use
            try {
                System.out.println("[ConfigRepositoryCache] Attempting to create cache for future use...");
                forceRegenerateCache();
            } catch (Exception cacheEx) {
                System.err.println("[ConfigRepositoryCache] Failed to create cache: " + cacheEx.getMessage());
            }
            
            return false;
        }
    }
    
    /**
     * M - Save the deviceRepmap to a cache file
     * 
     * @param deviceRepmap The repository map to cache
     */
    public static void saveCache(Map<String, List<DeviceId>> deviceRepmap) {
        File cacheFile = getCacheFile();
        ObjectOutputStream oos = null;
        
        try {
            // Ensure temp directory exists
            File parentDir = cacheFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // The file is opened and truncated before the map is converted. An exception during
            // conversion, for example from a null DeviceId list, leaves an incomplete file, which
            // loadCache later fails to read and answers with null.
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            
            // Convert to serializable format
            Map<String, List<DeviceIdCache>> cacheMap = new LinkedHashMap<>();
            for (Map.Entry<String, List<DeviceId>> entry : deviceRepmap.entrySet()) {
                String productName = entry.getKey();
                List<DeviceId> deviceList = entry.getValue();
                
                List<DeviceIdCache> cacheList = new ArrayList<>();
                for (DeviceId deviceId : deviceList) {
                    cacheList.add(new DeviceIdCache(deviceId));
                }
                cacheMap.put(productName, cacheList);
            }
            
            oos.writeObject(cacheMap);
            oos.flush();
            
            System.out.println("[ConfigRepositoryCache] Cache saved successfully: " + cacheFile.getAbsolutePath());
            
        } catch (Exception e) {
            System.err.println("[ConfigRepositoryCache] Failed to save cache: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * M - Load the deviceRepmap from cache file
     * 
     * @return The cached repository map, or null if cache is not available
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<DeviceId>> loadCache() {
        File cacheFile = getCacheFile();
        
        if (!cacheFile.exists()) {
            System.out.println("[ConfigRepositoryCache] Cache file not found: " + cacheFile.getAbsolutePath());
            return null;
        }
        
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        
        try {
            fis = new FileInputStream(cacheFile);
            ois = new ObjectInputStream(fis);
            
            // The cast is unchecked. A file holding another type fails here or in the loops below
            // with ClassCastException, and a file from an incompatible DeviceIdCache class fails
            // in readObject. Every such case ends in the catch and returns null.
            Map<String, List<DeviceIdCache>> cacheMap = (Map<String, List<DeviceIdCache>>) ois.readObject();
            
            // Convert back to DeviceId format
            Map<String, List<DeviceId>> deviceRepmap = new LinkedHashMap<>();
            for (Map.Entry<String, List<DeviceIdCache>> entry : cacheMap.entrySet()) {
                String productName = entry.getKey();
                List<DeviceIdCache> cacheList = entry.getValue();
                
                List<DeviceId> deviceList = new ArrayList<>();
                // Each DeviceId is a new instance built by toDeviceId, carrying only the fields
                // that method sets.
                for (DeviceIdCache cache : cacheList) {
                    deviceList.add(cache.toDeviceId());
                }
                deviceRepmap.put(productName, deviceList);
            }
            
            System.out.println("[ConfigRepositoryCache] Cache loaded successfully with " + deviceRepmap.size() + " product entries");
            return deviceRepmap;
            
        } catch (Exception e) {
            System.err.println("[ConfigRepositoryCache] Failed to load cache: " + e.getMessage());
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    // Ignore
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * M - Get the cache file path
     * 
     * @return The cache file
     */
    private static File getCacheFile() {
        // The result is the app data path, then temp, then the cache file name. The temp directory
        // is created as a side effect of every call, including the plain existence checks.
        String baseDir = AppDataProps.get().getAppDataPath();
        File tempDir = new File(baseDir + File.separator + "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return new File(tempDir, CACHE_FILE_NAME);
    }
    
    /**
     * S, A - Serializable class to store DeviceId data
     */
    private static class DeviceIdCache implements Serializable {
        /**
         * Java serialization still reads old files if fields are added while this stays 1.
         * Changing the number makes old files fail in readObject with InvalidClassException, which
         * loadCache turns into null and thus a regeneration.
         */
        private static final long serialVersionUID = 1L;
        
        String productName;
        String firmwareRelease;
        String xml;
        String image;
        String help;
        String name;
        
        /**
         * C - Constructor to create from DeviceId.
         */
        DeviceIdCache(DeviceId deviceId) {
            // The copy goes through getters only, so deviceId must be non-null, and any DeviceId
            // state beyond these six values is dropped.
            this.productName = deviceId.getProductName();
            this.firmwareRelease = deviceId.getFirmwareRelease();
            this.xml = deviceId.getXml();
            this.image = deviceId.getImage();
            this.help = deviceId.getHelp();
            this.name = deviceId.getName();
        }
        
        /**
         * C - Convert back to DeviceId.
         */
        DeviceId toDeviceId() {
            // Rebuilding relies on DeviceId keeping a no-argument constructor and these setters.
            DeviceId deviceId = new DeviceId();
            deviceId.setProductName(productName);
            deviceId.setFirmwareRelease(firmwareRelease);
            deviceId.setXml(xml);
            deviceId.setImage(image);
            deviceId.setHelp(help);
            // The name is not restored on the DeviceId
            return deviceId;
        }
    }
}
