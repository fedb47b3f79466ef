package com.ixvovex.pro.api.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.UserException;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local file that an upload serves to the storage service. */
class ApiFileRetrieverTest {

    @TempDir
    Path tmp;

    @Test
    void refusesAFileTooLongForItsIntSize() throws Exception {
        Path big = tmp.resolve("big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
            file.setLength(1L << 31); // 2 GiB, sparse
        }
        ICore core = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        try {
            ApiFileRetriever retriever = new ApiFileRetriever(core, big.toFile());
            assertThrows(UserException.class, retriever::GetSize);
            retriever.TransferComplete(0);
        } finally {
            core.shutdown();
        }
    }
}
