/*
 * Used by CustomConfigurationFile, the SDS and service
 * classes: the host interface types of the device, keyed by their code as the device writes it
 * (the value of the interface parameter). iF_Type is the interface's name, iF_Class its class
 * (interfaces of one class share their settings, USB ones have class USB). ConfigurationFactory
 * fills the map from the <iftype> elements of the configuration XML.
 */
package legacy.smart.hhr.ccf;

import java.util.LinkedHashMap;
import java.util.Map;

public class IFType
{
   public static Map<String, IFType> ifTypeMap = new LinkedHashMap<String, IFType>();

   public String iF_Value;
   public String iF_Type;
   public String iF_Class;

   public IFType(String code, String type, String ifClass)
   {
      iF_Value = code;
      iF_Type = type;
      iF_Class = ifClass;
   }

   @Override
   public String toString()
   {
      return iF_Type;
   }
}
