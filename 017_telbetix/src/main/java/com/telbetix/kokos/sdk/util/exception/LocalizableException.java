package com.telbetix.kokos.sdk.util.exception;

import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * An exception whose message is the text of an SDK message in the given language (the key path
 * when no language is given).
 */
public class LocalizableException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalizableException(Language language, LanguageMessageProvider message) {
        super(language != null ? language.translate(message) : message.getPath());
    }
}
