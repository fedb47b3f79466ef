/*
 * Parameter.setActualValue tries every RuleTest after a change and puts the old value back when
 * one fails. A RuleTest is a check that must hold after the
 * change, with the message shown when it does not. The check is a Condition on the actual value
 * of the parameter it names.
 */
package legacy.smart.hhr.configuration.rules;

import java.io.Serializable;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.rules.Conditions.Condition;

public class RuleTest implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final Parameter parameter;
   private final Condition condition;
   private final String message;

   public RuleTest(Parameter parameter, Condition condition, String message)
   {
      this.parameter = parameter;
      this.condition = condition;
      this.message = message;
   }

   public boolean test()
   {
      return condition.verifyCondition(parameter.getActualValue());
   }

   public String getMessage()
   {
      return message;
   }
}
