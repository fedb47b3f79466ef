package com.ixvovex.armi;

import java.util.List;

/**
 * The record of one call: its arguments and result or error, closed by finish.
 */
public interface ILogEvent {

    enum Direction {
        INPUT, OUTPUT
    }

    void addString(Direction direction, String name, String value);

    void addInt(Direction direction, String name, int value);

    void addRecord(Direction direction, String name, IRecord value);

    void addStringSequence(Direction direction, String name, String[] value);

    void addByteSequence(Direction direction, String name, byte[] value);

    void addRecordSequence(Direction direction, String name, List<? extends IRecord> value);

    void addObject(Direction direction, String name, IObject value);

    void addError(Throwable error);

    void finish();
}
