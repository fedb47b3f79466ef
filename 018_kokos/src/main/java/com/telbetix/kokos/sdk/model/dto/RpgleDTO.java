package com.telbetix.kokos.sdk.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Settings of the source code analysis: where fun statistics are written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpgleDTO {

    private String basePathFunStatistics;

    public String getBasePathFunStatistics() { return basePathFunStatistics; }
    public void setBasePathFunStatistics(String basePathFunStatistics) { this.basePathFunStatistics = basePathFunStatistics; }
}
