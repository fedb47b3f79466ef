/*
 * Shows a monitor's progress as a small window: a status label, an optional image, a progress bar
 * with an optional stop button, an optional manual-reset button and an invisible text field that
 * records keystrokes into the monitor. The dialog registers itself as a change listener at the end
 * of construction and from then on mirrors every monitor update, moving the work onto the Swing
 * event thread. It disposes itself when current reaches total. Stop and manual-reset clicks run
 * the monitor's callbacks.
 */
package legacy.smart.swing.component.monitor;

import com.belnozo.utilities.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;

import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.LRes;

class ProgressDialog extends JDialog implements ChangeListener {

    private static final String CLASS_NAME = ProgressDialog.class.getSimpleName();
    Frame fOwner;
    Dialog jDialog;
    JLabel statusLabel = new JLabel();
    JProgressBar progressBar;
    JmProgressMonitor monitor;
    Timer timer;
    JLabel jlabelImage = new JLabel();
    JPanel imagePanel = new JPanel(new BorderLayout());

    /**
     * Modal when owned by a Frame, so making it visible blocks the caller until dispose.
     */
    protected ProgressDialog(Frame owner, JmProgressMonitor monitor) throws HeadlessException {
        super(owner, "Progress", true);
        fOwner = owner;
        init(monitor);
        // Centers on the owner using the dialog's size at this point, before any pack; the code
        // that shows the dialog may place it again after packing.
        int x = fOwner.getX() + fOwner.getWidth() / 2 - this.getWidth() / 2;
        int y = fOwner.getY() + fOwner.getHeight() / 2 - this.getHeight() / 2;
        setLocation(x, y);
    }

    protected ProgressDialog(Dialog owner, JmProgressMonitor monitor) throws HeadlessException {
        // JDialog(Dialog) creates a modeless dialog, unlike the Frame constructor.
        super(owner);
        jDialog = owner;
        init(monitor);
        int x = jDialog.getX() + jDialog.getWidth() / 2 - this.getWidth() / 2;
        int y = jDialog.getY() + jDialog.getHeight() / 2 - this.getHeight() / 2;
        setLocation(x, y);
    }

    private void init(JmProgressMonitor _monitor) {

        setResizable(false);
        // Plain monitors get a borderless window; macro monitors keep the title bar, with the logo
        // and a localized title.
        if (!_monitor.IsMacroMonitor) {
            setUndecorated(true);
        } else {
            setIconImage(JUtil.getLogo16());
            setTitle(" " + LRes.getString("ACT_MACRO.LABEL"));
        }

        monitor = _monitor;
        // The bar's range is 0 to total; indeterminate monitors use an animated bar and never get
        // values set.
        progressBar = new JProgressBar(0, monitor.getTotal());
        if (monitor.isIndeterminate()) {
            progressBar.setUI(new MyProgressBarUI());
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setValue(monitor.getCurrent());
        }

        statusLabel.setText(monitor.getStatus());

        JPanel barstop = new JPanel(new BorderLayout());
        barstop.setBackground(Color.WHITE);
        barstop.add(progressBar, BorderLayout.CENTER);
        if (monitor.withStop) {
            final JButton jbStop = LResAction.getJButtonToolBar("stop.gif");
            jbStop.setBackground(Color.WHITE);
            jbStop.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    Log.info(CLASS_NAME, "stop click");

                    // setStopped ends the monitor (current becomes total), which also disposes
                    // this dialog through stateChanged, before onStop runs; the button is disabled
                    // so a second click cannot repeat this.
                    monitor.setStopped(true);
                    jbStop.setEnabled(false);
                    if (monitor.onStop != null) {
                        monitor.onStop.run();
                    } else {
                        Log.info(CLASS_NAME, "Stop clicked but onStop is null");
                    }
                }
            });
            barstop.add(jbStop, BorderLayout.EAST);
        }

        /* ADD THE LOGO!*/
        JLabel logoLabel = null;

        JPanel contents = new JPanel(new BorderLayout());
        if (monitor.IsMacroMonitor == true) {
            contents.setBorder(BorderFactory.createEmptyBorder(28, 120, 28, 120));
            statusLabel.setHorizontalAlignment(JLabel.CENTER);
            statusLabel.setHorizontalTextPosition(JLabel.CENTER);
            FontUIResource fui = new FontUIResource("Thaoma", Font.BOLD, 14);
            statusLabel.setFont(fui);
        } else {
            contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        contents.add(statusLabel, BorderLayout.PAGE_START);
        contents.add(imagePanel, BorderLayout.CENTER);
        if (monitor.withLabel) {
            logoLabel = new JLabel(JUtil.getLogoBig());
            imagePanel.add(logoLabel, BorderLayout.NORTH);
        }
        // barstop is later moved into southPanel, and southPanel then takes the SOUTH slot, since
        // an AWT component has only one parent.
        contents.add(barstop, BorderLayout.SOUTH);
        JTextField typingArea;
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBackground(Color.WHITE);
        southPanel.add(barstop,BorderLayout.CENTER);
        if (monitor.isManualReset) {
            manualResetButton = new JButton("Manual Reset");
            manualResetButton.addActionListener(evt -> {
                // Disabled at the first click so the reset callback runs once;
                // hideManualResetButton can remove the button entirely.
                manualResetButton.setEnabled(false);
                if (monitor.onManualReset != null) {
                    monitor.onManualReset.run();
                } else {
                    Log.info(CLASS_NAME, "Manual Reset clicked but onManualReset is null");
                }
            });
            southPanel.add(manualResetButton, BorderLayout.EAST);
        }
        contents.add(southPanel, BorderLayout.SOUTH);


        /*Hidden typing area that captures keyboard input - not visible*/
        typingArea = new JTextField(0);
        typingArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The monitor keeps the full field text, not just the last key.
                monitor.hiddenUserInput = typingArea.getText();
                Log.info(CLASS_NAME, monitor.hiddenUserInput);
            }
        });

        typingArea.setBorder(null); 		// Empty Border > No width on L and R.
        // Zero maximum and preferred size plus no border keep the field out of sight while it can
        // still take focus and receive key events.
        typingArea.setMaximumSize(new Dimension(0, 0));
        typingArea.setPreferredSize(new Dimension(0, 0));
        typingArea.requestFocus();
        contents.add(typingArea, BorderLayout.WEST);

        if (!monitor.IsMacroMonitor) {
            contents.setBackground(Color.WHITE);
        } else {
            Color color = new Color(0xd4, 0xd0, 0xc8);
            contents.setBackground(color);
        }
        JPanel contentPane = (JPanel) getContentPane();
        if (!monitor.IsMacroMonitor) {
            contentPane.setBorder(new LineBorder(new Color(0, 0, 0)));
        }
        contentPane.add(contents);

        monitor.addChangeListener(this);
    }

    public void hideManualResetButton() {
        if (manualResetButton != null) {
            // Hidden and re-packed on the event thread, since this may be called from a worker
            // thread.
            SwingUtilities.invokeLater(() -> {
                manualResetButton.setVisible(false);
                pack();
            });
        }
    }

    @Override
    public void stateChanged(final ChangeEvent ce) {
        // Updates from a worker thread are replayed synchronously on the event thread, so the
        // worker waits until the dialog has changed; if the hand-off fails the dialog is disposed.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        stateChanged(ce);

                    }
                });
                return;
            } catch (Exception x) {
                this.dispose();
                return;
            }
        }
        // Any value other than total counts as running: with total 100 and current 40 the bar is
        // set to 40 and label and image are refreshed.
        if (monitor.getCurrent() != monitor.getTotal()) {
            statusLabel.setText(monitor.getStatus());
            // The image is added again on every update while img is set; otherwise the panel stays
            // empty.
            if (monitor.img != null) {
                imagePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
                jlabelImage.setIcon(monitor.img);
                jlabelImage.setHorizontalAlignment(JLabel.CENTER);
                imagePanel.setBackground(Color.WHITE);
                imagePanel.add(jlabelImage, BorderLayout.CENTER);
            }

            this.pack();
            if (fOwner != null) {
            }
            if (!monitor.isIndeterminate()) {
                progressBar.setValue(monitor.getCurrent());
            }
        } else {
            // current equal to total, as set by stop, closes the dialog and, if it is modal,
            // releases the thread blocked in setVisible.
            this.dispose();
        }
    }

    private JButton manualResetButton;
}
