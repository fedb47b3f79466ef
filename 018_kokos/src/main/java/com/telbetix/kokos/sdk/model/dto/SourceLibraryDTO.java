package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceLibraryDTO {

    private String path;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
