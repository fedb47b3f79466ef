package com.ixvovex.armi;

/**
 * A record type that writes and reads its fields through the packet inserter and extractor.
 */
public interface IRecord {

    void extractSelf(IPacketExtractor pe);

    void insertSelf(IPacketInserter pi);

    String[] getFieldNameScope();
}
