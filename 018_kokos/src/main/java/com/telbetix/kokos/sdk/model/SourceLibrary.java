package com.telbetix.kokos.sdk.model;

/**
 * A library of the app and the path it lies under.
 */
public class SourceLibrary {

    private String path;

    public SourceLibrary() {
    }

    public SourceLibrary(String path) {
        this.path = path;
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
