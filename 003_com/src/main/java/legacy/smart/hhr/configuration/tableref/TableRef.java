/*
 * Used by Configuration.addTabelRef/getTableRef and
 * TableRefHexRange: a named value table of the configuration XML that parameters refer to by
 * name (Parameter.getTableRefName).
 */
package legacy.smart.hhr.configuration.tableref;

import java.io.Serializable;

public class TableRef implements Serializable
{
   private static final long serialVersionUID = 1L;

   public String name;

   @Override
   public String toString()
   {
      return name;
   }
}
