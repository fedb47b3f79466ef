package com.telbetix.kokos.sdk.model.data;

/**
 * Keys of a cell's input settings, each with the type its value must have.
 */
public enum TelbetixDataCellInputSettingsKeys {
    FORCE_UPPERCASE("forceUppercase", Boolean.class);

    private final String key;
    private final Class<?> valueType;

    TelbetixDataCellInputSettingsKeys(String key, Class<?> valueType) {
        this.key = key;
        this.valueType = valueType;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getValueType() {
        return valueType;
    }
}
