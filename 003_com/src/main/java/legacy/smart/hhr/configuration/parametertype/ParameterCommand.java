/*
 * A command sent on its own, its values listed like an enumeration.
 */
package legacy.smart.hhr.configuration.parametertype;

@SuppressWarnings("serial")
public class ParameterCommand extends ParameterIntEnum
{
   public ParameterCommand()
   {
      setParamType(COMMAND);
   }
}
