package legacy.smart.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnozo.model.resource.AppDataProps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lookups of the legacy program's application resources. */
class AResTest {

    @TempDir
    Path tmp;

    /** build.properties says appVersion=1.0.0: three levels shown whole when three are asked for. */
    @Test
    void shortVersionWithAsManyLevelsAsDigits() {
        ARes.setString("shortVersionDigits", "3");
        try {
            assertEquals("1.0.0", ARes.getShortVersion());
        } finally {
            ARes.setString("shortVersionDigits", "");
        }
    }

    @Test
    void missingKeyKeepsTheDefaultLocale() throws Exception {
        Files.createDirectories(tmp.resolve("resource"));
        Files.writeString(tmp.resolve("resource/application.properties"), "applicationName=Tool\n");
        String oldPath = AppDataProps.get().getAppDataPath();
        Locale oldLocale = Locale.getDefault();
        AppDataProps.get().setAppDataPath(tmp.toString());
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(".noSuchKey", ARes.getString("noSuchKey"));
            assertEquals(Locale.GERMANY, Locale.getDefault());
        } finally {
            Locale.setDefault(oldLocale);
            if (oldPath != null) {
                AppDataProps.get().setAppDataPath(oldPath);
            }
        }
    }
}
