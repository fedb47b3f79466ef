/*
 * A combo box that edits a ParameterCharHex: its items are the parameter's view values, and
 * choosing one writes that item's value into the parameter. A change to the parameter's
 * "actualValue" selects the matching view value again. Mouse listeners are attached to the combo's
 * button children instead of to the combo itself.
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
import legacy.smart.hhr.configuration.parametertype.ParameterCharHex;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorCharHex extends JComboBox implements EditorInterface {

    private static final String CLASS_NAME = JEditorCharHex.class.getSimpleName();
    ParameterCharHex param;

    public JEditorCharHex(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    /**
     * The action listener is added here, before any model exists. Selection changes made later by
     * setModel or updateEditorValue can therefore also reach updateParamValue and write the
     * current item back.
     */
    public JEditorCharHex() {
        this.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                JEditorCharHex.this.updateParamValue();
            }
        });
    }

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * The cast requires a ParameterCharHex, otherwise ClassCastException is thrown. The model is
     * built before updateEditorValue so that the item to select is already in the list.
     */
    public void setParam(SimpleParameter _param) {
        this.param = (ParameterCharHex) _param;

        Vector v = new Vector(this.param.getListForView());
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(v);
        this.setModel(cbm);

        // Setup editor;
        updateEditorValue();

        // Add defaults for all editor
        ParamEditorFactory.setCommonAction(this.param, this);


        // when param change, reflect the change to the editor;
        this.param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                JEditorCharHex.this.updateEditorValue();
            }
        });
        // when editor change, reflect the change to the param;
        this.addPropertyChangeListener("value", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                JEditorCharHex.this.updateParamValue();
            }
        });

    }

    private void updateEditorValue() {
        // A non-editable combo box looks the value up among its model's items, so
        // getActualViewValue must equal one of the listed view values for the selection to change.
        this.setSelectedItem(this.param.getActualViewValue());
    }

    private void updateParamValue() {
        try {
            // With no selection this is null, and the NullPointerException from getValue is caught
            // and logged, like a rejected value.
            ViewValue vv = (ViewValue) this.getSelectedItem();
            this.param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    // forwards mouse listeners to the button children of the comboBox;
    @Override
    public void addMouseListener(MouseListener mouseListener) {
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
