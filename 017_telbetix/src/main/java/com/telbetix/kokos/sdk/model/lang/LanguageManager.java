package com.telbetix.kokos.sdk.model.lang;

/**
 * Hands out the Language of a locale; a null or blank locale gives English.
 */
public class LanguageManager {

    private static final LanguageManager INSTANCE = new LanguageManager();

    private LanguageManager() {
    }

    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    public Language init(String locale) {
        return new Language(locale == null || locale.isBlank() ? "en" : locale);
    }
}
