/*
 * The advanced formatting block of museo
 * (text-command) devices.
 */
package legacy.smart.hhr.configuration.parametertype;

@SuppressWarnings("serial")
public class ParameterADVMuseo extends ParameterADV
{
   public ParameterADVMuseo()
   {
      setParamType(ADVMUSEO);
   }
}
