package com.telbetix.kokos.sdk.model.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The app as property maps: the app configuration (develop, the registry maps, defaultHandler,
 * locale) and the libraries (name to path).
 */
public class PropertiesAppDTO {

    private Map<String, Object> appConfigProperties = new HashMap<>();
    private Map<String, Object> libsProperties = new HashMap<>();

    public PropertiesAppDTO() {
    }

    public PropertiesAppDTO(Map<String, Object> appConfigProperties, Map<String, Object> libsProperties) {
        this.appConfigProperties = appConfigProperties;
        this.libsProperties = libsProperties;
    }

    public Map<String, Object> getAppConfigProperties() { return appConfigProperties; }
    public Map<String, Object> getLibsProperties() { return libsProperties; }
}
