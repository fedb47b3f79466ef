/*
 * Shows a help text above an image of the reset label, with a toolbar below holding one button
 * that prints the panel. The print action sends the panel itself through a PrinterJob, hiding the
 * toolbar while it paints so only the text and image reach the page. The constructor must run
 * initComponents before adding the text and image, because that call creates the toolbar and
 * installs the BorderLayout that the later adds depend on.
 */
package legacy.smart.swing.upfirmw;

import com.belnozo.utilities.Log;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.LRes;
import legacy.smart.util.VelocityHelper;

/**
 * Displays the reset label for the USB firmware downloads.
 */
public class JResetLabel
        extends JPanel {

    private static final String CLASS_NAME = JResetLabel.class.getSimpleName();

    /**
     * Prints the label.
     */
    private LResAction ACT_PRINT_REPORT =
            new LResAction("ACT_PRINT_REPORT") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        PrinterJob pj = PrinterJob.getPrinterJob();
                        pj.setJobName("");
                        pj.setCopies(1);

                        PageFormat format = pj.defaultPage();

                        format.setOrientation(PageFormat.LANDSCAPE);
                        pj.setPrintable(new Printable() {

                            @Override
                            public int print(Graphics pg, PageFormat pf, int pageNum) {
                                // The panel is printed as a single page, so any later page index
                                // ends the job.
                                if (pageNum > 0) {
                                    return Printable.NO_SUCH_PAGE;
                                }

                                // Paint the panel without the toolbar
                                Graphics2D g2 = (Graphics2D) pg;
                                // Moves the origin into the printable area so the panel is not
                                // clipped by the page margins.
                                g2.translate(pf.getImageableX(), pf.getImageableY());
                                // The toolbar is hidden only while this paint runs and is shown
                                // again right after, so the on-screen panel keeps its print
                                // button.
                                jToolBar1.setVisible(false);
                                JResetLabel.this.paint(g2);
                                jToolBar1.setVisible(true);

                                return Printable.PAGE_EXISTS;
                            }
                        }, format);

                        // A cancelled dialog returns false and nothing is printed.
                        if (!pj.printDialog()) {
                            return;
                        }
                        pj.print();
                    } catch (Exception e2) {
                        Log.error(CLASS_NAME, e2.getMessage());
                        JOptionPane.showMessageDialog(JResetLabel.this, e2.getMessage());
                    }
                }
            };
    private JToolBar jToolBar1;

    /**
     * Gets a new panel for the firmware updates reset label.
     */
    public JResetLabel() {
        initComponents();

        String helptext;
        helptext = LRes.getString("FIRMWARE_USB_RESET_HELP");

        JLabel jHelpResetLabel = new JLabel();
        jHelpResetLabel.setText(helptext);
        add(jHelpResetLabel, BorderLayout.NORTH);

        // The image fills the center region, between the help text at the top and the toolbar that
        // initComponents placed at the bottom.
        JLabel resetImage = new JLabel(JUtil.getIcon("../reset_label.gif"));
        add(resetImage, BorderLayout.CENTER);

        jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
    }

    private void initComponents() {
        jToolBar1 = new JToolBar();

        //======== this ========
        setLayout(new BorderLayout());

        //======== jToolBar1 ========
        {
            jToolBar1.setFloatable(false);
        }
        add(jToolBar1, BorderLayout.SOUTH);
    }

    /**
     * Standalone launcher that shows the panel in its own window. Any setup failure is only logged
     * by its message, and the window is then not shown.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
            VelocityHelper.init();

            JPanel panel;
            panel = new JResetLabel();

            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            JUtil.locateOnScreenCenter(frame);
            frame.setVisible(true);

        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

}
