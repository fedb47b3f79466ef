/*
 * Shows a UleParameter's enumerated choices in a combo box and keeps the selection and the
 * parameter's value matched. setParam loads the parameter's view list as the model and selects the
 * current view value. It then listens both ways: parameter "value" events reselect the entry, and
 * combo actions store the chosen ViewValue's value.
 */
package legacy.smart.swing.specialpanel.uleeditor;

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

import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.ule.UleParameter;

public class JEditorUleEnum extends JComboBox{

	private final static String CLASS_NAME = JEditorUleEnum.class.getSimpleName();

	UleParameter param;

	//======================================================================
	// COSTRUTTORI
	public JEditorUleEnum(UleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorUleEnum() {
	}

	public UleParameter getParam() {
		return param;
	}

	public void setParam(UleParameter _param) {
		param = _param;

		DefaultComboBoxModel cbm = new DefaultComboBoxModel(new Vector(param.getListForView()));
		setModel(cbm);

		// Runs before the action listener is added, so loading the current value does not
		// immediately write it back.
		updateEditorValue();

		//rendo agganciato il parametro all'editor
		param.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});

		// JComboBox fires actions for programmatic selection changes too. An outside value change
		// therefore reselects the entry and then sets the same value on the parameter again.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateParamValue();
			}
		});

	}

	//==========================================================================

	private void updateEditorValue() {
		//aggiorno il valore del parametro nello specialeditor
		setSelectedItem( param.getActualViewValue() );

	}

	private void updateParamValue() {
		try{
			ViewValue vv = (ViewValue)getSelectedItem();
			param.setActualValue( vv.getValue() );
		} catch( Exception ex ){
			Log.error( CLASS_NAME, ex.getMessage() );
		}
	}

	/**
	 * Attaches the listener to button children such as the drop-down arrow, not to the combo box,
	 * so clicks on the text area are not reported.
	 */
	@Override
	public void addMouseListener( MouseListener mouseListener ){
		int count = this.getComponentCount();
		for ( int i=0; i < count; i++ ) {
			Component component = this.getComponent( i );
			if ( component instanceof AbstractButton ) {
				component.addMouseListener( mouseListener );
			}
		}
	}

}
