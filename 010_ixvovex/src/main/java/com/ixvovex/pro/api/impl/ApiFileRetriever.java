/*
 * Serves one local file to a remote caller in chunks. The constructor records the file length,
 * opens a stream and activates the object with the ICore. GetBytes calls then read the stream in
 * order and add to a running byte count. TransferComplete closes the stream, marks the transfer
 * closed under the lock, wakes any waiter and deactivates the object. WaitForClosed lets a local
 * thread block on that same lock and condition, then reports whether the bytes read match the
 * length taken at construction.
 */
package com.ixvovex.pro.api.impl;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.FileRetrieverSkeleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApiFileRetriever extends FileRetrieverSkeleton {
    private final ICore iCore;
    private final File file;
    private final FileInputStream fis;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Guarded by mtxState; set only by TransferComplete and polled by WaitForClosed.
     */
    private boolean hasBeenClosed;
    private final ReentrantLock mtxState;
    private final Condition cndState;
    /**
     * Taken once in the constructor, so later growth or shrinking of the file is not seen by
     * GetSize or WaitForClosed.
     */
    private long fileSize;
    /**
     * Sum of the positive read results only, compared with fileSize in WaitForClosed.
     */
    private long bytesRead = 0;

    /**
     * @param iCore
     * @param file Must exists
     */
    public ApiFileRetriever(final ICore iCore, final File file) {
        FileInputStream fis = null;

        // A fair lock, so waiting threads acquire it in arrival order.
        this.mtxState = new ReentrantLock(true);
        this.cndState = mtxState.newCondition();

        this.iCore = iCore;
        this.file = file;
        this.fileSize = file.length();
        try {
            this.hasBeenClosed = false;
            fis = new FileInputStream(file);
        } catch (final FileNotFoundException e) {
            logger.error("File '{}' not found", file.getAbsolutePath(), e);
            throw new IllegalArgumentException(e);
        }
        this.fis = fis;
        // Activation comes only after the stream is open; a missing file throws before the object
        // is ever activated.
        iCore.activate(this);
    }

    @Override
    public int GetSize() throws TimeOutException, UserException {
        // An empty file, or one whose length is reported as 0, is refused rather than served as
        // size 0.
        if (fileSize <= 0) {
            logger.warn("File {} has length {}", file, fileSize);
            throw new UserException(-1, "File length is " + fileSize + " for '" + file.getAbsolutePath() + "'");
        }
        // Files of 2 GiB or more do not fit the int size and are rejected.
        if (fileSize > Integer.MAX_VALUE) {
            logger.warn("File {} has length {}", file, fileSize);
            throw new UserException(-1, "File length is " + fileSize + " for '" + file.getAbsolutePath() + "'");
        }
        // The range checks above make this narrowing exact.
        return Long.valueOf(fileSize).intValue();
    }

    @Override
    public String GetName() throws TimeOutException, UserException {
        return file.getName();
    }

    @Override
    public String GetLocalFilePath() throws TimeOutException, UserException {
        return "";
    }

    @Override
    public byte[] GetBytes(final int offset, final int size) throws TimeOutException, UserException {
        logger.trace("GetBytes called with offset {} and size {} for file '{}'", offset, size, file.getAbsolutePath());
        if (offset < 0 || size < 0) {
            throw new IllegalArgumentException("Offset and size should be non-negative");
        }
        final byte[] bytes = new byte[size];
        int read = 0;
        try {
            logger.trace("About to read {} bytes from '{}'", size, file.getAbsolutePath());
            // the offset in the file is ignored, the parts of a file are read sequentially
            read = fis.read(bytes, 0, size);
            // read returns -1 at end of stream, which is counted as 0 bytes.
            bytesRead += (read > 0) ? read : 0;
        } catch (final IOException e) {
            logger.error("Error reading bytes from file '{}'", file.getAbsolutePath(), e);
            throw new UserException(0, e);
        } finally {
            logger.trace("Read {} bytes from file '{}'", read, file.getAbsolutePath());
        }
        // For a request of 4096 bytes, a full read returns the buffer itself, a read of 1000
        // returns a 1000-byte copy, and 0 or -1 returns an empty array.
        if (read == size) {
            return bytes;
        }
        if (read < 1) {
            return new byte[0];
        }
        final byte[] result = new byte[read];
        System.arraycopy(bytes, 0, result, 0, read);
        return result;
    }

    @Override
    public int TransferComplete(final int status) throws TimeOutException, UserException {
        logger.info("Closing file '{}'", file.getAbsolutePath());
        mtxState.lock();
        try {
            fis.close();
        } catch (final IOException e) {
            logger.error("Error closing file '{}'", file.getAbsolutePath(), e);
            throw new UserException(0, e);
        } finally {
            // Set in finally so that a failed close still releases waiters and deactivates the
            // object.
            hasBeenClosed = true;
            cndState.signalAll();
            mtxState.unlock();
            iCore.deactivate(this);
        }
        return 0;
    }

    /*
     * wait for all bytes to be read, then check is all bytes were actually read
     */
    public boolean WaitForClosed(final int ms_to_wait) {
        mtxState.lock();
        int ms_left = ms_to_wait;
        final int delta_wait = 10;
        try {
            // Each slice counts as a full 10 ms even when woken early, so 1000 ms allows at most
            // 100 awaits. An interrupt skips the subtraction, so that slice is not counted.
            while (!hasBeenClosed && (ms_left > 0)) {
                try {
                    cndState.await(delta_wait, TimeUnit.MILLISECONDS);
                    ms_left -= delta_wait;
                } catch (final InterruptedException ignored) {
                }
            }
        } finally {
            mtxState.unlock();
        }
        // Reached on timeout as well, so true only means every byte was delivered, not that the
        // transfer was closed.
        return bytesRead == fileSize;
    }

}
