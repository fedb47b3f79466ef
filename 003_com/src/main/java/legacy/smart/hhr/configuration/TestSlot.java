/*
 * Enforces a limit on how many slots the slot-marked parameters of a Configuration may occupy at
 * once. The constructor registers a value listener on each slot parameter. On every change, test
 * counts the distinct marks among parameters whose actual value is not 0; if that count exceeds
 * codeSelectionSlots while supendTest is off, it shows a warning and the listener puts the old
 * value back. Nothing is registered when codeSelectionSlots is null.
 */
package legacy.smart.hhr.configuration;

import com.belnozo.utilities.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.util.LRes;

public class TestSlot 
{
   
   private static final String CLASS_NAME = TestSlot.class.getSimpleName();
   
   List<Parameter> sList = new ArrayList<Parameter>();
   Configuration conf;
   
   public TestSlot(Configuration _conf)
   {
      // Returning early also leaves conf null, so test must not be called on such an instance.
      if (_conf.codeSelectionSlots == null)
         return;
      this.conf = _conf;
      List pList = conf.getParameterList();
      for(Iterator it = pList.iterator(); it.hasNext();)
      {
         final Parameter p = (Parameter)it.next();
         // contains relies on Parameter.equals, so parameters that share a name get only one
         // listener.
         if(p.isSlotParam() && !sList.contains(p))
         {
            sList.add(p);
            p.addPropertyChangeListener("value", 
                  new PropertyChangeListener()
                     {

                        public void propertyChange(PropertyChangeEvent evt)
                        {
                           Parameter p = (Parameter)evt.getSource();
                           Log.debug(CLASS_NAME, p.getName()+" is searching for a slot");
                           
                           String newValue = (String)evt.getNewValue();
                           String oldValue = (String)evt.getOldValue();
                           boolean ok = test(p, newValue, oldValue);
                           if(!ok)
                           {
                              // Resetting fires value again, so the restored state is tested in
                              // turn and passes as long as it is within the limit.
                              p.setActualValue(oldValue);
                           }
                        }
                     });
         }
      }
   }
   
   public boolean test(Parameter p, String newValue, String oldValue)
   {
      // slots in use by parameters with a non-zero value
      HashMap<String, String> filledSlot = new HashMap<String, String>();
      for(Parameter s : sList)
      {
         // Keyed by mark, so parameters with the same mark occupy one slot; for example, nonzero
         // values on marks S1, S1 and S2 fill 2 slots.
         if(!s.getActualValue().equals("0"))
            filledSlot.put(s.getMark(), "x");
      }
      // The count includes the new value, because the event fires after actualValue is stored.
      // With a limit of 2, a third distinct filled mark is rejected. parseInt throws if the limit
      // is not numeric.
      if(!conf.supendTest && filledSlot.size() > Integer.parseInt(conf.codeSelectionSlots))
      {
         Log.debug(CLASS_NAME, "Insufficente numero di slot per " + p.getName());
         Object[] arguments = {p.getNameLang()};
         String text = MessageFormat.format(LRes.getString("PARAMETER_MAXSLOT_MESSAGE_ERROR"), arguments);
         ShowMessage.showWarning(p, text);
         return false; 
      }
      return true;
   }

}
