/*
 * The files of a macro run, handed to the listeners of MacroExecutionPage's close event.
 */
package com.belnozo.model.macro;

import java.io.File;

public class MacroParameter {
    public final File macroFile;
    public final File firmwareFile;

    public MacroParameter(File macroFile, File firmwareFile) {
        this.macroFile = macroFile;
        this.firmwareFile = firmwareFile;
    }
}
