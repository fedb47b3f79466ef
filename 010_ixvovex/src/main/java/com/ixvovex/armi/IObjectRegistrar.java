package com.ixvovex.armi;

/**
 * The names under which a core offers its activated objects to other cores.
 */
public interface IObjectRegistrar {

    void registerObject(String name, IObject object);

    IObject lookupObject(String name);

    void unregisterObject(String name);
}
