/*
 * Gives the window that dialogs should be
 * centred on.
 */
package legacy.smart.swing.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/** The application's active window. */
public final class ActiveWindowTracker {
    /** Main window set by the application; used when no window has the focus. */
    public static Window activeWindow;

    private ActiveWindowTracker() {
    }

    /** The focused window, else activeWindow (may be null, as JOptionPane accepts). */
    public static Window findActiveWindow() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return w != null ? w : activeWindow;
    }
}
