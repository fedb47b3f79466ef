/*
 * Used by the barcode report and the XML compare: the ULE (user
 * label edit) script shown as one parameter.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

@SuppressWarnings("serial")
public class ParameterUle extends SimpleParameter
{
   public ParameterUle()
   {
      setParamType(ULE);
      setName("ULE");
      setCode("");
      setPostCode("");
   }
}
