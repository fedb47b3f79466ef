package legacy.smart.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LibVersion job: licence texts under lib/ and the version of every jar on the class path. */
class LibVersionTest {

    /** Collects what the job logs. */
    static final class Capture extends AbstractAppender {
        final List<String> lines = new CopyOnWriteArrayList<>();

        Capture() {
            super("libversion-capture", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            lines.add(event.getMessage().getFormattedMessage());
        }
    }

    private static Path jar(Path dir, String name, String version) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        Path jar = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(out, m)) {
            j.flush();
        }
        return jar;
    }

    /** Runs the job on the given class path and returns what it logs. */
    private static List<String> logOf(String classPath) throws Exception {
        String oldPath = System.getProperty("java.class.path");
        LoggerContext ctx = LoggerContext.getContext(false);
        Capture capture = new Capture();
        capture.start();
        ctx.getConfiguration().getRootLogger().addAppender(capture, Level.INFO, null);
        ctx.updateLoggers();
        try {
            System.setProperty("java.class.path", classPath);
            LibVersion.main(new String[0]);
        } finally {
            System.setProperty("java.class.path", oldPath);
            ctx.getConfiguration().getRootLogger().removeAppender(capture.getName());
            ctx.updateLoggers();
        }
        return capture.lines;
    }

    @Test
    void logsTheImplementationVersionOfEachJar(@TempDir Path dir) throws Exception {
        Path a = jar(dir, "alpha.jar", "2.5.1");
        Path b = jar(dir, "beta.jar", "0.9");
        List<String> lines = logOf(a + File.pathSeparator + b);
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(a + ": 2.5.1")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(b + ": 0.9")), lines.toString());
    }

    /** A class folder and a jar without a manifest, as in a run from build output, are passed over. */
    @Test
    void passesOverFoldersAndJarsWithoutManifest(@TempDir Path dir) throws Exception {
        Path plain = dir.resolve("plain.jar");
        try (OutputStream out = Files.newOutputStream(plain); JarOutputStream j = new JarOutputStream(out)) {
            j.flush();
        }
        Path a = jar(dir, "alpha.jar", "2.5.1");
        List<String> lines = logOf(String.join(File.pathSeparator, dir.toString(), plain.toString(), a.toString()));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(a + ": 2.5.1")), lines.toString());
    }

    @Test
    void findsLicenceTextsInSubfolders(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("lib/jssc"));
        Files.writeString(dir.resolve("lib/jssc/LICENSE.TXT"), "x");
        Files.writeString(dir.resolve("lib/readme.md"), "x");
        List<?> found = LibVersion.getDirList(dir.resolve("lib").toString());
        assertEquals(List.of(dir.resolve("lib/jssc/LICENSE.TXT").toFile()), found);
    }
}
