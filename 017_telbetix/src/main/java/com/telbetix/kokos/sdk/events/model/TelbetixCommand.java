package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command taken from the broker, sent as JSON: {"source":"SUB1","dataTable":{"NAME":"value"}}.
 * The source names the subscription it is meant for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixCommand {

    private String source;
    private Map<String, Object> dataTable = new LinkedHashMap<>();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getDataTable() {
        return dataTable;
    }

    public void setDataTable(Map<String, Object> dataTable) {
        this.dataTable = dataTable;
    }
}
