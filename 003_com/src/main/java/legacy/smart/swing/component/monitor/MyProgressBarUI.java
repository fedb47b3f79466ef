/*
 * Used by ProgressDialog: the look of the progress dialog's bar,
 * a flat bar in the selection colour with its percentage string.
 */
package legacy.smart.swing.component.monitor;

import java.awt.Color;
import javax.swing.plaf.basic.BasicProgressBarUI;

/** Flat progress bar UI. */
public class MyProgressBarUI extends BasicProgressBarUI {
    @Override
    protected Color getSelectionBackground() {
        return Color.DARK_GRAY;
    }

    @Override
    protected Color getSelectionForeground() {
        return Color.WHITE;
    }
}
