/*
 * Used by JXMLCompare: a table model shown through a sorted view of
 * another model. A click on a column header of the table given to setTableHeader sorts by that
 * column: ascending, then descending, then back to the model's order. Values are compared as text
 * (ignoring case), numbers as numbers. The view follows every change of the model.
 */
package legacy.smart.swing.component.sorttable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final TableModel model;
    private Integer[] viewToModel = new Integer[0];
    private int sortColumn = -1;
    /** 1 ascending, -1 descending, 0 model order. */
    private int direction = 0;

    public TableSorter(TableModel model) {
        this.model = model;
        model.addTableModelListener(e -> {
            sort();
            // a change of the columns is passed on as such; any other change keeps the table's
            // columns (and their renderers)
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                fireTableStructureChanged();
            } else {
                fireTableDataChanged();
            }
        });
        sort();
    }

    public void setTableHeader(final JTableHeader header) {
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = header.columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                int column = header.getTable().convertColumnIndexToModel(viewColumn);
                if (column != sortColumn) {
                    sortColumn = column;
                    direction = 1;
                } else {
                    direction = direction == 1 ? -1 : direction == -1 ? 0 : 1;
                }
                sort();
                fireTableDataChanged();
            }
        });
    }

    private void sort() {
        int n = model.getRowCount();
        viewToModel = new Integer[n];
        for (int i = 0; i < n; i++) {
            viewToModel[i] = i;
        }
        if (direction == 0 || sortColumn < 0 || sortColumn >= model.getColumnCount()) {
            return;
        }
        Comparator<Integer> c = (a, b) -> compare(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
        Arrays.sort(viewToModel, direction > 0 ? c : c.reversed());
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
    }

    /** The model row shown at the view row. */
    public int modelIndex(int viewRow) {
        return viewToModel[viewRow];
    }

    public int getRowCount() {
        return viewToModel.length;
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelIndex(row), column);
    }
}
