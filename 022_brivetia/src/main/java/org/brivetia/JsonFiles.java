package org.brivetia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The shared JSON mapper and the reading and atomic writing of the JSON files in the config directory. */
final class JsonFiles {
    static final ObjectMapper JSON = new ObjectMapper();

    private JsonFiles() {}

    static JsonNode read(Path path) throws IOException {
        JsonNode value = JSON.readTree(path.toFile());
        // readTree gives null (or a missing node) for an empty file, which is no valid content here.
        if (value == null || value.isMissingNode()) throw new IOException("Empty JSON file: " + path);
        return value;
    }

    /**
     * Writes to a hidden ".name...tmp" file in the same directory and moves it over the target, so a
     * crash leaves either the old or the new content. The parent directory is created when missing.
     */
    static void write(Path path, JsonNode value) throws IOException {
        Path directory = path.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, "." + path.getFileName(), ".tmp");
        try {
            Files.write(temporary, JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
            try { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
