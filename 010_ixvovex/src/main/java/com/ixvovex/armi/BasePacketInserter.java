package com.ixvovex.armi;

/**
 * What every packet inserter shares: objects are passed as "?id", the id of a skeleton at the
 * sending end of the connection, activated here if it has none yet.
 */
public abstract class BasePacketInserter implements IPacketInserter {

    @Override
    public void insertObject(int id, IObject obj) {
        if (obj == null) {
            insertString(id, "");
        } else if (obj instanceof ISkeletonObject) {
            ISkeletonObject skeleton = (ISkeletonObject) obj;
            if (!skeleton.hasValidObjectID()) {
                getCore().activate(skeleton);
            }
            insertString(id, "?" + skeleton.getLocalObjectId());
        } else {
            throw new InvalidUseException("only local skeleton objects can be passed, not " + obj);
        }
    }
}
