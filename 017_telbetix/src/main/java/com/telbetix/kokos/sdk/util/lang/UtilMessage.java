package com.telbetix.kokos.sdk.util.lang;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

/**
 * Messages of the util package, each with the key path of its localized text.
 */
public enum UtilMessage implements LanguageMessageProvider {
    PRINTER_NODES_AFTER_ROWS("printer.nodesAfterRows"),
    PRINTER_COLUMNS_AFTER_NODES("printer.columnsAfterNodes"),
    PRINTER_COLUMNS_AFTER_ROWS("printer.columnsAfterRows");

    private final String path;

    UtilMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
