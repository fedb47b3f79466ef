package com.ixvovex.commons.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationUtilsTest {

    @Test
    void turnsPropertiesUnderAPrefixIntoJson() throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(new StringReader("app.ui.title=Demo \"one\"\napp.ui.size=3\napp.ui.items[1]=b\napp.ui.items[0]=a\n"
                + "app.ui.ratio=0.5\napp.other=x\n"));

        assertEquals("{\"ui\": {\"items\": [\"a\",\"b\"],\"ratio\": 0.5,\"size\": 3,\"title\": \"Demo \\\"one\\\"\"}}",
                ConfigurationUtils.getJson(config, "app.ui"));
    }

    @Test
    void loadsTheLastFileFoundOnTheSearchPaths(@TempDir Path tmp) throws Exception {
        Path first = Files.createDirectories(tmp.resolve("first"));
        Path second = Files.createDirectories(tmp.resolve("second"));
        Files.writeString(first.resolve("search-test.properties"), "origin=first\n");
        Files.writeString(second.resolve("search-test.properties"), "origin=second\n");

        PropertiesConfiguration config = ConfigurationUtils.getConfiguration("search-test.properties",
                first + "," + tmp.resolve("missing") + "," + second);
        assertEquals("second", ConfigurationUtils.getAndAssertString(config, "origin"));
    }
}
