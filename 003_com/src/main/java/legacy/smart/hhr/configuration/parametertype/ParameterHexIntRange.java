/*
 * A number between min and max, held in hex
 * text (CustomConfigurationFileFRS shows paramType 10 values converted to decimal).
 */
package legacy.smart.hhr.configuration.parametertype;

@SuppressWarnings("serial")
public class ParameterHexIntRange extends ParameterIntRange
{
   public ParameterHexIntRange()
   {
      setParamType(HEXINT_RANGE);
   }

   @Override
   protected int getRadix()
   {
      return 16;
   }
}
