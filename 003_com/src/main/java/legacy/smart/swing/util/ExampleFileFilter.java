/*
 * Used by JUtil and HomeAccessory: the file-chooser filter of the
 * Swing tutorial ("ExampleFileFilter"), accepting folders and the given extensions.
 */
package legacy.smart.swing.util;

import java.io.File;
import java.util.Locale;
import javax.swing.filechooser.FileFilter;

/** Accepts folders and files with one of the extensions (without dot, any case). */
public class ExampleFileFilter extends FileFilter {
    private final String[] extensions;
    private final String description;

    public ExampleFileFilter(String[] extensions, String description) {
        this.extensions = extensions == null ? new String[0] : extensions.clone();
        this.description = description;
    }

    public ExampleFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e != null && name.endsWith("." + e.toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder(description == null ? "" : description).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i == 0 ? "*." : ", *.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }
}
