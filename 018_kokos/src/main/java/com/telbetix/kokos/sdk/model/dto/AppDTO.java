package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.model.Registry;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDTO {

    private Boolean develop = false;
    private RpgleDTO rpgle;
    private Map<String, SourceLibraryDTO> libraries = new LinkedHashMap<>();
    private Registry registry = new Registry();

    public Boolean getDevelop() { return develop; }
    public void setDevelop(Boolean develop) { this.develop = develop; }
    public RpgleDTO getRpgle() { return rpgle; }
    public void setRpgle(RpgleDTO rpgle) { this.rpgle = rpgle; }
    public Map<String, SourceLibraryDTO> getLibraries() { return libraries; }
    public void setLibraries(Map<String, SourceLibraryDTO> libraries) { this.libraries = libraries; }
    public Registry getRegistry() { return registry; }
    public void setRegistry(Registry registry) { this.registry = registry; }
}
