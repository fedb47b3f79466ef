package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One subscription of a sender: its id (the source of the commands meant for it) and its
 * configuration table, one map per row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sub {

    private String id;
    private ArrayList<HashMap<String, String>> subCfg = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<HashMap<String, String>> getSubCfg() {
        return subCfg;
    }

    public void setSubCfg(ArrayList<HashMap<String, String>> subCfg) {
        this.subCfg = subCfg;
    }
}
