/*
 * One entry of a parameter's value list, the
 * stored value (what goes to the device) with the text shown for it and an optional type tag.
 */
package legacy.smart.hhr.configuration;

import java.io.Serializable;

public class ViewValue implements Serializable
{
   private static final long serialVersionUID = 1L;

   private String value;
   private String view;
   private String type;

   public ViewValue()
   {
   }

   public ViewValue(String value, String view)
   {
      this.value = value;
      this.view = view;
   }

   public String getValue()
   {
      return value;
   }

   public void setValue(String value)
   {
      this.value = value;
   }

   public String getView()
   {
      return view;
   }

   public void setView(String view)
   {
      this.view = view;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   /** Combo boxes and lists show the view text. */
   @Override
   public String toString()
   {
      return view;
   }

   /** Equal when the stored values are equal. */
   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof ViewValue))
         return false;
      ViewValue other = (ViewValue) o;
      return value == null ? other.value == null : value.equals(other.value);
   }

   @Override
   public int hashCode()
   {
      return value == null ? 0 : value.hashCode();
   }
}
