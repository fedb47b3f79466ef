/*
 * Logs the names of txt files found under the lib directory tree, then every class path entry. For
 * each entry that is a jar with a manifest, it also logs the Implementation-Version attribute.
 */
package legacy.smart.run;

import com.belnozo.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class LibVersion {

    private static final String CLASS_NAME = LibVersion.class.getSimpleName();

    /**
     * Recurses into subdirectories and keeps only files whose extension is txt, in any case. A
     * missing or unlistable directory gives an empty list, because listFiles returns null for it.
     */
    static List getDirList(String _dir) {
        File dirLib = new File(_dir);
        File[] dirList = dirLib.listFiles();
        List jarList = new ArrayList();
        if (dirList == null) {
            return jarList;
        }
        for (int i = 0; i < dirList.length; i++) {
            if (dirList[i].isDirectory()) {
                jarList.addAll(getDirList(_dir + "/" + dirList[i].getName()));
            } else {
                if (FileUtil.getExtension(dirList[i]).equalsIgnoreCase("txt")) {
                    jarList.add(dirList[i]);
                }
            }
        }
        return jarList;
    }

    public static void main(String[] args) throws Exception {
        List listLincense = getDirList("lib");
        for (Iterator it = listLincense.iterator(); it.hasNext();) {
            File file = (File) it.next();
            Log.info(CLASS_NAME, file.getName());
        }
        String path = System.getProperty("java.class.path");
        String[] jars = StringUtils.split(path, File.pathSeparator);
        for (int i = 0; i < jars.length; i++) {
            String lsJarName = jars[i];
            Log.info(CLASS_NAME, lsJarName);
            // Directories and missing entries on the class path are logged but not opened as jars.
            if (!new File(lsJarName).isFile()) {
                continue;
            }
            JarFile oJar = new JarFile(lsJarName);
            try {
                Manifest oManifest = oJar.getManifest();
                if (oManifest == null) {
                    // The continue still runs the finally block, so the jar is closed on every
                    // path.
                    continue;
                }
                Attributes loAttr = oManifest.getMainAttributes();
                String lsVersion = loAttr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                Log.info(CLASS_NAME, lsJarName + ": " + lsVersion);
            } finally {
                oJar.close();
            }
        }
    }
}
