/*
 * Used by Device.readParameterDriverLicense: the driver
 * license field selection, read on its own by its command code; its value is the device's text.
 */
package legacy.smart.hhr.configuration.parametertype;

import legacy.smart.hhr.configuration.SimpleParameter;

@SuppressWarnings("serial")
public class ParameterDriverLicense extends SimpleParameter
{
   public ParameterDriverLicense()
   {
      setParamType(DRIVER_LICENSE);
   }
}
