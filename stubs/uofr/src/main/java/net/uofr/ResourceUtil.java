// Stand-in for net.uofr.ResourceUtil, a library no registry serves: only read(String), as
// 011_ixvovex calls it.
package net.uofr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * The class path resource at the path (through the thread's context class loader, else this
     * class's), read as UTF-8 text; a missing resource throws.
     */
    public static String read(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ResourceUtil.class.getClassLoader();
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("no class path resource '" + path + "'");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException("cannot read class path resource '" + path + "'", ex);
        }
    }
}
