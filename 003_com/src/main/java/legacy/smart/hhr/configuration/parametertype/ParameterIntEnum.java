/*
 * A parameter whose value is one of a list of
 * values, each with its text (listForView: value to ViewValue, in XML order).
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

@SuppressWarnings("serial")
public class ParameterIntEnum extends SimpleParameter
{
   public Map listForView = new LinkedHashMap();

   public ParameterIntEnum()
   {
      setParamType(INT_ENUM);
   }

   /** The entries in list order. */
   public List getListForView()
   {
      return new ArrayList(listForView.values());
   }

   public void addViewValue(ViewValue vv)
   {
      listForView.put(vv.getValue(), vv);
   }

   /** The listed entry for the value; a value not in the list is shown as it is. */
   @Override
   protected ViewValue getViewValue(String value)
   {
      ViewValue vv = (ViewValue) listForView.get(value);
      return vv != null ? vv : new ViewValue(value, value);
   }
}
