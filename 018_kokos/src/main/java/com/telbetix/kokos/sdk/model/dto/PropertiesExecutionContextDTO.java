package com.telbetix.kokos.sdk.model.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The execution context as property maps.
 */
public class PropertiesExecutionContextDTO {

    private PropertiesKokosUserDTO userProperties;
    private PropertiesAppDTO appProperties;
    private Map<String, Object> batchProperties = new HashMap<>();

    public PropertiesKokosUserDTO getUserProperties() { return userProperties; }
    public void setUserProperties(PropertiesKokosUserDTO userProperties) { this.userProperties = userProperties; }
    public PropertiesAppDTO getAppProperties() { return appProperties; }
    public void setAppProperties(PropertiesAppDTO appProperties) { this.appProperties = appProperties; }
    public Map<String, Object> getBatchProperties() { return batchProperties; }
    public void setBatchProperties(Map<String, Object> batchProperties) { this.batchProperties = batchProperties; }
}
