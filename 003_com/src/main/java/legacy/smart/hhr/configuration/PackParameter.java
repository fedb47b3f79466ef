/*
 * Used by Device, ULE_AF, ConfigurationRW and the barcode
 * report: a group of child parameters written together, bracketed by a pre and a post command
 * (Device.formatCmd sends preCmd, each enabled child's command, then postCmd). The pack has no
 * value of its own: its values are the children's, joined by spaces, and it is to be written when
 * any child is.
 */
package legacy.smart.hhr.configuration;

import java.util.Iterator;

@SuppressWarnings("serial")
public class PackParameter extends Parameter
{
   private String preCmd = "";
   private String postCmd = "";

   public String getPreCmd()
   {
      return preCmd;
   }

   public void setPreCmd(String preCmd)
   {
      this.preCmd = preCmd == null ? "" : preCmd;
   }

   public String getPostCmd()
   {
      return postCmd;
   }

   public void setPostCmd(String postCmd)
   {
      this.postCmd = postCmd == null ? "" : postCmd;
   }

   private String join(int which)
   {
      StringBuilder sb = new StringBuilder();
      for (Iterator it = childParameters.iterator(); it.hasNext();)
      {
         Parameter p = (Parameter) it.next();
         String v = which == 0 ? p.getDefaultValue() : which == 1 ? p.getDeviceValue() : p.getActualValue();
         if (sb.length() > 0)
            sb.append(' ');
         sb.append(v);
      }
      return sb.toString();
   }

   @Override
   public String getDefaultValue()
   {
      return join(0);
   }

   @Override
   public String getDeviceValue()
   {
      return join(1);
   }

   @Override
   public String getActualValue()
   {
      return join(2);
   }

   /** A read value "code+value" is handed to the child whose command code it starts with. */
   @Override
   public void setReadValue(String value)
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
      {
         Parameter p = (Parameter) it.next();
         if (value != null && value.startsWith(p.getCmdCode()))
         {
            p.setReadValue(value);
            return;
         }
      }
   }

   @Override
   public void setDeviceValue(String value)
   {
   }

   @Override
   public void setActualValue(String value)
   {
   }

   @Override
   public void restoreDefault()
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
         ((Parameter) it.next()).restoreDefault();
   }

   @Override
   public boolean isValueToWrite()
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
         if (((Parameter) it.next()).isValueToWrite())
            return true;
      return false;
   }

   @Override
   public boolean isDeviceValueNotDefault()
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
         if (((Parameter) it.next()).isDeviceValueNotDefault())
            return true;
      return false;
   }

   @Override
   public boolean isActualValueNotDefault()
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
         if (((Parameter) it.next()).isActualValueNotDefault())
            return true;
      return false;
   }

   /**
    * True when a child that is enabled has a value other than its default (the barcode report
    * prints such a pack).
    */
   public boolean isActualValueNotDefaultAndEnable()
   {
      for (Iterator it = childParameters.iterator(); it.hasNext();)
      {
         Parameter p = (Parameter) it.next();
         if (p.isEnableState() && p.isActualValueNotDefault())
            return true;
      }
      return false;
   }
}
