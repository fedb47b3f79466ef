package com.ixvovex.armi;

/**
 * Identifier and name of one method of a remote interface.
 */
public class MethodInfo {

    private final int id;
    private final String name;

    public MethodInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
