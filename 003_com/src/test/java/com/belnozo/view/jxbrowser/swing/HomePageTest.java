package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;

import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The home window opening its pages the way the front end asks for them: through the
 * homeComponent_openPage callback that the home page puts on the page's window once it has loaded.
 * Needs a display (Xvfb).
 */
class HomePageTest {

    @TempDir
    static Path tmp;
    static HomePage home;
    static JsObject window;

    @BeforeAll
    static void openHome() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        AppDataProps.get().setAppDataPath(tmp.toString());
        FrontEndLanguage english = new FrontEndLanguage("English", "en", "us", true);
        if (!ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().start(false, english, false);
        }
        home = new HomePage(new Localization(english), "https://localhost:8443");
        home.mJxBrowser.navigation().fire(new LoadFinished(home.mJxBrowser.navigation()));
        window = (JsObject) home.mJxFrame.executeJavaScript("window");
    }

    @Test
    void opensTheDetectionPageInADialogOverTheHomeWindow() throws Exception {
        assertSame(home, Model.getInstance().getHomePage());
        assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_DEVICE_DETECTION));
        Window dialog = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
        assertNotNull(dialog, "detection dialog");
        DeviceDetectionPage page = Model.getInstance().getDeviceDetectionPage();
        assertNotNull(page);
        SwingUtilities.invokeAndWait(page::closePage);
        assertNull(Model.getInstance().getDeviceDetectionPage());
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void opensOnePackageUpdaterPageAndForgetsItWhenClosed() throws Exception {
        HomePage.openPackagesUpdaterPage();
        WebPackageUpdaterPage first = HomePage.pageUpdater;
        assertNotNull(first);
        HomePage.openPackagesUpdaterPage();
        assertSame(first, HomePage.pageUpdater);
        Window updater = shownWindow(w -> w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Aladdin Package Updater"));
        assertNotNull(updater, "package updater window");
        SwingUtilities.invokeAndWait(first::closePage);
        assertNull(HomePage.pageUpdater);
        assertFalse(updater.isDisplayable());
    }

    @Test
    void refusesPagesItDoesNotKnowOrCannotOpenYet() {
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", "no-such-page"));
        // the terminal and image capture pages need a selected device
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", HomePage.PAGE_IMAGE_CAPTURE));
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", HomePage.PAGE_EXPANDABLE_TERMINAL));
        assertEquals("", window.call("homeComponent_openProduct", "RS232:/dev/none:9600:N:8:1"));
    }

    /** Waits for the event queue, then returns a shown window that matches. */
    private static Window shownWindow(Predicate<Window> match) throws Exception {
        for (int i = 0; i < 50; i++) {
            Window[] found = new Window[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && match.test(w)) {
                        found[0] = w;
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        return null;
    }
}
