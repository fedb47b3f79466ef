/*
 * A page that a macro can drive (firmware upgrade, forced device connection). runMacro opens the
 * page and returns at once; getStatus tells how the run ended.
 */
package com.belnozo.model.macro;

import java.awt.Frame;

public interface IMacroExecutor {

    enum EXECUTION_STATUS {
        STATUS_INPROGRESS, STATUS_COMPLETED, STATUS_ABORTED
    }

    EXECUTION_STATUS runMacro(Frame parent, String title);

    EXECUTION_STATUS getStatus();
}
