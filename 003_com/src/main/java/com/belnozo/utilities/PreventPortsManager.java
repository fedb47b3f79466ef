/*
 * Keeps two text files side by side in the application-data temp directory: one records timing-out
 * ports and their in-progress timeout counts, the other lists ports being checked. Every
 * prevent-file operation reads the whole file into a FileEntries holder, changes the in-memory
 * lists, and rewrites the entire file. registerTimeoutAndDecidePrevent advances the FIRSTFAIL
 * counters toward prevention, while removePortFromPreventList, clearTimeoutTracking and the clear
 * methods undo that state. Public methods synchronize on the instance, so read-modify-write cycles
 * on one manager do not interleave, but separate instances share no lock.
 */
package com.belnozo.utilities;

import com.belnozo.model.resource.AppDataProps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages prevent_ports and living_ports files.
 * - prevent_ports: ports that have repeated timeouts (will not retry)
 * - living_ports: ports that are currently being checked
 */
public class PreventPortsManager {
    private static final String CLASS_NAME = PreventPortsManager.class.getSimpleName();
    
    private final String PREVENT_PORTS_FILENAME = "prevent_ports.txt";
    private final String LIVING_PORTS_FILENAME = "living_ports.txt";
    /**
     * Marks a timeout-tracking line, stored as FIRSTFAIL:PORT,TIMESTAMP,COUNT with the timestamp
     * in epoch milliseconds.
     */
    private final String FIRST_FAIL_PREFIX = "FIRSTFAIL:";
    
    // Time window (in milliseconds) used to decide whether a timeout counts toward prevention.
    private final long PREVENT_FAIL_WINDOW = 15_000L; // 15 seconds
    
    /**
     * Get the prevent_ports file location
     */
    public File getPreventPortsFile() {
        // The temp directory is resolved again on every call and created if absent. The result of
        // mkdirs is not checked, so a directory that cannot be created shows up later as an I/O
        // error on read or write.
        String baseDir = AppDataProps.get().getAppDataPath();
        File tempDir = new File(baseDir + File.separator + "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return new File(tempDir, PREVENT_PORTS_FILENAME);
    }
    
    /**
     * Get the living_ports file location
     */
    public File getLivingPortsFile() {
        // Uses the same temp directory as the prevent file.
        String baseDir = AppDataProps.get().getAppDataPath();
        File tempDir = new File(baseDir + File.separator + "temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return new File(tempDir, LIVING_PORTS_FILENAME);
    }
    
    // ============ PREVENT_PORTS MANAGEMENT ============
    
    /**
     * Remove a port from the prevent list when disconnect occurs.
     */
    public synchronized void removePortFromPreventList(String portName) {
        try {
            // Only the prevented-port entry is removed. Any FIRSTFAIL counter for the same port is
            // left in place, and clearTimeoutTracking resets it separately.
            FileEntries entries = readAllFileEntries();
            List<String> removedEntries = new ArrayList<>();
            
            // Remove from typed preventions
            String removedType = entries.typedPreventedPorts.remove(portName);
            if (removedType != null) {
                removedEntries.add(portName + ":" + removedType);
                Log.info(CLASS_NAME, "[DISCONNECT] Removing prevented port {}:{} (device disconnected) " + portName + " " + removedType);
            }
            
            // The file is rewritten only when an entry was actually removed. removedEntries holds
            // at most one item, because the map keeps one value per port.
            if (!removedEntries.isEmpty()) {
                Log.info(CLASS_NAME, "[DISCONNECT] Removed {} entries: {} " + removedEntries.size() + " " + removedEntries);
                writeAllFileEntries(entries);
            } else {
                Log.debug(CLASS_NAME, "[DISCONNECT] Port {} was not found in prevent list " + portName);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell a failed removal from a port
            // that was never prevented.
            Log.error(CLASS_NAME, "[DISCONNECT] Error removing port {} from prevent list: {} " + portName + " " + e.getMessage());
        }
    }

    /**
     * Check if a port should be PREVENTED based on timeout logic.
     * Rules:
     *  - If this is the first timeout for the port, record it as FIRSTFAIL and return false (do NOT prevent yet).
     *  - If a timeout happens at least PREVENT_FAIL_WINDOW ms after FIRSTFAIL and the count reaches 3,
     *    add the port to the PREVENT file and return true; otherwise reset FIRSTFAIL to now with the new count.
     *  - If a timeout happens within the window, keep the FIRSTFAIL timestamp, update the count and return false.
     *
     * @return true if the port is now considered prevented; false otherwise
     */
    public synchronized boolean registerTimeoutAndDecidePrevent(String portName) {
        // The timestamp is taken before reading the file, so gaps are measured against the moment
        // of this call. Example with the 15000 ms window: a timeout at t=0 writes
        // FIRSTFAIL:COM3,0,1 and returns false. At t=5000 the gap is 5000, the count becomes 2,
        // timestamp 0 is kept, and it returns false. At t=20000 the gap is 20000 and the count
        // becomes 3, so COM3 is stored as prevented and true is returned.
        long now = System.currentTimeMillis();
        try {
            FileEntries entries = readAllFileEntries();
            
            // A port already in the prevent map returns true at once, without touching the file or
            // any counter.
            if (entries.typedPreventedPorts.containsKey(portName)) {
                Log.debug(CLASS_NAME, "[PREVENT] Port {} already prevented " + portName);
                return true;
            }
            
            // Look for existing FIRSTFAIL record for this port
            Long firstFailTs = null;
            int consecutiveCount = 0;
            String existingFirstFailEntry = null;
            
            // Only the first FIRSTFAIL line whose first comma field equals this port is used. The
            // loop stops there even if that line's numbers fail to parse.
            for (String e : entries.firstFailEntries) {
                if (!e.startsWith(FIRST_FAIL_PREFIX)) {
                    continue;
                }
                String content = e.substring(FIRST_FAIL_PREFIX.length());
                String[] parts = content.split(",");
                if (parts.length >= 3 && parts[0].equals(portName)) {
                    try {
                        firstFailTs = Long.parseLong(parts[1]);
                        consecutiveCount = Integer.parseInt(parts[2]);
                        existingFirstFailEntry = e;
                    } catch (NumberFormatException nfe) {
                        Log.warn(CLASS_NAME, "[PREVENT] Invalid FIRSTFAIL entry for {} " + portName);
                    }
                    break;
                }
            }
            
            // Remove old FIRSTFAIL entry
            if (existingFirstFailEntry != null) {
                // The old line is removed before branching, so each branch writes at most one
                // fresh FIRSTFAIL line for the port. In the promotion branch the line is simply
                // dropped, so a prevented port keeps no counter.
                entries.firstFailEntries.remove(existingFirstFailEntry);
            }
            
            // No existing FIRSTFAIL => first timeout: record and do not prevent immediately
            if (firstFailTs == null) {
                String newEntry = FIRST_FAIL_PREFIX + portName + "," + now + ",1";
                entries.firstFailEntries.add(newEntry);
                Log.info(CLASS_NAME, "[PREVENT] First timeout for {} recorded at {} - Writing entry: {} " + portName + " " + now + " " + newEntry);
                writeAllFileEntries(entries);
                return false;
            }
            
            // We have a FIRSTFAIL, check time delta
            long delta = now - firstFailTs;
            // The count written below already includes this timeout.
            consecutiveCount++; // Increment the count
            
            // Prevention happens only when a timeout arrives at least one window after the stored
            // timestamp and the count reaches 3. A burst of timeouts inside the window keeps
            // counting but never prevents by itself; the next late timeout then promotes the port
            // at once. Ports promoted here are always recorded with type Virtual.
            if (delta >= PREVENT_FAIL_WINDOW) {
                // Outside window => reset FIRSTFAIL to now (do not prevent)
                // But if we've reached 3 consecutive timeouts, mark for prevention
                if (consecutiveCount >= 3) {
                    // Mark port as prevented
                    entries.typedPreventedPorts.put(portName, "Virtual");
                    Log.info(CLASS_NAME, "[PREVENT] Port {} promoted to prevented - Writing entry: {}:Virtual " + portName);
                    writeAllFileEntries(entries);
                    Log.info(CLASS_NAME, "[PREVENT] Port {} now PREVENTED (gap={}, count={}) " + portName + " " + delta + " " + consecutiveCount);
                    return true;
                }
                
                // Outside the window with a count below 3, the frame restarts at now but the count
                // carries over. For example, timeouts at t=0 and t=20000 leave
                // FIRSTFAIL:PORT,20000,2.
                String newEntry = FIRST_FAIL_PREFIX + portName + "," + now + "," + consecutiveCount;
                entries.firstFailEntries.add(newEntry);
                Log.info(CLASS_NAME, "[PREVENT] Timeout gap >15s for {}, count={}, not prevented yet - Writing entry: {} " + portName + " " + consecutiveCount + " " + newEntry);
                writeAllFileEntries(entries);
                return false;
            }
            
            // Inside window => keep the first timestamp, update the count, do not prevent
            String updatedEntry = FIRST_FAIL_PREFIX + portName + "," + firstFailTs + "," + consecutiveCount;
            // The original timestamp is kept, so the window is measured from the start of the
            // frame rather than from the latest timeout.
            entries.firstFailEntries.add(updatedEntry);
            
            Log.info(CLASS_NAME, "[PREVENT] Timeout within 15s for {}, gap={}, count={}, not prevented - Writing entry: {} " + portName + " " + delta + " " + consecutiveCount + " " + updatedEntry);
            writeAllFileEntries(entries);
            return false;
        } catch (Exception e) {
            // Any failure, including a write error, is logged and reported as false.
            Log.error(CLASS_NAME, "[PREVENT] Error recording timeout for {}: {} " + portName + " " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Clear any timeout tracking for a port.
     */
    public synchronized void clearTimeoutTracking(String portName) {
        try {
            FileEntries entries = readAllFileEntries();
            List<String> removedEntries = new ArrayList<>();
            
            // Remove FIRSTFAIL entries for this port
            entries.firstFailEntries.removeIf(entry -> {
                // Matching requires the port field right after the prefix to equal portName.
                // Every matching line is removed, not just the first, and each removed
                // line is recorded for the log and for deciding whether to rewrite.
                if (entry.startsWith(FIRST_FAIL_PREFIX + portName + ",")) {
                    removedEntries.add(entry);
                    Log.info(CLASS_NAME, "[PREVENT] Removing timeout tracking entry: {} " + entry);
                    return true;
                }
                return false;
            });
            
            if (!removedEntries.isEmpty()) {
                Log.info(CLASS_NAME, "[PREVENT] Removed {} timeout tracking entries for {}: {} " + removedEntries.size() + " " + portName + " " + removedEntries);
                writeAllFileEntries(entries);
            } else {
                Log.debug(CLASS_NAME, "[PREVENT] No timeout tracking found for {} to clear " + portName);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[PREVENT] Error clearing timeout tracking for {}: {} " + portName + " " + e.getMessage());
        }
    }
    
    /**
     * Read all file entries (headers, timeout tracking, and prevented ports)
     */
    private synchronized FileEntries readAllFileEntries() {
        // Parses the prevent file into three groups. A missing file yields the default headers,
        // which the next save writes out. A read error is caught and logged, and the entries
        // parsed up to that point are returned.
        FileEntries entries = new FileEntries();
        File file = getPreventPortsFile();
        
        if (!file.exists()) {
            // Initialize with default headers
            entries.headers.add("# Prevented Ports");
            entries.headers.add("# Format: PORT (prevented), FIRSTFAIL:PORT,TIMESTAMP,COUNT, PORT:TYPE (prevented with type)");
            entries.headers.add("# COUNT is the number of timeouts observed in the current frame");
            return entries;
        }
        
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                String trimmed = line.trim();
                
                // Empty and comment lines are kept as headers
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    // Blank and comment lines keep their raw text. After the next rewrite they end
                    // up above all data lines, wherever they appeared.
                    entries.headers.add(line);
                } else if (trimmed.startsWith(FIRST_FAIL_PREFIX)) {
                    // FIRSTFAIL lines are stored trimmed and unparsed;
                    // registerTimeoutAndDecidePrevent parses them when needed.
                    entries.firstFailEntries.add(trimmed);
                } else {
                    // Check if line has type suffix (PORT:TYPE)
                    int colonIndex = trimmed.lastIndexOf(':');
                    // The last colon splits name from type, so COM3:Service gives port COM3 with
                    // type Service. A line with no colon, or with its only colon at index 0, is
                    // kept whole as the port name with type Virtual and written back as PORT:TYPE.
                    // A repeated port overwrites the earlier type but keeps the earlier position.
                    if (colonIndex > 0) {
                        String portName = trimmed.substring(0, colonIndex);
                        String connectionType = trimmed.substring(colonIndex + 1);
                        entries.typedPreventedPorts.put(portName, connectionType);
                    } else {
                        // Format without type - default to Virtual
                        entries.typedPreventedPorts.put(trimmed, "Virtual");
                    }
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[PREVENT] Error reading file entries: {} " + e.getMessage());
        }
        
        return entries;
    }
    
    /**
     * Write all entries back to file
     */
    private synchronized void writeAllFileEntries(FileEntries entries) throws IOException {
        // Output is always headers first, then FIRSTFAIL lines, then PORT:TYPE lines in map order.
        // The original interleaving of lines in the file is not preserved.
        File file = getPreventPortsFile();
        List<String> allLines = new ArrayList<>();
        
        // Add all lines in order: headers, FIRSTFAIL entries, prevented ports
        allLines.addAll(entries.headers);
        allLines.addAll(entries.firstFailEntries);
        
        // Add prevented ports
        for (Map.Entry<String, String> entry : entries.typedPreventedPorts.entrySet()) {
            allLines.add(entry.getKey() + ":" + entry.getValue());
        }
        
        writeLinesToFile(file, allLines);
    }
    
    /**
     * Write lines to file
     */
    private void writeLinesToFile(File file, List<String> lines) throws IOException {
        // FileWriter replaces the whole file, and each line ends with the platform line separator.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            for (String line : lines) {
                bw.write(line);
                bw.newLine();
            }
        }
    }
    
    /**
     * Add a list of port names to the prevent_ports file
     */
    public synchronized void addPreventedPorts(Map<String, String> portNamesToTypes) {
        // Null or empty input returns without reading or creating the file.
        if (portNamesToTypes == null || portNamesToTypes.isEmpty()) return;
        
        try {
            FileEntries entries = readAllFileEntries();
            
            for (Map.Entry<String, String> entry : portNamesToTypes.entrySet()) {
                String portName = entry.getKey();
                String connectionType = entry.getValue();
                
                // Check if port already exists with different type
                String existingType = entries.typedPreventedPorts.get(portName);
                if (existingType != null) {
                    Log.debug(CLASS_NAME, "[PREVENT] Port {} already exists with type {}, updating to {} " + portName + " " + existingType + " " + connectionType);
                } else {
                    Log.info(CLASS_NAME, "[PREVENT] Adding new prevented port {}:{} " + portName + " " + connectionType);
                }
                
                // An existing port gets its type overwritten but keeps its place in file order.
                // FIRSTFAIL counters for these ports are left as they are.
                entries.typedPreventedPorts.put(portName, connectionType);
            }
            
            Log.info(CLASS_NAME, "[PREVENT] Writing {} prevented ports to file " + entries.typedPreventedPorts.size());
            // The file is rewritten once after all ports are merged, not once per port.
            writeAllFileEntries(entries);
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[PREVENT] Error writing prevent_ports: {} " + e.getMessage());
        }
    }
    
    /**
     * Get all prevented ports from file with their connection types
     */
    public synchronized Map<String, String> getPreventedPorts() {
        FileEntries entries = readAllFileEntries();
        // Returns a copy in file order, so callers can change it without affecting stored state. A
        // missing or unreadable file gives an empty map.
        return new LinkedHashMap<>(entries.typedPreventedPorts);
    }
    
    /**
     * Get all prevented port names (without types)
     */
    public synchronized Set<String> getPreventedPortNames() {
        FileEntries entries = readAllFileEntries();
        // A HashSet drops the file order that getPreventedPorts keeps.
        Set<String> result = new HashSet<>();
        result.addAll(entries.typedPreventedPorts.keySet());
        return result;
    }
    
    /**
     * Clear all prevented ports from the file
     */
    public synchronized void clearPreventedPorts() {
        try {
            File file = getPreventPortsFile();
            if (file.exists()) {
                // Write only headers, remove all port entries and FIRSTFAIL entries
                Map<String, String> preventedPorts = getPreventedPorts();
                // The map is read only for this log line. The nested synchronized call works
                // because the lock is reentrant.
                Log.info(CLASS_NAME, "[PREVENT] Clearing {} prevented ports: {} " + preventedPorts.size() + " " + preventedPorts.keySet());
                
                // The rewrite drops FIRSTFAIL counters as well as prevented ports. It replaces the
                // existing headers with these two lines, which later reads keep as headers.
                List<String> headersOnly = new ArrayList<>();
                headersOnly.add("# Prevented ports");
                headersOnly.add("# Format: PORT:TYPE (TYPE=Service|Host|OEM)");
                
                writeLinesToFile(file, headersOnly);
                Log.info(CLASS_NAME, "[PREVENT] Prevented ports file cleared successfully");
            } else {
                Log.debug(CLASS_NAME, "[PREVENT] Prevent ports file does not exist, nothing to clear");
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[PREVENT] Error clearing prevent_ports: {} " + e.getMessage());
        }
    }

    // ============ LIVING_PORTS MANAGEMENT ============

    /**
     * Read all living ports
     */
    public synchronized List<String> getLivingPorts() {
        List<String> result = new ArrayList<>();
        File file = getLivingPortsFile();
        
        // A missing file means there are no living ports, and the file is not created here.
        if (!file.exists()) {
            return result;
        }
        
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed and blank or comment lines skipped, so returned names carry no
                // surrounding whitespace.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    result.add(line);
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[LIVING] Error reading living_ports: {} " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Clear all living ports
     */
    public synchronized void clearLivingPorts() {
        try {
            File file = getLivingPortsFile();
            // The current list is read only for logging.
            List<String> currentPorts = getLivingPorts();
            Log.info(CLASS_NAME, "[LIVING] Clearing {} living ports: {} " + currentPorts.size() + " " + currentPorts);
            
            List<String> headersOnly = new ArrayList<>();
            headersOnly.add("# Living ports (current active/being-checked ports)");
            
            // This runs even when the file does not exist yet, so clearing also creates it with
            // the single header.
            writeLinesToFile(file, headersOnly);
            Log.info(CLASS_NAME, "[LIVING] Living ports file cleared successfully");
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[LIVING] Error clearing living_ports: {} " + e.getMessage());
        }
    }
    
    /**
     * Add port to living_ports file
     */
    public synchronized void addLivingPort(String portName) {
        if (portName == null || portName.isEmpty()) return;
        
        try {
            File file = getLivingPortsFile();
            List<String> lines = new ArrayList<>();
            boolean found = false;
            
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        String trimmed = line.trim();
                        // Comparison uses the trimmed line, while the original text is kept, so
                        // existing lines are written back unchanged apart from line endings.
                        if (trimmed.equals(portName)) {
                            found = true;
                        }
                        lines.add(line);
                    }
                }
            } else {
                lines.add("# Living ports (current active/being-checked ports)");
            }
            
            // The file is rewritten only when the port is new, so repeated calls for the same port
            // leave it untouched.
            if (!found) {
                Log.info(CLASS_NAME, "[LIVING] Adding port {} to living_ports " + portName);
                lines.add(portName);
                writeLinesToFile(file, lines);
            } else {
                Log.debug(CLASS_NAME, "[LIVING] Port {} already exists in living_ports " + portName);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[LIVING] Error adding to living_ports: {} " + e.getMessage());
        }
    }
    
    /**
     * Remove port from living_ports file
     */
    public synchronized void removeLivingPort(String portName) {
        if (portName == null || portName.isEmpty()) return;
        
        File file = getLivingPortsFile();
        // Returns early when nothing is stored yet, so no empty file is created.
        if (!file.exists()) return;
        
        try {
            List<String> out = new ArrayList<>();
            boolean removed = false;
            
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        out.add(line);
                        continue;
                    }
                    // Every line equal to the port after trimming is dropped, so duplicates are
                    // removed together.
                    if (!trimmed.equals(portName)) {
                        out.add(line);
                    } else {
                        removed = true;
                    }
                }
            }
            
            if (removed) {
                Log.info(CLASS_NAME, "[LIVING] Removing port {} from living_ports " + portName);
                writeLinesToFile(file, out);
            } else {
                Log.debug(CLASS_NAME, "[LIVING] Port {} not found in living_ports " + portName);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "[LIVING] Error removing from living_ports: {} " + e.getMessage());
        }
    }
    
    // ============ HELPER CLASSES ============
    
    /**
     * Helper class to store all file entries
     */
    private static class FileEntries {
        /**
         * Header lines keep their original text, including blank lines.
         */
        List<String> headers = new ArrayList<>();
        List<String> firstFailEntries = new ArrayList<>();
        /**
         * The map is insertion-ordered, so rewrites keep ports in the order they were first seen.
         */
        Map<String, String> typedPreventedPorts = new LinkedHashMap<>();
    }
}
