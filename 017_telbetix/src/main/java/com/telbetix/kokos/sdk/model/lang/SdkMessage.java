/*
 * Enumerates SDK language message keys, each constant holding the lookup path that getPath
 * returns.
 */
package com.telbetix.kokos.sdk.model.lang;

public enum SdkMessage implements LanguageMessageProvider {
    TREE_DIN_OPTIONS_LABEL("tree.dinOptionsLabel");
    private final String path;

    SdkMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
