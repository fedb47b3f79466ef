/*
 * Parameter.setActualValue calls verifyRule with
 * each new value: when the owner's value meets the condition the target parameters are enabled
 * (or disabled, for a rule with enable false), otherwise the opposite.
 */
package legacy.smart.hhr.configuration.rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.rules.Conditions.Condition;

public class Rule implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final Condition condition;
   private final boolean enable;
   private final List<Parameter> targets = new ArrayList<Parameter>();

   public Rule(Condition condition, boolean enable)
   {
      this.condition = condition;
      this.enable = enable;
   }

   public void addTarget(Parameter p)
   {
      targets.add(p);
   }

   public List<Parameter> getTargets()
   {
      return targets;
   }

   public void verifyRule(String value)
   {
      boolean met = condition.verifyCondition(value);
      for (Parameter p : targets)
         p.setEnableState(met == enable);
   }
}
