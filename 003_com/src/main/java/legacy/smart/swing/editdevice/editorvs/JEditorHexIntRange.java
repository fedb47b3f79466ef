/*
 * Edits a ParameterHexIntRange whose stored value is a hexadecimal string, showing and accepting
 * it as a decimal integer in a right-aligned field 50 pixels wide. setParam reads the min and max
 * bounds, installs a locale integer formatter and shows the stored value. It then listens both
 * ways: parameter "actualValue" changes redraw the field, and field "value" changes are parsed,
 * range-checked in decimal and stored back as upper-case hex. Out-of-range or unparseable input
 * restores the stored value.
 */
package legacy.smart.swing.editdevice.editorvs;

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
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorHexIntRange extends JFormattedTextField implements EditorInterface {

    private static final String CLASS_NAME = JEditorHexIntRange.class.getSimpleName();
    ParameterHexIntRange param;
    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    /**
     * Inclusive bounds built from minimum and maximum in setParam; the typed decimal value is
     * checked against them.
     */
    IntRange intRange;

    /**
     * Sets up the field and binds it to the parameter in one step.
     */
    public JEditorHexIntRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorHexIntRange() {
        this.setHorizontalAlignment(JFormattedTextField.RIGHT);
        this.setPreferredSize(new Dimension(50, this.getPreferredSize().height));
        this.setMaximumSize(new Dimension(50, this.getPreferredSize().height));
    }

    @Override
    public SimpleParameter getParam() {
        return param;
    }

    @Override
    public void setParam(SimpleParameter _param) {
        param = (ParameterHexIntRange) _param;
        minimum = param.getMin();
        maximum = param.getMax();
        this.integerFormat = NumberFormat.getIntegerInstance();
        NumberFormatter intFormatter = new NumberFormatter(this.integerFormat);
        intFormatter.setFormat(integerFormat);
        intRange = new IntRange(minimum, maximum);
        this.setFormatterFactory(new DefaultFormatterFactory(intFormatter));
        // The field is filled before the "value" listener is added, so this first setValue does
        // not trigger updateParamValue.
        updateEditorValue();
        ParamEditorFactory.setCommonAction(param, this);
        param.addPropertyChangeListener("actualValue", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateEditorValue();
            }
        });

        this.addPropertyChangeListener("value", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateParamValue();
            }
        });
    }

    private void updateEditorValue() {
        String text = param.getActualValue();
        setNum(text);
    }

    private void updateParamValue() {
        // Reads the displayed text and strips ".", "," and the locale grouping separator so grouping is gone
        // before parsing in base 10. For example "1,024" becomes 1024 and is stored as "400".
        // Blank text simply restores the stored value.
        String text = getText();
        if (StringUtils.isNotBlank(text)) {
            try {
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");
                text = StringUtils.replace(text, String.valueOf(((DecimalFormat) integerFormat).getDecimalFormatSymbols().getGroupingSeparator()), "");
                Integer valueI = Integer.parseInt(text, 10);
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(Integer.toHexString(valueI).toUpperCase());
                } else {
                    // The last argument is the stored hex value converted to decimal, so the
                    // message shows the current value in the same base the user types.
                    Object[] arguments = new Object[]{text, minimum, maximum, "" + Integer.parseInt(param.getActualValue(), 16)};
                    String message = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
                    ShowMessage.show(param.getNameLang(), message, JOptionPane.WARNING_MESSAGE);
                    // Writing back the stored value after the warning keeps the field from holding
                    // an out-of-range number.
                    setNum(param.getActualValue());
                }
            } catch (NumberFormatException ex) {
                setNum(param.getActualValue());
            }
        } else {
            setNum(param.getActualValue());
        }
    }

    // The parameter holds a hex string; the field shows it in decimal
    private void setNum(String value) {
        try {
            // A stored value such as "1F" is shown as 31; if it is not valid hex, the exception is
            // shown and the field keeps its previous value.
            Integer valueI = Integer.parseInt(value, 16);
            this.setValue(valueI);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }

    /**
     * Adapts a ValueModel holding strings to a Format. Reading parses the subject's string and
     * falls back to the string itself on ParseException. Writing formats the value into the
     * subject, ignores null and logs failures.
     */
    public static final class IntegerToStringConverter extends AbstractConverter {

        private final Format format;

        public IntegerToStringConverter(ValueModel subject, Format format) {
            super(subject);
            if (format == null) {
                throw new NullPointerException("The format must not be null.");
            }
            this.format = format;
        }

        @Override
        public Object convertFromSubject(Object subjectValue) {
            try {
                return this.format.parseObject((String) subjectValue);
            } catch (ParseException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                return "" + subjectValue;
            }
        }

        @Override
        public void setValue(Object value) {
            if (value == null) {
                return;
            }
            try {
                subject.setValue(this.format.format(value));
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
    }

    /**
     * Prints the upper-case hex form of a decimal string, the same conversion updateParamValue
     * uses; "10" gives "A".
     */
    public static void main(String[] args) throws Exception {
        String text = "10";
        Integer i = Integer.parseInt(text, 10);
        Log.info(CLASS_NAME, Integer.toHexString(i).toUpperCase());
    }
}
