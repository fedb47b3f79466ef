/*
 * Used by JHome and JChooseDevice: the base of the welcome pages shown
 * in the main window. A page has a title, the action panel of the subclass and, when asked, the two
 * configure buttons that open the configuration of the page's device (content 2 of JFrameMain). It
 * also gives the form builder, the look (colors and fonts of AppPreference) and the large buttons
 * (icon above text) that the pages use.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.device.DeviceId;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;

public abstract class JWelcomeAbstract extends JPanel {

    public static final String DEVICE_ID_CHANGE = "DEVICE_ID_CHANGE";

    /** The main window the page is shown in. */
    protected JFrameMain jf;

    /** The device of the page; the configure buttons open it. */
    protected DeviceId deviceId;

    private JButton jbConfigure;
    private JButton jbConfigureDX;

    protected JWelcomeAbstract() {
        super(new BorderLayout());
    }

    /** The buttons and fields of the page. */
    protected abstract JPanel getActionPanel();

    public DeviceId getDevice() {
        return deviceId;
    }

    public void setDeviceId(DeviceId _deviceId) {
        DeviceId old = deviceId;
        deviceId = _deviceId;
        if (jbConfigure != null) {
            jbConfigure.setEnabled(deviceId != null);
            jbConfigureDX.setEnabled(deviceId != null);
        }
        firePropertyChange(DEVICE_ID_CHANGE, old, deviceId);
    }

    /**
     * The page: title on top, the action panel below and, when withConfigure is set, the configure
     * buttons under it.
     */
    protected JPanel getMainPanel(boolean withConfigure, String title) {
        JPanel main = new JPanel(new BorderLayout(10, 20));
        main.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
        JLabel jlTitle = new JLabel(title, SwingConstants.LEFT);
        setLF(jlTitle);
        if (AppPreference.fontTitle != null) {
            jlTitle.setFont(AppPreference.fontTitle);
        } else {
            jlTitle.setFont(jlTitle.getFont().deriveFont(Font.BOLD, 22f));
        }
        if (AppPreference.colorTitle != null) {
            jlTitle.setForeground(AppPreference.colorTitle);
        }
        main.add(jlTitle, BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(10, 20));
        setLF(center);
        center.add(getActionPanel(), BorderLayout.NORTH);
        if (withConfigure) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 25, 0));
            setLF(buttons);
            jbConfigure = getJButtonConfigure();
            jbConfigureDX = getJButtonConfigureDX();
            jbConfigure.setEnabled(deviceId != null);
            jbConfigureDX.setEnabled(deviceId != null);
            buttons.add(jbConfigure);
            buttons.add(jbConfigureDX);
            center.add(buttons, BorderLayout.CENTER);
        }
        main.add(center, BorderLayout.CENTER);
        setLF(main);
        setLF(this);
        return main;
    }

    /** Opens the configuration of the page's device. */
    protected final LResAction ACT_CONFIGURE_DEVICE = new LResAction("ACT_CONFIGURE_DEVICE") {

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingWorker worker = new SwingWorker() {

                @Override
                public Object construct() {
                    if (deviceId != null) {
                        WelcomeDeviceList.get().setDeviceId(deviceId);
                        jf.setContent(2, null);
                    }
                    return null;
                }
            };
            worker.start();
        }
    };

    protected JButton getJButtonConfigure() {
        return getJButtonV(ACT_CONFIGURE_DEVICE);
    }

    protected JButton getJButtonConfigureDX() {
        return getJButtonV(ACT_CONFIGURE_DEVICE);
    }

    protected DefaultFormBuilder getFormBuilder(FormLayout layout, boolean border) {
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        if (border) {
            builder.setDefaultDialogBorder();
        }
        return builder;
    }

    /** Gives the component the colors and the font of the welcome pages. */
    protected void setLF(JComponent c) {
        Color bg = AppPreference.colorBackground;
        Color fg = AppPreference.colorText;
        if (bg != null) {
            c.setBackground(bg);
        }
        if (fg != null) {
            c.setForeground(fg);
        }
        if (AppPreference.fontText != null && !(c instanceof JPanel)) {
            c.setFont(AppPreference.fontText);
        }
    }

    /** A large button for the action: icon above its text. */
    protected JButton getJButtonV(LResAction action) {
        JButton jb = new JButton(action);
        jb.setVerticalTextPosition(SwingConstants.BOTTOM);
        jb.setHorizontalTextPosition(SwingConstants.CENTER);
        jb.setFocusPainted(false);
        setLF(jb);
        return jb;
    }
}
