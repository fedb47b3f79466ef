/*
 * Edits a UleParameter as a right-aligned integer field limited to the parameter's min and max.
 * setParam builds an integer NumberFormatter and an inclusive IntRange from the bounds and loads
 * the current value. It then links the field's committed value to the parameter, and the
 * parameter's "value" back to the field. Typed text has its separators stripped, is parsed and is
 * range-checked before it is stored. Rejected text reverts to the stored value. The nested
 * converter maps strings to numbers for a ValueModel through a Format.
 */
package legacy.smart.swing.specialpanel.uleeditor;

import com.belnozo.utilities.Log;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorUleInt extends JFormattedTextField{

	private final static String CLASS_NAME = JEditorUleInt.class.getSimpleName();

	UleParameter param;

	NumberFormat integerFormat;

	/**
	 * Bounds copied from the parameter, used for the range check and for the warning text.
	 */
	private Integer minimum;
	private Integer maximum;

	IntRange intRange;

	//======================================================================
	// COSTRUTTORI
	public JEditorUleInt(UleParameter _param) {
		this();
		setParam(_param);
	}

	public JEditorUleInt() {
		setHorizontalAlignment(SwingConstants.RIGHT);

		// Width is fixed at 50 pixels for both the preferred and maximum size, while the default
		// height is kept.
		setPreferredSize( new Dimension(50,getPreferredSize().height) );
		setMaximumSize( new Dimension(50,getPreferredSize().height) );
	}

	public UleParameter getParam() {
		return param;
	}

	public void setParam(UleParameter _param) {
		param = _param;

		minimum = param.getMin();
		maximum = param.getMax();
		// ----- costruisco la view
		integerFormat = NumberFormat.getIntegerInstance();

		NumberFormatter intFormatter = new NumberFormatter(integerFormat);
		intFormatter.setFormat(integerFormat);
		// Inclusive range: with min 0 and max 100, both 0 and 100 pass and 101 is rejected.
		intRange = new IntRange(minimum, maximum);

		setFormatterFactory( new DefaultFormatterFactory(intFormatter ) );
		// ----- aggiorno il valore dell'editor
		updateEditorValue();

		//rendo agganciato il parametro all'editor
		addPropertyChangeListener("value",new PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				updateParamValue();
			}
		});

		param.addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateEditorValue();
			}
		} );


	}

	//==========================================================================

	private void updateEditorValue() {
		//aggiorno il valore del parametro nello specialeditor
		String v = param.getActualValue();

		// The stored string must parse as an Integer. Otherwise setNum reports the
		// NumberFormatException through JException, and the field keeps its previous value.
		setNum( v );

	}

	private void updateParamValue() {
		String text = getText();
		if( StringUtils.isNotBlank(text) ){
			try {
				// Removes grouping separators that the integer format may insert, so "1.234" and
				// "1,234" both become "1234" before parsing.
				text = StringUtils.replace(text, ".", "");
				text = StringUtils.replace(text, ",", "");
				text = StringUtils.replace(text, String.valueOf(((DecimalFormat) integerFormat).getDecimalFormatSymbols().getGroupingSeparator()), "");
				Integer valueI = Integer.valueOf(text);
				if( intRange.containsNumber(valueI)){
					param.setActualValue( text );
				} else {
					// MessageFormat arguments {0} to {3}: the typed text, the minimum, the maximum
					// and the value currently stored.
					Object[] arguments = {text,minimum,maximum,param.getActualValue()};
					String text2 = MessageFormat.format( LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments );
					ShowMessage.show( param.getNameLang(), text2, JOptionPane.WARNING_MESSAGE );
					setNum( param.getActualValue() );
				}
			} catch (NumberFormatException ex) {
				// Text that still fails to parse, such as "12a", reverts to the stored value
				// without a message.
				setNum( param.getActualValue() );
			}
		} else {
			// Blank text is never stored. The field shows the parameter's value again.
			setNum( param.getActualValue() );
		}
	}

	/**
	 * value is the value to show in the TextField.
	 */
	private void setNum( String value ){
		try {
			Integer valueI = Integer.valueOf(value);
			setValue(valueI);
		} catch (NumberFormatException ex) {
			JException.showException(ex);
		}
	}
	
	/**
	 * Lets a jgoodies ValueModel that holds strings be used as numbers: reads are parsed with the
	 * format, writes are formatted back. It does no range check.
	 */
	public static final class IntegerToStringConverter extends AbstractConverter {

        // Fields ****************************************************************

        /**
         * Holds the format used to format and parse text.
         */
        private final Format format;


        // Instance Creation ***************************************************

        /**
         * Constructs a <code>IntegerToStringConverter</code> for the given
         * subject ValueModel and the given <code>Format</code>.
         *
         * @param subject  the ValueModel of the subject
         * @param format   the format used to parse and format the subject String
         *
         * @throws NullPointerException if <code>format</code> is <code>null</code>
         */
        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null)
                throw new NullPointerException("The format must not be null.");
            this.format = format;
        }


        // Converting Behavior **************************************************

        /**
         * Try to convert the String into an Integer.
         * This converter uses the format applied to parse and format the subject
         * String. If the subject text can't be parsed, the subject value is
         * returned as a String.
         *
         * @param subjectValue  the subject value
         * @return the converted subject value
         */
        public Object convertFromSubject(Object subjectValue) {
                try {
                    // Expects a String subject value. If the text does not parse, for example
                    // "abc", the same text is returned instead of a number.
                    return format.parseObject((String) subjectValue);
                } catch (ParseException ex) {
                	Log.error(CLASS_NAME, ex.getMessage());
                    return "" + subjectValue;
                }
        }

        /**
         * Converts the given <code>subjectValue</code> to a String using the
         * format and sets the converted value to the subject.
         *
         * @param value  the value to be converted and set
         */
        public void setValue(Object value) {
            // A null value is ignored, so the subject keeps its previous value.
            if (value == null)
                return;

            try {
                subject.setValue(format.format(value));
            } catch (Exception ex) {

                Log.error(CLASS_NAME, ex.getMessage());
            }
        }

    }

}
