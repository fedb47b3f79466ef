package com.ixvovex.armi;

import java.util.List;

/**
 * Writes the arguments of a call, or the fields of a record, into a packet. Each insert names its
 * value by position id in the field names of the current scope.
 */
public interface IPacketInserter {

    ICore getCore();

    IPacket getPacket();

    void enterScope(String[] scopeArgNames);

    void leaveScope();

    void insertString(int id, String val);

    void insertBool(int id, boolean val);

    void insertByte(int id, byte val);

    void insertShort(int id, short val);

    void insertInt(int id, int val);

    void insertLong(int id, long val);

    void insertFloat(int id, float val);

    void insertDouble(int id, double val);

    void insertRecord(int id, IRecord src);

    void insertStringSequence(int id, String[] list);

    void insertBoolSequence(int id, boolean[] list);

    void insertByteSequence(int id, byte[] list);

    void insertShortSequence(int id, short[] list);

    void insertIntSequence(int id, int[] list);

    void insertLongSequence(int id, long[] list);

    void insertFloatSequence(int id, float[] list);

    void insertDoubleSequence(int id, double[] list);

    void insertRecordSequence(int id, List<? extends IRecord> list);

    void insertAny(int id, Object val);

    void insertAnySequence(int id, Object[] val);

    /** Passes an object by reference: a local skeleton or the remote object behind a stub. */
    void insertObject(int id, IObject obj);
}
