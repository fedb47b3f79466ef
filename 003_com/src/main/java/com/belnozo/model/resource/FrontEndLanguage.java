/*
 * One language of the web front end (Localization, MainClass and ChromiumEngine).
 */
package com.belnozo.model.resource;

/** A front-end language: display name, ISO 639 language and ISO 3166 country codes. */
public class FrontEndLanguage {
    public final String name;
    public final String iso639_a2;
    public final String iso3166_a2;
    /** True for the front end's default language. */
    public final boolean isDefault;

    public FrontEndLanguage(String name, String iso639_a2, String iso3166_a2) {
        this(name, iso639_a2, iso3166_a2, false);
    }

    public FrontEndLanguage(String name, String iso639_a2, String iso3166_a2, boolean isDefault) {
        this.name = name;
        this.iso639_a2 = iso639_a2;
        this.iso3166_a2 = iso3166_a2;
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return name + " (" + iso639_a2 + "_" + iso3166_a2 + ")";
    }
}
