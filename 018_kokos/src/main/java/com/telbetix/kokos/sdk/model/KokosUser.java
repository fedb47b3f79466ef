package com.telbetix.kokos.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The user of the call and the session they call from.
 */
public class KokosUser {

    private String username = "";
    private String sessionId;
    private String app;
    private String device;
    private Long expiresAt;
    private Map<String, String> properties = new HashMap<>();

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public Long getExpiresAt() { return expiresAt; }
    public void setExpiresAt(Long expiresAt) { this.expiresAt = expiresAt; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
