/*
 * A check box bound both ways to a SimpleParameter whose actual value is the string "1" for
 * checked and anything else for unchecked. setParam first shows the current value, then adds
 * listeners so that changes to the parameter update the box and user toggles write "1" or "0"
 * back.
 */
package legacy.smart.swing.editdevice.editorvs;

import com.belnozo.utilities.Log;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;

public class JEditorBoolean extends JCheckBox implements EditorInterface {

    private static final String CLASS_NAME = JEditorBoolean.class.getSimpleName();
    SimpleParameter param;

    public JEditorBoolean(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorBoolean() {
        super();
        this.setBorderPainted(true);

    }

    public SimpleParameter getParam() {
        return param;
    }

    /**
     * The box is set before the item listener is added, so showing the initial value does not
     * write it back to the parameter.
     */
    public void setParam(SimpleParameter _param) {
        this.param = _param;

        // Setup editor;
        updateEditorValue();

        // Add defaults for all editor
        ParamEditorFactory.setCommonAction(this.param, this);


        // when param change, reflect the change to the editor;
        this.param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                JEditorBoolean.this.updateEditorValue();
            }
        });
        // when editor change, reflect the change to the param;
        this.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent itemEvent) {
                JEditorBoolean.this.updateParamValue();
            }
        });

    }

    private void updateEditorValue() {
        // Any value other than exactly "1", such as "0" or "true", leaves the box unchecked.
        boolean t = (this.param.getActualValue().equals("1")) ? true : false;
        this.setSelected(t);
    }

    private void updateParamValue() {
        try {
            String value = (this.isSelected()) ? "1" : "0";
            this.param.setActualValue(value);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());

        }
    }

}
