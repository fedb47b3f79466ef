/*
 * Used by RemoteUtil and ParamsCommand: GETNONDEFAULTPARAMS lists the
 * parameters whose current value is not their default value.
 */
package legacy.smart.remote.command.report;

import legacy.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class NotDefaultParams extends ParamsCommand {

    public NotDefaultParams(Document document) {
        super(document);
    }

    @Override
    protected boolean testParam(Parameter param) {
        return param.isActualValueNotDefault();
    }
}
