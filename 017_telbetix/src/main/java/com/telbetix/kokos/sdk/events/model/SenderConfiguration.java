package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a sender, read from JSON:
 * {"senderCfg":{"key":"value",..},"subs":[{"id":"SUB1","subCfg":[{..},..]},..]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SenderConfiguration {

    private Map<String, String> senderCfg = new HashMap<>();
    private List<Sub> subs = new ArrayList<>();

    public static SenderConfiguration load(Path file) throws IOException {
        return ObjectMapperWrapper.getReader().readValue(file.toFile(), SenderConfiguration.class);
    }

    public Map<String, String> getSenderCfg() {
        return senderCfg;
    }

    public void setSenderCfg(Map<String, String> senderCfg) {
        this.senderCfg = senderCfg;
    }

    public List<Sub> getSubs() {
        return subs;
    }

    public void setSubs(List<Sub> subs) {
        this.subs = subs;
    }
}
