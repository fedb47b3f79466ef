/*
 * Used by Configuration.getAllParameters and ULE_AF: the
 * advanced formatting block, a pack whose internal parameters are SimpleParameters.
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.List;

import legacy.smart.hhr.configuration.PackParameter;

@SuppressWarnings("serial")
public class ParameterADV extends PackParameter
{
   public ParameterADV()
   {
      setParamType(ADV);
   }

   public List getInternalParam()
   {
      return getChildParameters();
   }
}
