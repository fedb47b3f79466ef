/*
 * The products (models) and their software releases that the configuration repository holds, for
 * DeviceConnectionDetectAndMonitor and JsonRecentlyViewedProduct. They are read from the
 * repository's folder names,
 * <appdata>/datalogic-aladdin/assets/data/ConfigRepository/<model>_<release>, the layout those
 * callers build image paths from.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Models and releases of the configuration repository. */
public final class JSonProductParameter {
    private static JSonProductParameter instance;
    private final Map<String, List<String>> releases;

    private JSonProductParameter(Map<String, List<String>> releases) {
        this.releases = releases;
    }

    public static synchronized JSonProductParameter getInstance() {
        if (instance == null) {
            instance = new JSonProductParameter(scan(new File(AppDataProps.get().getAppDataPath()
                    + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository"))));
        }
        return instance;
    }

    /** Reads the repository again (after an update). */
    public static synchronized void reload() {
        instance = null;
    }

    static Map<String, List<String>> scan(File repository) {
        Map<String, List<String>> m = new TreeMap<>();
        File[] dirs = repository.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                String n = d.getName();
                int i = n.lastIndexOf('_');
                if (i > 0 && i < n.length() - 1) {
                    m.computeIfAbsent(n.substring(0, i), k -> new ArrayList<>()).add(n.substring(i + 1));
                }
            }
        }
        return new LinkedHashMap<>(m);
    }

    /** The models, in name order (a new list). */
    public List getModelList() {
        return new ArrayList<>(releases.keySet());
    }

    /** The releases of a model (a new list; empty for an unknown model). */
    public List getSwReleaseList(String model) {
        List<String> l = releases.get(model);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }
}
