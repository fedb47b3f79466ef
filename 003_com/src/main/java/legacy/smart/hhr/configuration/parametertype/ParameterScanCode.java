/*
 * A key scan code chosen from a list.
 */
package legacy.smart.hhr.configuration.parametertype;

@SuppressWarnings("serial")
public class ParameterScanCode extends ParameterIntEnum
{
   public ParameterScanCode()
   {
      setParamType(SCANCODE);
   }
}
