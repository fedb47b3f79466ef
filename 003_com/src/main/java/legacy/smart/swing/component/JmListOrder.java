/*
 * Used by StringHexRangeDialogEditor and
 * DriverLicenseUsaDialogEditorMuseo: the ordered list on the right of those pickers. Items are
 * appended (or inserted before the selected item), removed and moved up or down; max bounds the
 * count (adding past it throws), min is read by the dialogs to enable their OK button, and unique
 * refuses an item that is already listed. Listeners hear of every change as a list selection
 * event.
 */
package legacy.smart.swing.component;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.util.SmartException;

public class JmListOrder extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel model = new DefaultListModel();
    private final JList jList = new JList(model);
    private final List<ListSelectionListener> listeners = new ArrayList<ListSelectionListener>();
    private int min = 0;
    private int max = Integer.MAX_VALUE;
    private boolean unique = false;

    public JmListOrder(List selected) {
        super(new BorderLayout(2, 2));
        for (Object o : selected) {
            model.addElement(o);
        }
        jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                fireChange();
            }
        });
        JButton up = new JButton("\u25B2");
        up.addActionListener(e -> move(-1));
        JButton down = new JButton("\u25BC");
        down.addActionListener(e -> move(1));
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons.add(up);
        buttons.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(jList), BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
    }

    public JList getJList() {
        return jList;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMin() {
        return min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getSelectedNum() {
        return model.size();
    }

    /** The items in their order. */
    public List getOrdered() {
        List list = new ArrayList();
        for (int i = 0; i < model.size(); i++) {
            list.add(model.get(i));
        }
        return list;
    }

    /** Appends the items at the end. */
    public void addList(List add) throws SmartException {
        insert(add, model.size());
    }

    /** Inserts the items before the selected item, or at the end when none is selected. */
    public void addListOnSelected(List add) throws SmartException {
        int index = jList.getSelectedIndex();
        insert(add, index < 0 ? model.size() : index);
    }

    private void insert(List add, int index) throws SmartException {
        List toAdd = new ArrayList();
        for (Object o : add) {
            if (unique && (model.contains(o) || toAdd.contains(o))) {
                continue;
            }
            toAdd.add(o);
        }
        if (model.size() + toAdd.size() > max) {
            throw new SmartException("max " + max);
        }
        for (Object o : toAdd) {
            model.add(index++, o);
        }
        fireChange();
    }

    public void removeSelected() {
        int index = jList.getSelectedIndex();
        if (index >= 0) {
            model.remove(index);
            if (model.size() > 0) {
                jList.setSelectedIndex(Math.min(index, model.size() - 1));
            }
            fireChange();
        }
    }

    private void move(int delta) {
        int index = jList.getSelectedIndex();
        int to = index + delta;
        if (index < 0 || to < 0 || to >= model.size()) {
            return;
        }
        Object o = model.remove(index);
        model.add(to, o);
        jList.setSelectedIndex(to);
        fireChange();
    }

    public void addListSelectionListener(ListSelectionListener l) {
        listeners.add(l);
    }

    private void fireChange() {
        ListSelectionEvent e = new ListSelectionEvent(this, 0, Math.max(0, model.size() - 1), false);
        for (ListSelectionListener l : listeners) {
            l.valueChanged(e);
        }
    }
}
