/*
 * Keeps a check box and a UleParameter's actual value in step both ways. The box is ticked only
 * when the value is "1", and ticking or clearing it writes "1" or "0" back to the parameter.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import com.belnozo.utilities.Log;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;

import legacy.smart.hhr.ule.UleParameter;

public class JEditorUleBoolean extends JCheckBox{

	private final static String CLASS_NAME = JEditorUleBoolean.class.getSimpleName();

	UleParameter param;

	//======================================================================
	// COSTRUTTORI
	public JEditorUleBoolean(UleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorUleBoolean() {
	}

	public UleParameter getParam() {
		return param;
	}

	public void setParam(UleParameter _param) {
		param = _param;
		// Synced before the item listener exists, so this first setSelected does not write the
		// value straight back into the parameter.
		updateEditorValue();

		//rendo agganciato il parametro all'editor
		param.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});

		// setSelected calls from updateEditorValue also fire this listener, so an outside change
		// is echoed back as "1" or "0". Each setParam call adds another pair of listeners.
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				updateParamValue();
			}
		});

	}

	//==========================================================================

	private void updateEditorValue() {
		//aggiorno il valore del parametro nello specialeditor
		setSelected( param.getActualValue().equals("1") );

	}

	private void updateParamValue() {
		try {
			String vv = isSelected()?"1":"0";
			param.setActualValue(vv);
		} catch (Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());
		}
	}

}
