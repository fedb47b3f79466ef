/*
 * Presents a ParameterScanCode as a combo box of ViewValue items whose list, unlike the other
 * combo editors, can change at run time. setParam builds the model and selects the current value.
 * It then listens for three things: "actualValue" on the parameter reselects, "listForView"
 * rebuilds the model, and a user action writes the selected item's value back.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.belnozo.utilities.Log;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterScanCode;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorScanCode extends JComboBox implements EditorInterface {

    private static final String CLASS_NAME = JEditorScanCode.class.getSimpleName();
    ParameterScanCode param;

    @Override
    public SimpleParameter getParam() {
        return param;
    }

    @Override
    public void setParam(SimpleParameter _param) {
        // Call once per instance with a ParameterScanCode; the cast rejects other types and each
        // call adds three more listeners.
        param = (ParameterScanCode) _param;
        // The model must exist before updateEditorValue, so the stored value can be matched
        // against the list's items.
        updateListForView();
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });
        param.addPropertyChangeListener("listForView", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Replaces the whole model, then re-reads the selection from the parameter.
                updateListForView();
                updateEditorValue();
            }
        });
        this.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateParamValue();
            }
        });
    }

    private void updateListForView() {
        // Copies the parameter's list into a fresh Vector for a new DefaultComboBoxModel, so the
        // combo box never holds the parameter's own list object.
        Vector list = new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(list);
        setModel(model);
    }

    private void updateEditorValue() {
        setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue() {
        try {
            // A null or non-ViewValue selection is caught and logged, and the parameter keeps its
            // value.
            ViewValue vv = (ViewValue) this.getSelectedItem();
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    @Override
    public void addMouseListener(MouseListener mouseListener) {
        // Only AbstractButton children present at this call get the listener; the combo box itself
        // does not, since super is not called.
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
