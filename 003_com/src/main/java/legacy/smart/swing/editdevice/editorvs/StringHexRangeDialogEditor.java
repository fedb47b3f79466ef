/*
 * A modal dialog where the user moves items from a fixed source list into the jmListOrder
 * component, then confirms or cancels. Construction goes through init. It stores the bounds and,
 * unless duplicates are allowed, strips repeats from the starting selection. It then builds the
 * source JList, the buttons and the form layout. It hooks enableDisableButton to jmListOrder
 * selection events and calls it after every add or remove, so OK stays enabled only while the
 * count meets the minimum. Once the dialog closes, callers read cancel and getListTo.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.smart.swing.component.JmListOrder;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class StringHexRangeDialogEditor extends JDialog {

  private static final String CLASS_NAME = StringHexRangeDialogEditor.class.getSimpleName();

  JmListOrder jmListOrder;
  List selected,listForView;
  JList list;
  int max = 0,min = 0;

  /**
   * Starts true and is set to false only by the OK button, so closing the window from its frame
   * leaves it true.
   */
  public boolean cancel = true;
  String field;

  JButton okButton, cancelButton, ltorOne, rtolOne;
  /**
   * When false, repeated items are removed from the starting selection and addSelected skips items
   * the ordered list already holds.
   */
  private boolean duplicate = true;

  JLabel jlWarning = new JLabel("");

  /**
   * Parents the dialog on the window ActiveWindowTracker reports, choosing the Frame or Dialog
   * constructor by that window's type.
   */
  static public StringHexRangeDialogEditor create(Component owner, List listForView, List selected, int max, int min, boolean _duplicate) {
    Window window = ActiveWindowTracker.findActiveWindow();

    StringHexRangeDialogEditor dialog;
    if (window instanceof Frame)
      dialog = new StringHexRangeDialogEditor((Frame)window, listForView, selected, max, min, _duplicate);
    else
      dialog = new StringHexRangeDialogEditor((Dialog)window, listForView, selected, max, min, _duplicate);

    return dialog;
  }

  public StringHexRangeDialogEditor(Dialog owner, List listForView, List selected, int max, int min, boolean _duplicate) {
    super(owner, true);
    init(listForView, selected, max, min, _duplicate);
  }

  public StringHexRangeDialogEditor(Frame frame, List listForView, List selected, int max, int min, boolean _duplicate) {
    super(frame, true);
    init(listForView, selected, max, min, _duplicate);
  }

  private void init(final List _listForView, List _selected, int max, int min, boolean _duplicate) {
    listForView = _listForView;
    this.max = max;
    this.min = min;
    this.duplicate = _duplicate;
    setResizable(true);
    setTitle(" edit" + (field == null ? "" : " " + field));

    initComponents();
    //============================= model for select items
    if (duplicate)
      selected = _selected;
    else {
      // Keeps the first occurrence of each element in order, comparing with equals through
      // contains; for example [A, B, A, C] becomes [A, B, C]. In this branch the caller's list is
      // left untouched, while with duplicate true it is handed on as is.
      selected = new ArrayList();
      for (Iterator it = _selected.iterator(); it.hasNext(); ) {
        Object elem = it.next();
        if (!selected.contains(elem))
          selected.add(elem);
      }
    }
    jmListOrder = new JmListOrder(selected);
    jmListOrder.setMin(min);
    jmListOrder.setMax(max);
    //============================= list for view
    list = new JList();
    // The JList gets a Vector copy of the source list, so later changes to listForView do not show
    // in it.
    list.setListData(new Vector(listForView));
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    list.setVisibleRowCount(-1);
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click adds the whole current selection, which the click's first press has
        // already set to the clicked row unless modifier keys extended it.
        if (e.getClickCount() == 2) {
          int index = list.locationToIndex(e.getPoint());
          if (index < 0)
            return;
          ListModel dlm = list.getModel();
          dlm.getElementAt(index);
          list.ensureIndexIsVisible(index);
          addSelected();
        }
      }
    });
    //============================= OK button
    okButton = new JButton(LRes.getString("OK_LABEL"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doAction(false);
      }
    });
    //============================= cancel button
    cancelButton = new JButton(LRes.getString("CANCEL_LABEL"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doAction(true);
      }
    });

    // okButton and cancelButton must exist before this call, because the layout places them in its
    // button bar.
    getContentPane().add(buildDefaultFormBuilderLayout(), BorderLayout.CENTER);

    // Sets the initial OK state for the starting selection; with min 3 and two preselected items,
    // OK starts disabled and the warning shows.
    enableDisableButton();

    jmListOrder.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        enableDisableButton();
      }
    });
  }

  /**
   * Records which button closed the dialog, then disposes it, which returns control to the caller
   * blocked in setVisible(true) on this modal dialog.
   */
  private void doAction(boolean _cancel) {
    cancel = _cancel;
    dispose();
  }

  public List getListTo() {
    return jmListOrder.getOrdered();
  }

  /**
   * Gathers the JList's selected values, drops any already in the ordered list when duplicate is
   * false, and passes the rest to jmListOrder.addList in selection order. For example, ordered [A,
   * B] and selected [B, C] with duplicate false gives [C]. Any exception is shown through
   * JException rather than thrown.
   */
  private void addSelected() {
    try {
      List listTo = getListTo();
      Object[] ss = list.getSelectedValues();
      List addList = new ArrayList();
      for (int i = 0; i < ss.length; i++) {
        if (duplicate || !listTo.contains(ss[i]))
          addList.add(ss[i]);
      }
      jmListOrder.addList(addList);
      enableDisableButton();
    }
    catch (Exception x) {
      JException.showException(x);
    }
  }

  /**
   * OK is enabled when getSelectedNum is at least getMin; otherwise the warning label shows the
   * LIST_EDITOR_MIN_WARNING pattern filled with the minimum. Only the minimum is checked here.
   */
  private void enableDisableButton() {
    boolean minOk = (jmListOrder.getSelectedNum() >= jmListOrder.getMin());
    okButton.setEnabled(minOk);
    if (minOk)
      jlWarning.setText(" ");
    else {
      // The number is turned into a String first so MessageFormat applies no digit grouping; 1000
      // stays 1000 rather than 1,000.
      Object[] arguments = {""+(jmListOrder.getMin())};
      String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_WARNING"), arguments);
      jlWarning.setText(text);
    }
  }

  private JComponent buildDefaultFormBuilderLayout() {

    ltorOne = new JButton(">");
    ltorOne.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        addSelected();
      }
    });

    rtolOne = new JButton("<");
    rtolOne.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jmListOrder.removeSelected();
        enableDisableButton();
      }
    });

    // Five columns: source list, gap, centred button column, gap, ordered list.
    FormLayout layout = new FormLayout("f:80dlu , 2dlu, c:50dlu, 2dlu, f:80dlu");
    DefaultFormBuilder builder = JUtil.getFormBuilder(layout, false);
    builder.setDefaultDialogBorder();
    CellConstraints cc = new CellConstraints();

    builder.append(new JLabel(), builder.getColumnCount());
    builder.append(new JLabel(LRes.getString("LIST_EDITOR_FROM")));
    builder.nextColumn(2);
    Object[] arguments = {""+min,""+max};
    String text = MessageFormat.format(LRes.getString("LIST_EDITOR_MIN_MAX"), arguments);
    builder.append(new JLabel(text));

    // The list row grows with the dialog, and its minimum height is the smaller of its preferred
    // height and 200 pixels.
    builder.appendRow(new RowSpec("f:min(p;200px):g"));
    builder.append(new JScrollPane(list));
    ButtonStackBuilder builderB = new ButtonStackBuilder();
    builderB.addGridded(new JLabel());
    builderB.addGridded(ltorOne);
    builderB.addRelatedGap();
    builderB.addGridded(rtolOne);
    builder.add(builderB.getPanel(), cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));
    builder.nextColumn();
    builder.nextColumn();
    builder.add(jmListOrder, cc.xywh(builder.getColumn(), builder.getRow(), 1, 1, "fill, fill"));

    builder.appendRow("p");
    builder.nextRow();
    // The warning goes in column 5, under the ordered list.
    builder.add(jlWarning, cc.xy(5, builder.getRow()));
    builder.nextRow();

    JPanel bPanel = ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
    builder.append(bPanel, builder.getColumnCount());
    return builder.getPanel();

  }

  /** Initializes the dialog window settings. */
  private void initComponents() {
    // Closing from the window frame disposes the dialog without touching cancel.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    pack();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    // Demo with source strings 0 to 24, the first 22 preselected, max 25, min 0 and duplicates
    // allowed; the process exits with status 1 after the dialog closes or after an error.
    try {
      UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
      JFrame jf = new JFrame();

      jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      List listForView = new ArrayList();
      for(int i=0;i<25;i++) listForView.add(""+i);
      List selected = new ArrayList();
      for(int i=0;i<22;i++) selected.add(""+i);

      StringHexRangeDialogEditor ed = new StringHexRangeDialogEditor(jf, listForView, selected, 25, 0, true);
      ed.pack();
      JUtil.locateOnScreenCenter(ed);
      ed.setVisible(true);
    } catch (HeadlessException ex) {
      Log.error(CLASS_NAME, ex.getMessage());
    } catch (UnsupportedLookAndFeelException ex) {
      Log.error(CLASS_NAME, ex.getMessage());
    }
    System.exit(1);
  }
}
