package com.telbetix.kokos.sdk.model.lang;

/**
 * A message whose text is looked up by its key path in the language of the call.
 */
public interface LanguageMessageProvider {
    String getPath();
}
