/*
 * Edits a ParameterIntRange as an integer in a right-aligned field 50 pixels wide, with an
 * optional view scale between stored and shown values. setParam reads the bounds and scale,
 * installs a locale integer formatter and shows the stored value. It then syncs both ways:
 * "actualValue" changes on the parameter redraw the field, and "value" changes on the field are
 * unscaled, range-checked and stored back as a decimal string. Invalid or out-of-range input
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
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;
import legacy.smart.swing.editdevice.EditorInterface;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.util.JException;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;

public class JEditorIntRange extends JFormattedTextField implements EditorInterface {

    private static final String CLASS_NAME = JEditorIntRange.class.getSimpleName();
    ParameterIntRange param;
    NumberFormat integerFormat;
    private Integer minimum;
    private Integer maximum;
    /**
     * Taken from the parameter in setParam; a value of zero or below turns scaling off in both
     * directions.
     */
    private float viewScale;
    IntRange intRange;
    private boolean updatingEditor;

    public JEditorIntRange(SimpleParameter _param) {
        this();
        setParam(_param);
    }

    public JEditorIntRange() {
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
        param = (ParameterIntRange) _param;
        minimum = param.getMin();
        maximum = param.getMax();
        viewScale = param.getScale();
        this.integerFormat = NumberFormat.getIntegerInstance();
        NumberFormatter intFormatter = new NumberFormatter(this.integerFormat);
        intFormatter.setFormat(integerFormat);
        // Bounds are inclusive and are compared with the unscaled value, which is what would be
        // stored.
        intRange = new IntRange(minimum, maximum);
        this.setFormatterFactory(new DefaultFormatterFactory(intFormatter));
        // Runs before the "value" listener is registered, so the initial display does not write
        // back to the parameter.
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
        // The field shows the stored value multiplied by the view scale
        if (viewScale > 0) {
            // With scale 2, a stored "30" is shown as 60; Math.round takes the nearest int, so
            // fractional products are rounded.
            int scaled = Math.round(Integer.parseInt(text) * viewScale);
            text = ((Integer) scaled).toString();
        }
        updatingEditor = true;
        try {
            setNum(text);
        } finally {
            updatingEditor = false;
        }
    }

    private void updateParamValue() {
        if (updatingEditor) {
            return;
        }
        String text = getText();
        if (StringUtils.isNotBlank(text)) {
            try {
                // Removing ".", "," and the locale grouping separator strips the grouping the
                // locale formatter adds, so "1,200" parses as 1200.
                text = StringUtils.replace(text, ".", "");
                text = StringUtils.replace(text, ",", "");
                text = StringUtils.replace(text, String.valueOf(((DecimalFormat) integerFormat).getDecimalFormatSymbols().getGroupingSeparator()), "");
                if (viewScale > 0) {
                    // Dividing by the scale reverses the display conversion: with scale 2, a typed
                    // 70 becomes "35", and the range check below applies to 35.
                    int scaled = Math.round(Integer.parseInt(text) / viewScale);
                    text = ((Integer) scaled).toString();
                }
                Integer valueI = Integer.valueOf(text);
                if (intRange.containsNumber(valueI)) {
                    param.setActualValue(text);
                } else {
                    // The message receives the unscaled text and the stored value, not the values
                    // as displayed.
                    Object[] arguments = new Object[]{text, minimum, maximum, param.getActualValue()};
                    String message = MessageFormat.format(LRes.getString("PARAMETER_RANGE_MESSAGE_ERROR"), arguments);
                    ShowMessage.show(param.getNameLang(), message, JOptionPane.WARNING_MESSAGE);
                    updateEditorValue();
                }
            } catch (NumberFormatException ex) {
                updateEditorValue();
            }
        } else {
            updateEditorValue();
        }
    }

    private void setNum(String value) {
        try {
            // Parses in base 10; a non-numeric string shows the exception and leaves the field
            // value unchanged.
            Integer valueI = Integer.valueOf(value);
            this.setValue(valueI);
        } catch (NumberFormatException ex) {
            JException.showException(ex);
        }
    }

    /**
     * Bridges a string-holding ValueModel and a Format. Reads parse the subject's string, falling
     * back to the raw string on ParseException. Writes format the value into the subject, skip
     * null and log any failure.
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
}
