/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.zoom;

/** A browser zoom level; value() is the percentage. */
public final class ZoomLevel {
    public static final ZoomLevel P_25 = new ZoomLevel(25);
    public static final ZoomLevel P_33 = new ZoomLevel(33);
    public static final ZoomLevel P_50 = new ZoomLevel(50);
    public static final ZoomLevel P_67 = new ZoomLevel(67);
    public static final ZoomLevel P_75 = new ZoomLevel(75);
    public static final ZoomLevel P_80 = new ZoomLevel(80);
    public static final ZoomLevel P_90 = new ZoomLevel(90);
    public static final ZoomLevel P_100 = new ZoomLevel(100);
    public static final ZoomLevel P_110 = new ZoomLevel(110);
    public static final ZoomLevel P_125 = new ZoomLevel(125);
    public static final ZoomLevel P_150 = new ZoomLevel(150);
    public static final ZoomLevel P_175 = new ZoomLevel(175);
    public static final ZoomLevel P_200 = new ZoomLevel(200);
    public static final ZoomLevel P_250 = new ZoomLevel(250);
    public static final ZoomLevel P_300 = new ZoomLevel(300);
    public static final ZoomLevel P_400 = new ZoomLevel(400);
    public static final ZoomLevel P_500 = new ZoomLevel(500);

    private final double value;

    private ZoomLevel(double value) {
        this.value = value;
    }

    public static ZoomLevel of(double value) {
        return new ZoomLevel(value);
    }

    public double value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZoomLevel && ((ZoomLevel) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return "ZoomLevel{" + value + "%}";
    }
}
