package com.ixvovex.armi;

/**
 * What every packet extractor shares: an object passed as "?id" is the object with that id at the
 * other end of the packet's connection, wrapped in a stub by the factory.
 */
public abstract class BasePacketExtractor implements IPacketExtractor {

    @Override
    public IObject extractObject(int id, IObject refValue, IRemoteObjectFactory factory) {
        String ref = extractString(id, null);
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        if (!ref.startsWith("?")) {
            throw new InvalidUseException("unknown object reference '" + ref + "'");
        }
        IRemoteObject ro = getCore().getRemoteObject(getPacket().getConnection(), Integer.parseInt(ref.substring(1)));
        return factory.createInstance(ro);
    }
}
