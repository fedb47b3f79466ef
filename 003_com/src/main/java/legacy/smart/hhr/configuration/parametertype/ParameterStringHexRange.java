/*
 * A character string held as hex pairs, of
 * minLen to maxLen characters.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

@SuppressWarnings("serial")
public class ParameterStringHexRange extends SimpleParameter
{
   private int minLen = 0;
   private int maxLen = 0;

   public ParameterStringHexRange()
   {
      setParamType(STRING_HEXRANGE);
   }

   /** The length prefix of a value of n characters, two hex digits ("0C" for 12). */
   public String getLenS(int n)
   {
      return String.format("%02X", n);
   }

   public int getMinLen()
   {
      return minLen;
   }

   public void setMinLen(int minLen)
   {
      this.minLen = minLen;
   }

   public int getMaxLen()
   {
      return maxLen;
   }

   public void setMaxLen(int maxLen)
   {
      this.maxLen = maxLen;
   }
}
