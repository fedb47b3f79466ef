/*
 * Picks the printer for a response: true gives TelbetixDataStructureCorePrinter and false the base
 * printer. A null coreResponse fails when it is unboxed.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.model.lang.Language;

public class TelbetixDataStructurePrinterManager {

    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse) {
        return createPrinter(coreResponse,null);
    }

    public static TelbetixDataStructurePrinter createPrinter(Boolean coreResponse, Language language) {
        return coreResponse ? new TelbetixDataStructureCorePrinter(language) : new TelbetixDataStructurePrinter(language);
    }
}
