package com.telbetix.kokos.sdk.model.lang;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates SDK messages for one locale from the bundle lang/messages; a key with no text gives
 * the key path itself.
 */
public class Language {

    private static final String BUNDLE = "lang.messages";

    private final String locale;
    private final ResourceBundle bundle;

    public Language() {
        this("en");
    }

    public Language(String locale) {
        this.locale = locale;
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag(locale));
        } catch (MissingResourceException e) {
            found = null;
        }
        this.bundle = found;
    }

    public String getLocale() {
        return locale;
    }

    public String translate(LanguageMessageProvider message) {
        if (bundle != null && bundle.containsKey(message.getPath())) {
            return bundle.getString(message.getPath());
        }
        return message.getPath();
    }
}
