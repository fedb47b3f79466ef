/*
 * Binds a combo box to a UleParameter that offers a fixed list of choices. The parameter's current
 * view value is selected on load and again on every "value" change. Picking an entry writes that
 * entry's underlying value back to the parameter. Entries are expected to be ViewValue objects,
 * each holding a shown item and its stored value.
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

public class JEditorUleChar extends JComboBox{

	private final static String CLASS_NAME = JEditorUleChar.class.getSimpleName();

	UleParameter param;

	//======================================================================
	// COSTRUTTORI
	public JEditorUleChar(UleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorUleChar() {
	}

	public UleParameter getParam() {
		return param;
	}

	public void setParam(UleParameter _param) {
		param = _param;

		// The model is filled once from getListForView. Choices the parameter gains later are not
		// shown until setParam runs again.
		DefaultComboBoxModel cbm = new DefaultComboBoxModel(new Vector(param.getListForView()));
		setModel(cbm);

		updateEditorValue();

		//rendo agganciato il parametro all'editor
		param.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		});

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
			// A null selection or an entry that is not a ViewValue throws here. The exception is
			// only logged, and the parameter keeps its old value.
			ViewValue vv = (ViewValue)getSelectedItem();
			param.setActualValue( vv.getValue() );
		} catch( Exception ex ){
			Log.error( CLASS_NAME, ex.getMessage() );
		}
	}

	/**
	 * Mouse listeners go only to AbstractButton children, such as the arrow button, and never to
	 * the combo box itself. If there are no children yet, the listener is dropped.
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
