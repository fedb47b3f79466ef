/*
 * Used by DeviceLinearMemoryMap.trTable: a table of
 * values with their texts, kept as two lists in matching positions.
 */
package legacy.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.List;

public class TableRefEnum extends TableRef
{
   private static final long serialVersionUID = 1L;

   public List valueList = new ArrayList();
   public List viewList = new ArrayList();

   public void add(String value, String view)
   {
      valueList.add(value);
      viewList.add(view);
   }

   @Override
   public String toString()
   {
      return super.toString() + " " + valueList;
   }
}
