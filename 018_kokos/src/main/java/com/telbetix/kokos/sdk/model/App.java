package com.telbetix.kokos.sdk.model;

import java.util.LinkedHashMap;

/**
 * The app a fun runs for: its registry, its libraries and whether it runs in develop mode.
 */
public class App {

    private Registry registry = new Registry();
    private LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
    private Boolean develop = false;

    public Registry getRegistry() { return registry; }
    public void setRegistry(Registry registry) { this.registry = registry; }
    public LinkedHashMap<String, SourceLibrary> getLibraries() { return libraries; }
    public void setLibraries(LinkedHashMap<String, SourceLibrary> libraries) { this.libraries = libraries; }
    public Boolean getDevelop() { return develop; }
    public void setDevelop(Boolean develop) { this.develop = develop; }
}
