package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table row: cells keyed by column name, in column order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelbetixDataRow {

    private Map<String, TelbetixDataCell> cells = new LinkedHashMap<>();

    public Map<String, TelbetixDataCell> getCells() {
        return cells;
    }

    public void setCells(Map<String, TelbetixDataCell> cells) {
        this.cells = cells;
    }
}
