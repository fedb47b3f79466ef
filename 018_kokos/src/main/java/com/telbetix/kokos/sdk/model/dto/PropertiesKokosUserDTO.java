package com.telbetix.kokos.sdk.model.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The user as property maps: the authentication properties (username, sessionId, app, device,
 * expiresAt) and the additional ones (the user's own properties).
 */
public class PropertiesKokosUserDTO {

    private Map<String, Object> authProperties = new HashMap<>();
    private Map<String, Object> authAdditionalProperties = new HashMap<>();

    public PropertiesKokosUserDTO() {
    }

    public PropertiesKokosUserDTO(Map<String, Object> authProperties, Map<String, Object> authAdditionalProperties) {
        this.authProperties = authProperties;
        this.authAdditionalProperties = authAdditionalProperties;
    }

    public Map<String, Object> getAuthProperties() { return authProperties; }
    public Map<String, Object> getAuthAdditionalProperties() { return authAdditionalProperties; }
}
