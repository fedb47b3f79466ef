/*
 * Used by RemoteUtil and ParamsCommand: GETMODIFIEDPARAMS lists the
 * parameters whose current value differs from the value read from the device, that is the changes
 * not yet written.
 */
package legacy.smart.remote.command.report;

import legacy.smart.hhr.configuration.Parameter;

import org.dom4j.Document;

public class ModifiedParamsCommand extends ParamsCommand {

    public ModifiedParamsCommand(Document document) {
        super(document);
    }

    @Override
    protected boolean testParam(Parameter param) {
        return param.isValueToWrite();
    }
}
