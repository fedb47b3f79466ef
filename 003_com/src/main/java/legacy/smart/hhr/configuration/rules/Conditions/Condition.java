/*
 * Used by Equation and Rule: the condition of a rule,
 * tested on the value of the parameter the rule belongs to. This base holds a list of values
 * and is true when the value is one of them; Equation tests an expression on other parameters.
 */
package legacy.smart.hhr.configuration.rules.Conditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;

public class Condition
{
   protected List<String> values = new ArrayList<String>();

   public boolean verifyCondition(String string)
   {
      return values.contains(string);
   }

   public void addValue(String string)
   {
      values.add(string);
   }

   /** Adds every value given for a parameter of the list (values keyed by parameter name). */
   public void addValueParamList(HashMap<String, Parameter> params, HashMap<String, String> values)
   {
      for (String name : params.keySet())
      {
         String v = values.get(name);
         if (v != null)
            addValue(v);
      }
   }
}
