/*
 * Declares a no-argument callback that callers invoke through onComplete.
 */
package com.belnozo.utilities;

public interface Callback {
    void onComplete();
}
