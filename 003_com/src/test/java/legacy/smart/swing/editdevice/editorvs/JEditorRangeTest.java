package legacy.smart.swing.editdevice.editorvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.NumberFormat;
import java.util.Locale;

import legacy.smart.hhr.configuration.parametertype.ParameterHexIntRange;
import legacy.smart.hhr.configuration.parametertype.ParameterIntRange;

import org.junit.jupiter.api.Test;

/** The range editors store the value the user typed, and only that. */
class JEditorRangeTest {

    /** A value typed with the digit grouping of the editor's locale (a space in French) is stored. */
    @Test
    void groupedValueIsStored() throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            ParameterHexIntRange param = new ParameterHexIntRange();
            param.setMax(0xFFFF);
            param.setActualValue("3E8");
            JEditorHexIntRange editor = new JEditorHexIntRange(param);
            editor.setText(NumberFormat.getIntegerInstance(Locale.FRANCE).format(1500));
            editor.commitEdit();
            assertEquals("5DC", param.getActualValue());
        } finally {
            Locale.setDefault(old);
        }
    }

    /** With a fractional view scale, a value set on the parameter stays as set. */
    @Test
    void valueSetOnParameterIsKept() {
        ParameterIntRange param = new ParameterIntRange();
        param.setMax(100);
        param.setScale(0.3f);
        param.setActualValue("1");
        new JEditorIntRange(param);
        param.setActualValue("5");
        assertEquals("5", param.getActualValue());
    }
}
