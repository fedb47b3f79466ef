/*
 * Used by JEditorIntEnum: the renderer of the combo of a parameter
 * whose values are colors (its table reference name ends in "Color"). Each value shows its text
 * beside a swatch of the color it names (a java.awt.Color name such as "Red" or a #RRGGBB value).
 */
package legacy.smart.swing.editdevice.editorvs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.lang.reflect.Field;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

public class ComboBoxRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private final SimpleParameter param;

    public ComboBoxRenderer(SimpleParameter param) {
        this.param = param;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setToolTipText(param.getNameLang());
        Color color = null;
        if (value instanceof ViewValue) {
            color = toColor(((ViewValue) value).getView());
            if (color == null) {
                color = toColor(((ViewValue) value).getValue());
            }
        }
        label.setIcon(color == null ? null : new Swatch(color));
        return label;
    }

    static Color toColor(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.startsWith("#")) {
            try {
                return Color.decode(t);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            Field f = Color.class.getField(t.toLowerCase().replace(' ', '_'));
            return (Color) f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Swatch implements Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, 14, 12);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, 14, 12);
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 13;
        }
    }
}
