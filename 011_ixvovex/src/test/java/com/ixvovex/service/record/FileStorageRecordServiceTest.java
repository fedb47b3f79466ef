package com.ixvovex.service.record;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStorageRecordServiceTest {

    @TempDir
    Path dir;

    @Test
    void aKeyPutAndRemovedBeforeCommitIsNotStored() {
        FileStorageRecordService service = new FileStorageRecordService(dir.toFile());
        Map<String, String> map = service.getMap("content-types", String.class);
        map.put("/docs/note.txt", "text/plain");
        map.remove("/docs/note.txt");
        service.commit();

        assertFalse(map.containsKey("/docs/note.txt"));
        assertNull(new FileStorageRecordService(dir.toFile()).getMap("content-types", String.class).get("/docs/note.txt"));
    }
}
