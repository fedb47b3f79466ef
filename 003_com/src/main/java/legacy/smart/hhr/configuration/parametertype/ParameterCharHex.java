/*
 * One character held as its hex code.
 */
package legacy.smart.hhr.configuration.parametertype;

@SuppressWarnings("serial")
public class ParameterCharHex extends ParameterIntEnum
{
   public ParameterCharHex()
   {
      setParamType(CHAR_HEX);
   }
}
