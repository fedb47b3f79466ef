package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Handles the events of one channel: data to read, room to write (asked for through
 * hasDataToWrite), and the end of the channel.
 */
public interface IChannelHandler {

    void onRead(ReadableByteChannel inputChannel) throws IOException;

    void onWrite(WritableByteChannel outputChannel) throws IOException;

    void onClose();

    void onError();

    boolean hasDataToWrite();
}
