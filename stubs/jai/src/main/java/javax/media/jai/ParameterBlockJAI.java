/*
 * Stand-in for Java Advanced Imaging 1.1 (javax.media.jai / com.sun.media.jai.widget; Maven
 * Central has only a POM for jai_core). Only what part 003_com calls, done with ImageIO and
 * Java2D: the "ImageRead", "filestore" and "scale" operations.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Map;

/** Named parameters of an operation. */
public class ParameterBlockJAI extends ParameterBlock {
    private static final long serialVersionUID = 1L;
    private final String operationName;
    private final Map<String, Object> named = new HashMap<>();

    public ParameterBlockJAI(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public ParameterBlockJAI setParameter(String name, Object value) {
        named.put(name, value);
        return this;
    }

    public ParameterBlockJAI setParameter(String name, float value) {
        return setParameter(name, (Object) value);
    }

    public Object getObjectParameter(String name) {
        return named.get(name);
    }
}
