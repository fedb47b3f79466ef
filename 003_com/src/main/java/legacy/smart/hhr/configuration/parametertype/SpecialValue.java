/*
 * Used by Parameter.addSecialValue: a value of a
 * parameter that has a meaning of its own (for example 0 = "disabled" on a range), with its text.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.ViewValue;

@SuppressWarnings("serial")
public class SpecialValue extends ViewValue
{
   public SpecialValue(String value, String view)
   {
      super(value, view);
   }
}
