/*
 * Presents a ParameterCommand as a combo box of ViewValue items and keeps the two in sync in both
 * directions. setParam fills the model from the parameter's view list and selects the current
 * value. It then adds a parameter listener that reselects on "actualValue" changes, and an action
 * listener that writes the chosen item's value back.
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
import legacy.smart.hhr.configuration.parametertype.ParameterCommand;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorCommand extends JComboBox implements EditorInterface {

    private static final String CLASS_NAME = JEditorCommand.class.getSimpleName();
    ParameterCommand param;

    public JEditorCommand() {
    }

    @Override
    public SimpleParameter getParam() {
        return param;
    }

    @Override
    public void setParam(SimpleParameter _param) {
        // Call once per instance with a ParameterCommand: the cast fails for any other
        // SimpleParameter, and each call adds another pair of listeners.
        param = (ParameterCommand) _param;
        Vector list = new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(list);
        setModel(model);
        // The initial selection runs before the action listener is added, so it does not write the
        // value back to the parameter.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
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

    private void updateEditorValue() {
        setSelectedItem(param.getActualViewValue());
    }

    private void updateParamValue() {
        try {
            // A null selection or an item that is not a ViewValue throws inside the try; the
            // exception is logged and the parameter is left unchanged.
            Object sel = this.getSelectedItem();
            ViewValue vv = (ViewValue) sel;
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    @Override
    public void addMouseListener(MouseListener mouseListener) {
        // Only AbstractButton children present at this call get the listener; super is not called,
        // so the combo box itself never receives it.
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
