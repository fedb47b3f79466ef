/*
 * Used by JBarcodeReportConfigMuseo: the base of the barcode reports,
 * a panel that shows a report rendered to an HTML file, which the report prints or turns into PDF.
 */
package legacy.smart.swing.report;

import java.io.File;

import javax.swing.JPanel;

public abstract class JBarcodeReport extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The HTML file of the report as last rendered. */
    public abstract File getHtml();
}
