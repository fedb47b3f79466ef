/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.engine;

import java.util.Optional;

/** A Chromium UI language. */
public final class Language {
    public static final Language ENGLISH_US = new Language("en", "US");
    public static final Language ENGLISH = new Language("en", "");

    private final String language;
    private final String country;

    private Language(String language, String country) {
        this.language = language;
        this.country = country == null ? "" : country;
    }

    public static Optional<Language> of(String language) {
        return of(language, "");
    }

    public static Optional<Language> of(String language, String country) {
        if (language == null || !language.matches("[A-Za-z]{2,3}")) {
            return Optional.empty();
        }
        return Optional.of(new Language(language.toLowerCase(), country == null ? "" : country.toUpperCase()));
    }

    public String value() {
        return country.isEmpty() ? language : language + "-" + country;
    }

    @Override
    public String toString() {
        return value();
    }
}
