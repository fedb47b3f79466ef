package com.telbetix.kokos.sdk.model.data;

/**
 * Response structure chosen by the fun's component code.
 */
public enum TelbetixDataStructureType {
    EXB("DataTable"),
    TRE("DataTree"),
    EXD("DataSheet"),
    RAW("RawData"),
    FBK("Feedback");

    private final String description;

    TelbetixDataStructureType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static TelbetixDataStructureType getFromCode(String code) {
        for (TelbetixDataStructureType type : values()) {
            if (type.name().equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown component: " + code);
    }
}
