package com.telbetix.kokos.sdk.util.mapper;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.dto.KokosUserDTO;
import com.telbetix.kokos.sdk.model.dto.PropertiesKokosUserDTO;

import java.util.HashMap;
import java.util.Map;

public final class KokosUserMapper {

    private KokosUserMapper() {
    }

    public static KokosUser fromDTO(KokosUserDTO dto) {
        KokosUser user = new KokosUser();
        if (dto.getUsername() != null) {
            user.setUsername(dto.getUsername());
        }
        user.setSessionId(dto.getSessionId());
        user.setApp(dto.getApp());
        user.setDevice(dto.getDevice());
        user.setExpiresAt(dto.getExpiresAt());
        if (dto.getProperties() != null) {
            user.setProperties(new HashMap<>(dto.getProperties()));
        }
        return user;
    }

    /** The authentication properties give the user's fields, the additional ones its properties. */
    public static KokosUser fromDTO(PropertiesKokosUserDTO dto) {
        Map<String, Object> auth = dto.getAuthProperties();
        KokosUser user = new KokosUser();
        if (auth.get("username") != null) {
            user.setUsername(String.valueOf(auth.get("username")));
        }
        user.setSessionId(str(auth.get("sessionId")));
        user.setApp(str(auth.get("app")));
        user.setDevice(str(auth.get("device")));
        Object expiresAt = auth.get("expiresAt");
        user.setExpiresAt(expiresAt == null ? null : Long.valueOf(expiresAt.toString()));
        if (dto.getAuthAdditionalProperties() != null) {
            dto.getAuthAdditionalProperties().forEach((k, v) -> user.getProperties().put(k, str(v)));
        }
        return user;
    }

    public static KokosUserDTO toDTO(KokosUser user) {
        KokosUserDTO dto = new KokosUserDTO();
        dto.setUsername(user.getUsername());
        dto.setSessionId(user.getSessionId());
        dto.setApp(user.getApp());
        dto.setDevice(user.getDevice());
        dto.setExpiresAt(user.getExpiresAt());
        dto.setProperties(user.getProperties() == null ? null : new HashMap<>(user.getProperties()));
        return dto;
    }

    public static PropertiesKokosUserDTO toPropertiesDTO(KokosUser user) {
        Map<String, Object> auth = new HashMap<>();
        auth.put("username", user.getUsername());
        auth.put("sessionId", user.getSessionId());
        auth.put("app", user.getApp());
        auth.put("device", user.getDevice());
        auth.put("expiresAt", user.getExpiresAt());
        Map<String, Object> additional = new HashMap<>();
        if (user.getProperties() != null) {
            additional.putAll(user.getProperties());
        }
        return new PropertiesKokosUserDTO(auth, additional);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
