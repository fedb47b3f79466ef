/*
 * A decimal value between min and max.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

@SuppressWarnings("serial")
public class ParameterIntRange extends SimpleParameter
{
   protected int min = 0;
   protected int max = Integer.MAX_VALUE;
   /** Factor from the stored value to the one shown (0 = shown as stored). */
   protected float scale = 0;

   public ParameterIntRange()
   {
      setParamType(INT_RANGE);
   }

   public int getMin()
   {
      return min;
   }

   public void setMin(int min)
   {
      this.min = min;
   }

   public int getMax()
   {
      return max;
   }

   public void setMax(int max)
   {
      this.max = max;
   }

   public float getScale()
   {
      return scale;
   }

   public void setScale(float scale)
   {
      this.scale = scale;
   }

   /** True when the text is a number (in this parameter's radix) between min and max. */
   public boolean isInRange(String value)
   {
      try
      {
         int v = Integer.parseInt(value.trim(), getRadix());
         return v >= min && v <= max;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   protected int getRadix()
   {
      return 10;
   }

   /**
    * The value as the device takes it, with as many digits as the default value: an editor's "2"
    * is sent as "02" when the default is "02".
    */
   @Override
   public String getActualValueForCmd()
   {
      String value = getActualValue();
      String def = getDefaultValue();
      if (value != null && def != null && value.length() < def.length() && value.matches("[0-9A-Fa-f]+"))
         return org.apache.commons.lang.StringUtils.leftPad(value, def.length(), '0');
      return value;
   }
}
