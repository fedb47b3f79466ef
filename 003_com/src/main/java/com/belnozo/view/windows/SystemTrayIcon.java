/*
 * The Windows tray icon whose tooltip shows the download progress of the installer and of the
 * packages (ResourceUpdater, HttpFileDownloader and PackageDownloader). Where the system tray is
 * not supported (headless, most Linux desktops) it only keeps the texts.
 */
package com.belnozo.view.windows;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/** Tray icon with installer and package download tooltips. */
public class SystemTrayIcon {
    private volatile String installer = "";
    private volatile String packages = "";
    private TrayIcon trayIcon;

    public SystemTrayIcon() {
        if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported()) {
            try {
                trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
                trayIcon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(trayIcon);
            } catch (Exception e) {
                trayIcon = null;
            }
        }
        update();
    }

    public void setTooltipInstaller(String text) {
        installer = text == null ? "" : text;
        update();
    }

    public void setTooltipPackages(String text) {
        packages = text == null ? "" : text;
        update();
    }

    /** Current tooltip text. */
    public String getTooltip() {
        String t = (installer + "\n" + packages).trim();
        return t.isEmpty() ? "Aladdin" : t;
    }

    private void update() {
        if (trayIcon != null) {
            trayIcon.setToolTip(getTooltip());
        }
    }

    /** Removes the icon from the tray. */
    public void remove() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }
}
