package com.ixvovex.armi;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the arguments of a call, or the fields of a record, from a packet. Each extract names its
 * value by position id in the field names of the current scope; a non-null reference also receives
 * the value.
 */
public interface IPacketExtractor {

    ICore getCore();

    IPacket getPacket();

    void enterScope(String[] scopeArgNames);

    void leaveScope();

    String extractString(int id, AtomicReference<String> refValue);

    boolean extractBool(int id, AtomicReference<Boolean> refValue);

    byte extractByte(int id, AtomicReference<Byte> refValue);

    short extractShort(int id, AtomicReference<Short> refValue);

    int extractInt(int id, AtomicReference<Integer> refValue);

    long extractLong(int id, AtomicReference<Long> refValue);

    float extractFloat(int id, AtomicReference<Float> refValue);

    double extractDouble(int id, AtomicReference<Double> refValue);

    <E extends IRecord> E extractRecord(int id, E refValue, Class clazz);

    String[] extractStringSequence(int id, AtomicReference<String[]> refValue);

    boolean[] extractBoolSequence(int id, AtomicReference<boolean[]> refValue);

    byte[] extractByteSequence(int id, AtomicReference<byte[]> refValue);

    short[] extractShortSequence(int id, AtomicReference<short[]> refValue);

    int[] extractIntSequence(int id, AtomicReference<int[]> refValue);

    long[] extractLongSequence(int id, AtomicReference<long[]> refValue);

    float[] extractFloatSequence(int id, AtomicReference<float[]> refValue);

    double[] extractDoubleSequence(int id, AtomicReference<double[]> refValue);

    <E extends IRecord> List<E> extractRecordSequence(int id, List<E> refValue, Class clazz);

    Object extractAny(int id, AtomicReference<Object> refValue);

    Object[] extractAnySequence(int id, AtomicReference<Object[]> refValue);

    /** Reads an object reference; the factory makes the stub when it names a remote object. */
    IObject extractObject(int id, IObject refValue, IRemoteObjectFactory factory);
}
