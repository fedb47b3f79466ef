/*
 * Makes the editors of editdevice.editorvs for the configuration page
 * of JFrameMain: getEditor gives the editor that fits a parameter's type, and setCommonAction adds
 * what every editor shares: it follows the parameter's enable state, its tool tip names the
 * parameter and its command, and its pop-up menu restores the default value.
 */
package legacy.smart.swing.editdevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterCharHex;
import legacy.smart.hhr.configuration.parametertype.ParameterCommand;
import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterScanCode;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.swing.editdevice.editorvs.JEditorBoolean;
import legacy.smart.swing.editdevice.editorvs.JEditorCharHex;
import legacy.smart.swing.editdevice.editorvs.JEditorCommand;
import legacy.smart.swing.editdevice.editorvs.JEditorHexIntRange;
import legacy.smart.swing.editdevice.editorvs.JEditorIntEnum;
import legacy.smart.swing.editdevice.editorvs.JEditorIntRange;
import legacy.smart.swing.editdevice.editorvs.JEditorScanCode;
import legacy.smart.swing.editdevice.editorvs.StringHexRangeDialogEditor;
import legacy.smart.util.LRes;

public class ParamEditorFactory {

    /** The editor of the parameter: a combo, check box or field by type, else a text field. */
    public static JComponent getEditor(SimpleParameter param) {
        EditorInterface editor;
        if ("boolean".equalsIgnoreCase(param.getType())) {
            editor = new JEditorBoolean();
        } else if (param instanceof ParameterIntEnum) {
            editor = new JEditorIntEnum();
        } else if (param instanceof ParameterIntRange) {
            editor = new JEditorIntRange();
        } else if (param instanceof ParameterHexIntRange) {
            editor = new JEditorHexIntRange();
        } else if (param instanceof ParameterCharHex) {
            editor = new JEditorCharHex();
        } else if (param instanceof ParameterCommand) {
            editor = new JEditorCommand();
        } else if (param instanceof ParameterScanCode) {
            editor = new JEditorScanCode();
        } else if (param instanceof ParameterStringHexRange) {
            return getStringHexRangeEditor((ParameterStringHexRange) param);
        } else {
            return getTextEditor(param);
        }
        editor.setParam(param);
        return (JComponent) editor;
    }

    /** A button showing the string; it opens the character picker of StringHexRangeDialogEditor. */
    private static JComponent getStringHexRangeEditor(final ParameterStringHexRange param) {
        final JButton jb = new JButton(param.getActualValue());
        jb.setHorizontalAlignment(JButton.LEFT);
        param.addPropertyChangeListener("actualValue", evt -> jb.setText(param.getActualValue()));
        jb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List all = new ArrayList();
                for (int i = 0; i < 256; i++) {
                    all.add(String.format("%02X", i));
                }
                List selected = new ArrayList();
                String value = param.getActualValue();
                for (int i = 0; value != null && i + 1 < value.length(); i += 2) {
                    selected.add(value.substring(i, i + 2).toUpperCase());
                }
                int max = param.getMaxLen() > 0 ? param.getMaxLen() : Integer.MAX_VALUE;
                StringHexRangeDialogEditor dialog = StringHexRangeDialogEditor.create(jb, all, selected, max, param.getMinLen(), true);
                dialog.pack();
                dialog.setLocationRelativeTo(jb);
                dialog.setVisible(true);
                if (!dialog.cancel) {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : dialog.getListTo()) {
                        sb.append(o);
                    }
                    param.setActualValue(sb.toString());
                }
            }
        });
        setCommonAction(param, jb);
        return jb;
    }

    /** A text field: Enter or leaving the field sets the value. */
    private static JComponent getTextEditor(final SimpleParameter param) {
        final JTextField jt = new JTextField(param.getActualValue(), 20);
        param.addPropertyChangeListener("actualValue", evt -> jt.setText(param.getActualValue()));
        jt.addActionListener(e -> param.setActualValue(jt.getText()));
        jt.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                if (!jt.getText().equals(param.getActualValue())) {
                    param.setActualValue(jt.getText());
                }
            }
        });
        setCommonAction(param, jt);
        return jt;
    }

    /** The behaviour every editor shares; see the class comment. */
    public static void setCommonAction(final SimpleParameter param, final JComponent editor) {
        editor.setEnabled(param.isEnableState());
        param.addPropertyChangeListener(Parameter.ENABLE_CHANGE, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                editor.setEnabled(param.isEnableState());
            }
        });
        String cmd = param.getCode() != null ? " [" + param.getCode() + "]" : "";
        editor.setToolTipText(param.getNameLang() + cmd);
        JPopupMenu popup = new JPopupMenu();
        JMenuItem restore = new JMenuItem(LRes.getString("ACT_RESTORE_DEFAULT.LABEL"));
        restore.addActionListener(e -> param.restoreDefault());
        popup.add(restore);
        editor.setComponentPopupMenu(popup);
    }
}
