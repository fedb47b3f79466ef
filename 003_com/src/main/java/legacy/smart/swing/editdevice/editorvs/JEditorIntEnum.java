/*
 * Presents a ParameterIntEnum as a combo box of ViewValue items kept in sync with the parameter.
 * setParam may first install a custom renderer, then fills the model from the parameter's view
 * list and selects the current value. Finally it adds a parameter listener for "actualValue" and
 * an action listener that writes the chosen item's value back.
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
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorIntEnum extends JComboBox implements EditorInterface {

    private static final String CLASS_NAME = JEditorIntEnum.class.getSimpleName();
    ParameterIntEnum param;

    /**
     * Creates the combo box and binds it to the parameter in one step.
     */
    public JEditorIntEnum(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorIntEnum() {
    }

    @Override
    public SimpleParameter getParam() {
        return param;
    }

    @Override
    public void setParam(SimpleParameter _param) {
        param = (ParameterIntEnum) _param;
        String tabeRefName = param.getTableRefName();
        // Only parameters whose table reference name ends in "Color" get a ComboBoxRenderer built
        // from the parameter; a null name or any other suffix keeps the default renderer.
        if (tabeRefName != null) {
            boolean isColor = tabeRefName.endsWith("Color");
            if (isColor) {
                Log.info(CLASS_NAME, "color");
                ComboBoxRenderer renderer = new ComboBoxRenderer(param);
                setRenderer(renderer);
            }
        }
        Vector list = new Vector(param.getListForView());
        DefaultComboBoxModel model = new DefaultComboBoxModel(list);
        setModel(model);
        // The selection is set before the action listener exists, so the initial sync does not
        // write back.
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
            // A null or non-ViewValue selection throws inside the try and is only logged, leaving
            // the parameter unchanged.
            ViewValue vv = (ViewValue) this.getSelectedItem();
            param.setActualValue(vv.getValue());
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    @Override
    public void addMouseListener(MouseListener mouseListener) {
        // Registers the listener only on AbstractButton children present now; super is not called,
        // so the combo box itself gets none.
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component component = this.getComponent(i);
            if (component instanceof AbstractButton) {
                component.addMouseListener(mouseListener);
            }
        }
    }
}
