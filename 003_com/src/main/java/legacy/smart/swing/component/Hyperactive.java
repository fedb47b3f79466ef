/*
 * Used by JAboutPanel: the HyperlinkListener of the Swing tutorial.
 * A click opens the link in the desktop browser when there is one, else in the pane itself.
 */
package legacy.smart.swing.component;

import java.awt.Desktop;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Follows clicked links. */
public class Hyperactive implements HyperlinkListener {
    private final JEditorPane pane;

    public Hyperactive(JEditorPane pane) {
        this.pane = pane;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(e.getURL().toURI());
            } else {
                pane.setPage(e.getURL());
            }
        } catch (Exception ex) {
            com.belnozo.utilities.Log.error(Hyperactive.class.getSimpleName(), ex.getMessage());
        }
    }
}
