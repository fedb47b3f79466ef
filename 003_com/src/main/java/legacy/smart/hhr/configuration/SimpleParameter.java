/*
 * A parameter with one value of its own. The
 * default comes from the configuration XML; the device value is the last one read from (or written
 * to) the device; the actual value is the one being edited. setReadValue takes the form the device
 * and getReadValue give, the command code followed by the value ("0001" + "03").
 */
package legacy.smart.hhr.configuration;

@SuppressWarnings("serial")
public class SimpleParameter extends Parameter
{
   public static final String DEVICE_VALUE = "deviceValue";

   /** Sets the default and starts the device and actual values from it. */
   public void setDefaultValue(String value)
   {
      defaultValue = value;
      if (deviceValue == null)
         deviceValue = value;
      if (actualValue == null)
         actualValue = value;
   }

   @Override
   public String getDefaultValue()
   {
      return defaultValue;
   }

   @Override
   public String getActualValue()
   {
      return actualValue;
   }

   @Override
   public String getDeviceValue()
   {
      return deviceValue;
   }

   /** "code+value": the command code is stripped when present; device and actual value are set. */
   @Override
   public void setReadValue(String value)
   {
      if (value == null)
         return;
      String cmdCode = getCmdCode();
      if (cmdCode != null && cmdCode.length() > 0 && value.startsWith(cmdCode))
         value = value.substring(cmdCode.length());
      setDeviceValue(value);
      setActualValue(value);
   }

   @Override
   public void setDeviceValue(String value)
   {
      String old = deviceValue;
      deviceValue = value;
      firePropertyChange(DEVICE_VALUE, old, value);
   }

   @Override
   public void restoreDefault()
   {
      setActualValue(getDefaultValue());
   }

   /** True when the edited value differs from the device's. */
   @Override
   public boolean isValueToWrite()
   {
      return !same(getActualValue(), getDeviceValue());
   }

   @Override
   public boolean isDeviceValueNotDefault()
   {
      return !same(getDeviceValue(), getDefaultValue());
   }

   @Override
   public boolean isActualValueNotDefault()
   {
      return !same(getActualValue(), getDefaultValue());
   }

   protected static boolean same(String a, String b)
   {
      return a == null ? b == null : a.equals(b);
   }
}
