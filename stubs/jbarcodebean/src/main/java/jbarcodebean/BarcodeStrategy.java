/*
 * Stand-in for JBarcodeBean (jbarcodebean.JBarcodeBean, Code128; net.sourceforge.jbarcodebean is
 * not served). Only the members part 003_com (VelocityHelper) calls. It draws real Code 128
 * subset B symbols with Java2D and writes them as GIF through ImageIO.
 */
package jbarcodebean;

/** A symbology: turns text into module widths (bar, space, bar, ...). */
public interface BarcodeStrategy {
    /** Widths in modules, starting with a bar; quiet zones excluded. */
    int[] encode(String text);
}
