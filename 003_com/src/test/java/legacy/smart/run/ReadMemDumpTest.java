package legacy.smart.run;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ReadMemDump job: a memory dump decoded through the memory map of a device configuration
 * (src/test/resources/memdump), by name and by command code, with the checksum verdict.
 */
class ReadMemDumpTest {

    private static Path resource(String name) throws Exception {
        return Path.of(ReadMemDumpTest.class.getResource("/memdump/" + name).toURI());
    }

    private static List<String> run(Path xml, Path dump) throws Exception {
        LoggerContext ctx = LoggerContext.getContext(false);
        LibVersionTest.Capture capture = new LibVersionTest.Capture();
        capture.start();
        ctx.getConfiguration().getRootLogger().addAppender(capture, Level.INFO, null);
        ctx.updateLoggers();
        try {
            ReadMemDump.main(new String[] {xml.toString(), dump.toString()});
        } finally {
            ctx.getConfiguration().getRootLogger().removeAppender(capture.getName());
            ctx.updateLoggers();
        }
        return capture.lines;
    }

    private static void assertLogged(List<String> lines, Predicate<String> p, String what) {
        assertTrue(lines.stream().anyMatch(p), what + " in " + lines);
    }

    @Test
    void decodesTheDumpByNameAndCode() throws Exception {
        List<String> out = run(resource("linear-device.xml"), resource("linear-device-dump.txt"));
        assertLogged(out, l -> l.contains("name:LINEAR-1 releaseSW:1.00"), "device info");
        assertLogged(out, l -> l.endsWith("Checksum corretto [42]\n"), "checksum verdict");
        assertLogged(out, l -> l.endsWith("] BeepVolume:3"), "masked low bits");
        assertLogged(out, l -> l.endsWith("] BeepTone:2"), "mask 0C shifted by 2");
        assertLogged(out, l -> l.endsWith("] BR:9600"), "table translation, by code");
        assertLogged(out, l -> l.endsWith("] PF:24142"), "string: count of non-FF bytes, then the bytes");
        assertLogged(out, l -> l.endsWith("] Beeper:on"), "BeanShell rule");
    }

    @Test
    void reportsAChangedDumpAndAShortOne(@TempDir Path dir) throws Exception {
        Path changed = dir.resolve("changed.txt");
        Files.writeString(changed, "0B 03 41 43 FF FF 2A");
        List<String> out = run(resource("linear-device.xml"), changed);
        assertLogged(out, l -> l.endsWith("Checksum Errato [letto:42 calcolato:43]"), "checksum mismatch");

        Path shortDump = dir.resolve("short.txt");
        Files.writeString(shortDump, "0B 03 41 42 FF FF");
        out = run(resource("linear-device.xml"), shortDump);
        assertLogged(out, l -> l.endsWith("The memory dump is too short (6 bytes)."), "dump size error");
    }

    @Test
    void eachValueIsReadOnceAtItsPlace(@TempDir Path dir) throws Exception {
        // the checksum byte placed one past the Prefix array (d="1") instead of at offset 6
        Path xml = dir.resolve("relative.xml");
        Files.writeString(xml, Files.readString(resource("linear-device.xml"))
                .replace("name=\"Checksum\" offset=\"6\"", "name=\"Checksum\" d=\"1\""));
        List<String> out = run(xml, resource("linear-device-dump.txt"));
        assertLogged(out, l -> l.endsWith("Checksum corretto [42]\n"), "checksum read at offset 6");
        // the array's element only under its prefixed names, the rule's value only under its own
        assertTrue(out.stream().noneMatch(l -> l.endsWith("] c:65") || l.contains("Beeper_1")), out.toString());
    }
}
