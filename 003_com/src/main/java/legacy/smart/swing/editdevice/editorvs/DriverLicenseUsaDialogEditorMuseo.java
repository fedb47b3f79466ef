/*
 * A modal Swing dialog for picking and ordering driver-licence fields: two keyed groups of data
 * fields and a list of separators appear on the left, and the chosen sequence is built in a
 * JmListOrder on the right. Items move across by double-clicking or by the ">" button, which
 * always take from whichever left list last had a single click. Both the OK button and a warning
 * label follow the JmListOrder's count against its minimum. When the dialog closes, the caller
 * reads the public cancel flag and then takes the ordered result from getListTo.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.swing.component.JmListOrder;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

/**
 * The fields are filled once by init. jListFromSelected is the shared pointer that the click
 * handlers set and that addSelected reads.
 */
public class DriverLicenseUsaDialogEditorMuseo extends javax.swing.JDialog {

    private static final String CLASS_NAME = DriverLicenseUsaDialogEditorMuseo.class.getSimpleName();
    private JmListOrder jmListOrder;
    private List selected;
    private Map listForViewTop;
    private Map listForViewTop2;
    private List listForViewBotton;
    private JList jListFromTop;
    private JList jListFromTop2;
    private JList jListFromBotton;
    private JList jListFromSelected;
    int max = 0;
    int min = 0;
    /**
     * This starts as true and only the OK button sets it to false, so closing the window through
     * its frame or with Cancel both leave it true.
     */
    public boolean cancel = true;
    String field;
    JButton okButton;
    JButton cancelButton;
    JButton ltorOne;
    JButton rtolOne;
    private boolean duplicate = true;
    JLabel jlWarning = new JLabel("");

    /**
     * Picks the constructor from the type of the active window: a Frame becomes the owner
     * directly, and any other window is cast to Dialog. The active window must therefore be a
     * Frame or a Dialog, or the cast throws ClassCastException.
     */
    public static DriverLicenseUsaDialogEditorMuseo create(Component owner, Map listForViewTop, Map listForViewTop2, List listForViewBotton, List selected,
            int max, int min, boolean _duplicate) {
        Window window = ActiveWindowTracker.findActiveWindow();
        DriverLicenseUsaDialogEditorMuseo dialog;
        if (window instanceof Frame) {
            dialog = new DriverLicenseUsaDialogEditorMuseo((Frame) window, listForViewTop, listForViewTop2, listForViewBotton, selected, max, min, _duplicate);
        } else {
            dialog = new DriverLicenseUsaDialogEditorMuseo((Dialog) window, listForViewTop, listForViewTop2, listForViewBotton, selected, max, min, _duplicate);
        }
        return dialog;
    }

    /** Creates a new modal editor dialog */
    public DriverLicenseUsaDialogEditorMuseo(java.awt.Dialog owner, Map listForViewTop, Map listForViewTop2, List listForViewBotton, List selected,
            int max, int min, boolean _duplicate) {
        super(owner, true);
        init(listForViewTop, listForViewTop2, listForViewBotton, selected, max, min, _duplicate);
    }

    /** Creates a new modal editor dialog */
    public DriverLicenseUsaDialogEditorMuseo(java.awt.Frame frame, Map listForViewTop, Map listForViewTop2, List listForViewBotton, List selected,
            int max, int min, boolean _duplicate) {
        super(frame, true);
        init(listForViewTop, listForViewTop2, listForViewBotton, selected, max, min, _duplicate);
    }

    /**
     * Stores the inputs and builds all the components. The order matters: the source lists must
     * exist before buildDefaultFormBuilderLayout, and the OK button must exist before the first
     * enableDisableButton call.
     */
    private void init(Map _listForViewTop, Map _listForViewTop2, List _listForViewBotton, List _selected,
            int max, int min, boolean _duplicate) {
        this.listForViewTop = _listForViewTop;
        this.listForViewTop2 = _listForViewTop2;
        this.listForViewBotton = _listForViewBotton;
        this.max = max;
        this.min = min;
        this.duplicate = _duplicate;

        setResizable(true);
        setTitle(" " + LRes.getString("EDIT_LABEL") + (this.field == null ? "" : " " + this.field));

        // This packs before the content pane is filled, so callers need to pack again after
        // construction, as main does.
        initComponents();

        // With duplicates allowed, the caller's own list object goes to JmListOrder. Otherwise a
        // new list keeps only the first occurrence of each element by equals, so [A, B, A] becomes
        // [A, B].
        if (duplicate) {
            selected = _selected;
        } else {
            selected = new ArrayList();
            Object elem;
            for (Iterator it = _selected.iterator(); it.hasNext();) {
                elem = it.next();
                if (!this.selected.contains(elem)) {
                    this.selected.add(elem);
                }
            }
        }
        jmListOrder = new JmListOrder(this.selected);
        jmListOrder.setMin(min);
        jmListOrder.setMax(max);
        jmListOrder.setUnique(!duplicate);
        jmListOrder.getJList().setCellRenderer(new SelectedFieldListCellRenderer());

        // Only the map values are shown, in the map's iteration order; the keys are never used
        // here.
        jListFromTop = new JList();
        jListFromTop.setCellRenderer(new DriverFieldListCellRenderer());
        jListFromTop.setListData(new Vector(_listForViewTop.values()));
        jListFromTop.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromTop.setVisibleRowCount(-1);
        jListFromTop.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click makes this list the source for the next add and clears the other
                // two, so only one source holds a selection at a time. A double click adds the
                // current selection straight away.
                if (e.getClickCount() == 1) {
                    jListFromSelected = jListFromTop;
                    jListFromTop2.clearSelection();
                    jListFromBotton.clearSelection();
                }
                if (e.getClickCount() == 2) {
                    int index = jListFromTop.locationToIndex(e.getPoint());
                    jListFromTop.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });



        jListFromTop2 = new JList();
        jListFromTop2.setCellRenderer(new DriverFieldListCellRenderer());
        jListFromTop2.setListData(new Vector(_listForViewTop2.values()));
        jListFromTop2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromTop2.setVisibleRowCount(-1);
        jListFromTop2.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    jListFromSelected = jListFromTop2;
                    jListFromTop.clearSelection();
                    jListFromBotton.clearSelection();
                }
                if (e.getClickCount() == 2) {
                    int index = jListFromTop2.locationToIndex(e.getPoint());
                    jListFromTop2.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });


        // Unlike the two upper lists, this separator list keeps the default renderer, so its items
        // are never shown in bold.
        jListFromBotton = new JList();
        jListFromBotton.setListData(new Vector(_listForViewBotton));
        jListFromBotton.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jListFromBotton.setVisibleRowCount(-1);
        jListFromBotton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    Log.info(CLASS_NAME, "jListFromBotton mouseClicked 1");
                    jListFromSelected = jListFromBotton;
                    jListFromTop.clearSelection();
                    jListFromTop2.clearSelection();
                } else if (e.getClickCount() == 2) {
                    Log.info(CLASS_NAME, "jListFromBotton mouseClicked 2");
                    int index = jListFromBotton.locationToIndex(e.getPoint());
                    jListFromBotton.ensureIndexIsVisible(index);
                    addSelected();
                }
            }
        });

        // Until the user clicks a list, the ">" button takes its items from the first data list.
        jListFromSelected = jListFromTop;

        this.okButton = new JButton(LRes.getString("OK_LABEL"));
        this.okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doAction(false);
            }
        });

        this.cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
        this.cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doAction(true);
            }
        });
        getContentPane().add(buildDefaultFormBuilderLayout(), "Center");
        // The first call sets the OK state and the warning for the initial selection, for example
        // with min 1 and an empty list.
        enableDisableButton();

        // listener to jmList;
        jmListOrder.addListSelectionListener(new ListSelectionListener() {

            // The two data lists are repainted because DriverFieldListCellRenderer shows chosen
            // items in bold and reads getListTo on every paint. Events with getValueIsAdjusting
            // true are skipped, so the work runs once per finished selection.
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    enableDisableButton();
                    jListFromTop.validate();
                    jListFromTop.repaint();
                    jListFromTop2.validate();
                    jListFromTop2.repaint();
                }
            }
        });
    }

    /**
     * Stores whether the dialog was cancelled, then disposes of it; with a modal dialog this
     * returns control to the code that called setVisible.
     */
    private void doAction(boolean _cancel) {
        this.cancel = _cancel;
        this.dispose();
    }

    /**
     * Returns the current order whether or not the user cancelled, so callers must check cancel
     * first.
     */
    public List getListTo() {
        return jmListOrder.getOrdered();
    }

    /** add selected to selected jmListOrder */
    private void addSelected() {
        // Any limits on adding are left to JmListOrder. Exceptions it throws, for example from
        // going over its maximum, are shown to the user through JException instead of propagating
        // out of the event handler.
        try {
            // get selected
            Object[] ss = jListFromSelected.getSelectedValues();
            List addList = new ArrayList();
            for (int i = 0; i < ss.length; i++) {
                addList.add(ss[i]);
            }
            jmListOrder.addListOnSelected(addList);
            enableDisableButton();
        } catch (Exception x) {
            JException.showException(x);
        }

    }

    /**
     * OK is enabled only when the chosen count reaches the minimum. For example, with min 3 and 2
     * items chosen, OK is disabled and LIST_EDITOR_MIN_WARNING is formatted with "3".
     */
    private void enableDisableButton() {
        boolean minOk = jmListOrder.getSelectedNum() >= jmListOrder.getMin();
        this.okButton.setEnabled(minOk);
        if (minOk) {
            jlWarning.setText(" ");
        } else {

            Object[] arguments = {"" + this.jmListOrder.getMin()};
            String text = java.text.MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"), arguments);
            jlWarning.setText(text);

        }
    }

    /**
     * Builds a five-column form: source lists on the left, a 50dlu centred button column, and the
     * JmListOrder on the right. Rows follow for the header, the lists, the warning and the
     * OK/Cancel bar.
     */
    private JComponent buildDefaultFormBuilderLayout() {
        this.ltorOne = new JButton(">");
        this.ltorOne.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                addSelected();
            }
        });

        this.rtolOne = new JButton("<");
        this.rtolOne.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jmListOrder.removeSelected();
                enableDisableButton();
            }
        });

        //  use preferred size;
        int st = jListFromTop.getPreferredSize().width;
        int sb = jListFromBotton.getPreferredSize().width;
        // Both outer columns get the same pixel width, taken from the wider of the first data list
        // and the separator list plus 30. For example, widths of 170 and 120 give 200px columns.
        int s = Math.max(st, sb) + 30;
        FormLayout layout = new FormLayout("f:" + s + "px , 2dlu, c:50dlu, 2dlu, f:" + s + "px");
        DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        // An empty label spans all columns as the first row, before the header labels.
        builder.append(new JLabel(), builder.getColumnCount());
        builder.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD")));
        builder.nextColumn(2);

        // The header shows the allowed range; min 0 and max 25 are formatted into
        // LIST_EDITOR_MIN_MAX as "0" and "25".
        Object[] arguments = {"" + min, "" + max};
        String text = java.text.MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"), arguments);
        builder.append(new JLabel(text));
        builder.appendRow(new RowSpec("f:600px:g"));

        // column of three scrollPanels;
        FormLayout layoutS = new FormLayout("f:min(p;200px):g", "f:min(p;200px):g, p,f:min(p;200px):g, p, f:min(p;200px):g");
        DefaultFormBuilder builderS = JUtil.getFormBuilder(layoutS, false);
        JScrollPane spT = new JScrollPane(jListFromTop);
        builderS.append(spT);
        builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_DATA_FIELD2")));
        JScrollPane spT2 = new JScrollPane(jListFromTop2);
        builderS.append(spT2);
        builderS.append(new JLabel(LRes.getString("DRIVER_LICENSES_SEPARATOR_FIELD")));
        JScrollPane spB = new JScrollPane(jListFromBotton);
        builderS.append(spB);

        builder.append(builderS.getPanel());

        ButtonStackBuilder builderB = new ButtonStackBuilder();
        // An empty gridded label sits above ">" so that the button does not sit flush with the top
        // of the stack.
        builderB.addGridded(new JLabel());

        builderB.addGridded(ltorOne);
        builderB.addRelatedGap();
        builderB.addGridded(rtolOne);

        builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));
        builder.nextColumn();
        builder.nextColumn();
        builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));

        // add extra row for text help;
        builder.appendRow("p");
        builder.nextRow();
        // The warning goes in column 5, under the JmListOrder, in the extra row added just above.
        builder.add(jlWarning, cc.xy(5, builder.getRow()));
        builder.nextRow();

        javax.swing.JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(this.okButton, this.cancelButton);
        builder.append(bPanel, builder.getColumnCount());
        return builder.getPanel();

    }

    /** Initializes the dialog's close operation and size. */
    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        try {
            javax.swing.UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());

            javax.swing.JFrame jf = new javax.swing.JFrame();
            jf.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

            // Example for listForViewTop;
            Map listForViewTop = new LinkedHashMap();
            for (int i = 0; i < 25; i++) {
                ViewValue vv = new ViewValue();
                vv.setValue(i + "dataValue dataValue dataValue");
                vv.setView(i + "dataView dataView dataView dataView");
                // Type "02" marks data fields, which SelectedFieldListCellRenderer draws in bold;
                // the separators below use "01".
                vv.setType("02");
                listForViewTop.put(vv.getValue(), vv);
            }
            // Example for listForViewTop2;
            Map listForViewTop2 = new LinkedHashMap();
            for (int i = 0; i < 25; i++) {
                ViewValue vv = new ViewValue();
                vv.setValue(i + "dataValue2 dataValue ");
                vv.setView(i + "dataView2 dataView ");
                vv.setType("02");
                listForViewTop2.put(vv.getValue(), vv);
            }
            // Example for listForViewBotton;
            List listForViewBotton = new ArrayList();
            for (int i = 0; i < 25; i++) {
                ViewValue vv = new ViewValue();
                vv.setValue(i + "sepValue sepValue");
                vv.setView(i + "sepView sepView ");
                vv.setType("01");
                listForViewBotton.add(vv);
            }
            // example for already selected;
            List selected = new ArrayList();
            for (int i = 0; i < 4; i++) {
                ViewValue vv = new ViewValue();
                vv.setType("01");
                if (i % 2 == 0) {
                    vv.setValue(i + "dataValue");
                    vv.setView(i + "dataView");
                } else {
                    vv.setValue(i + "sepValue");
                    vv.setView(i + "sepView");
                }
                selected.add(vv);
            }


            DriverLicenseUsaDialogEditorMuseo ed = new DriverLicenseUsaDialogEditorMuseo(jf, listForViewTop, listForViewTop2, listForViewBotton, selected, 25, 0, true);
            // setVisible blocks because the dialog is modal, so getListTo runs only after the
            // dialog has been closed.
            ed.pack();
            JUtil.locateOnScreenCenter(ed);
            ed.setVisible(true);
            List result = ed.getListTo();
            Log.info(CLASS_NAME, "result: " + result);
            System.exit(1);
        } catch (java.awt.HeadlessException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } catch (UnsupportedLookAndFeelException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        // This is reached only when one of the two exceptions above was caught, because the try
        // block ends with its own exit.
        System.exit(1);
    }

    // renderer for the item input;
    class DriverFieldListCellRenderer implements ListCellRenderer {

        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        Font boldLabelFont = new Font(defaultRenderer.getFont().getName(), Font.BOLD, defaultRenderer.getFont().getSize());

        public DriverFieldListCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            List listTo = getListTo();
            if (listTo.contains(value)) { // already chosen fields are shown in bold;
                renderer.setFont(boldLabelFont);
            }

            return renderer;
        }
    }

    /**
     * Draws the chosen list, putting "02" items in bold. The cast requires every item in the
     * chosen list to be a ViewValue.
     */
    class SelectedFieldListCellRenderer implements ListCellRenderer {

        protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
        Font boldLabelFont = new Font(defaultRenderer.getFont().getName(), Font.BOLD, defaultRenderer.getFont().getSize());

        public SelectedFieldListCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            ViewValue vv = (ViewValue) value;
            if (vv.getType().equalsIgnoreCase("02")) { // data fields are shown in bold;
                renderer.setFont(boldLabelFont);
            }

            return renderer;
        }
    }
}
