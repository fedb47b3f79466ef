/*
 * Used by JXMLCompare: the renderer of every column of the compare
 * table. The row's color comes from the status of its ParameterCompare (column 0): differences in
 * diffColor, parameters that only one configuration has in uniqueColor, equal rows in the table's
 * own color.
 */
package legacy.smart.swing.xmlcompare;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JCompareTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public static final Color diffColor = new Color(200, 0, 0);
    public static final Color uniqueColor = new Color(0, 0, 200);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Object first = table.getValueAt(row, 0);
        Color fg = table.getForeground();
        if (first instanceof ParameterCompare) {
            int status = ((ParameterCompare) first).getStatus();
            if (status == 1) {
                fg = diffColor;
            } else if (status == -1) {
                fg = uniqueColor;
            }
        }
        if (!isSelected) {
            c.setForeground(fg);
        }
        return c;
    }
}
