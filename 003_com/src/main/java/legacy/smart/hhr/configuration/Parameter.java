/*
 * Abstract base for a configurable device parameter: a bindable bean whose value changes notify
 * listeners. Subclasses supply the default, device and actual values. This class builds command
 * strings from code, post code and write code, keeps parent and child links, and runs the attached
 * Rule and RuleTest objects whenever setActualValue stores a value. Equality and hash code go by
 * name, so names must be set and distinct among parameters that are compared or stored together.
 */
package legacy.smart.hhr.configuration;

import com.jgoodies.binding.beans.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.configuration.parametertype.SpecialValue;
import legacy.smart.hhr.configuration.rules.Rule;
import legacy.smart.hhr.configuration.rules.RuleTest;
import legacy.smart.util.LRes;

@SuppressWarnings("serial")
public abstract class Parameter extends Model implements Serializable
{
   public static final String MARK_INTERFACE = "I";
   public static final String MARK_SLOT = "S";

   /**
    * Values for paramType, which stays DEFAULT until setParamType is called.
    */
   public static final int DEFAULT = -1;
   public static final int INT_ENUM = 1;
   public static final int INT_RANGE = 2;
   public static final int STRING_HEXRANGE = 3;
   public static final int CHAR_HEX = 4;
   public static final int COMMAND = 5;
   public static final int ADV = 6;
   public static final int SCANCODE = 7;
   public static final int STRING_ETX = 8;
   public static final int STRINGFILLED_HEXRANGE = 9;
   public static final int HEXINT_RANGE = 10;
   public static final int SET = 11;
   public static final int MULTI = 12;
   public static final int ULE = 44;
   public static final int ADVMUSEO = 66;
   public static final int DRIVER_LICENSE = 33;
   public static final int DRIVER_LICENSE_MUSEO = 34;

   // Tipo del parametro
   protected int paramType = DEFAULT;

   // Base
   protected String name;
   protected String context;
   /**
    * Base of the command code; getCmdCode appends postCode to it.
    */
   private String code;
   private String postCode;
   /**
    * When not null, getCmdValue uses this instead of the command code.
    */
   private String writeCode;
   private String protection = null;
   /**
    * Compared with MARK_INTERFACE exactly but with MARK_SLOT by prefix, so any mark starting with
    * S counts as a slot. TestSlot treats each distinct mark as one slot.
    */
   private String mark = "";
   private String type;
   private String tableRefName;
   public String pageTitle = "";

   private boolean readBack = false;

   private Parameter parentParameter = null;
   protected List childParameters = new ArrayList();
   
   public static final String ENABLE_CHANGE = "enable" ;
   
   
   public boolean museo = false ;
   
   
   private boolean sendToDevice = true; 
   private boolean hideValue = false;
   private boolean centralized = false;

   public void init1()
   {
   }

   public void init2()
   {
   }
   
   @Override
   public String toString()
   {
      return name;
   }

   public String getName()
   {
      return name;
   }


   public void setName(String name)
   {
      this.name = name;
   }

   public String getNameLang()
   {
         return LRes.getString(getName(), getContext());
   }

   public String getNameLangEditor()
   {
         return getNameLang();
   }

   public String getContext()
   {
      return LRes.getString(getName() + ".context", context);  
   }
   
   public void setContext(String context)
   {
      this.context = context;
   }

   public String getCode()
   {
      return code;
   }

   public void setCode(String code)
   {
      this.code = code;
   }

   public String getPostCode()
   {
      return postCode;
   }

   public void setPostCode(String postCode)
   {
      // Null is stored as empty so that getCmdCode adds nothing for it.
      if (postCode == null)
         postCode = "";
      this.postCode = postCode;
   }

   public String getProtection()
   {
      return protection;
   }
   
   
   public String getType()
   {
      return type;
   }
   
   public String getTableRefName()
   {
      return tableRefName;
   }

   
   
   
   public void setType(String type)
   {
      this.type = type;
   }

   public void setTableRefName(String tableRefName)
   {
      this.tableRefName = tableRefName;
   }

   public void setProtection(String protection)
   {
      this.protection = protection;
   }

   

   public boolean isReadBack()
   {
      return readBack;
   }

   public void setReadBack(boolean readBack)
   {
      this.readBack = readBack;
   }

   /**
    * Requires protection to have been set, since it starts as null.
    */
   public boolean isDeveloper()
   {
      return protection.equals("DEVELOPER");
   }

   /**
    * Fires the actualValue and value events with the old value, then lets every Rule check the new
    * value. Listeners on value, such as TestSlot, may reset the value during the fire. If the
    * value changed, each RuleTest is tried in order; the first one that fails shows a warning and
    * restores the old value through a recursive call. That call fires again, reruns the rules and
    * retests. A null new value skips the tests.
    */
   public void setActualValue(String value)
   {
      String oldValue = getActualValue();
      actualValue = value;
      firePropertyChange("actualValue", oldValue, actualValue);
      firePropertyChange("value", oldValue, actualValue);

      
      for(int i = 0; i < rules.size(); i++)
      {
         Rule rule = (Rule)rules.get(i);
         rule.verifyRule(actualValue);
      }
      
      // Rules Test
      if(actualValue != null && !actualValue.equals(oldValue))
      {
         for(int i = 0; i < rulesTest.size(); i++)
         {
            RuleTest rule = (RuleTest)rulesTest.get(i);
            if(!rule.test())
            {
               ShowMessage.showWarningRuleTest(this, rule, oldValue);
               setActualValue(oldValue);
               break;
            }
         }
      }
   }

   public abstract void setReadValue(String value);

   public abstract void setDeviceValue(String value);

   
   /**
    * The command code followed by the actual value; for example, code AB, an empty post code and
    * value 1 give AB1.
    */
   public String getReadValue()
   {
      String code = getCmdCode();
      return code + getActualValue();
   }


   public String getActualValueForCmd()
   {
      return getActualValue();
   }
   
   
   /**
    * Returns empty when there is no actual value, so nothing is sent for it. Otherwise returns the
    * write code, or the command code when no write code is set, followed by the value; for
    * example, a null write code, command code AB and value 5 give AB5.
    */
   public String getCmdValue()
   {
      String aValue = getActualValueForCmd();
      if (aValue == null || aValue.length() == 0)
         return "";
      
      String write = getWriteCode();
      if (write == null)
         write = getCmdCode();
      
      return write + aValue;
   }

   public String getCmdCode()
   {
      return getCode() + getPostCode(); 
   }

   public void setParentParameter(Parameter _parentParameter)
   {
      this.parentParameter = _parentParameter;
   }

   public boolean hasParent()
   {
      return parentParameter != null;
   }

   public Parameter getParent()
   {
      return parentParameter;
   }

   public boolean hasChilds()
   {
      return childParameters.size() > 0;
   }

   /**
    * The back link is set before the child is added, so each child reports this as its parent; a
    * child added to two parents keeps only the last one.
    */
   public void addChildParameter(Parameter param)
   {
      param.setParentParameter(this);
      childParameters.add(param);
   }

   public List getChildParameters()
   {
      return childParameters;
   }

   @Override
   public boolean equals(Object object)
   {
      // Name-based, matching hashCode; both names must be non-null.
      if (object != null && (object instanceof Parameter))
      {
         Parameter other = (Parameter) object;
         return other.getName().equals(this.getName());
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return this.getName().hashCode();
   }

   public int getParamType()
   {
      return paramType;
   }

   public void setParamType(int paramType)
   {
      this.paramType = paramType;
   }

   public abstract String getActualValue();

   public abstract String getDefaultValue();

   public abstract String getDeviceValue();


   public abstract void restoreDefault();


   public abstract boolean isValueToWrite();

   public abstract boolean isDeviceValueNotDefault();
   
   public abstract boolean isActualValueNotDefault();

   protected boolean enableState = true;   
   public boolean isEnableState()
   {
      return enableState;
   }
   
   /**
    * The event's old value is taken as the negation of the new one, so listeners are notified even
    * when the state was already b.
    */
   public void setEnableState(boolean b)
   {
      enableState = b;
      firePropertyChange(ENABLE_CHANGE, !enableState, enableState);
   }
   
   protected List rules = new ArrayList();
   protected List rulesTest = new ArrayList();
   
   public void addRule(Rule rule)
   {
      rules.add(rule);
   }
   
   public void addRuleTest(RuleTest rule)
   {
      rulesTest.add(rule);
   }

   public boolean isInterfaceParam()
   {
      return mark.equals(MARK_INTERFACE);
   }

   
   public boolean isSlotParam()
   {
      return mark.startsWith(MARK_SLOT);
   }
   
   
   public String getWriteCode()
   {
      return writeCode;
   }

   public void setWriteCode(String writeCode)
   {
      this.writeCode = writeCode;
   }



   protected List specialValues = new ArrayList();
   
   
   public void addSecialValue(SpecialValue sv)
   {
      specialValues.add(sv);
   }
   
   
   public List getSpecialValues()
   {
      return specialValues;
   }
   
   public String getMark()
   {
      return mark;
   }
   
   public void setMark(String mark)
   {
      this.mark = mark;
   }
   protected String actualValue = null; 
   
   protected String defaultValue = null;

   protected String deviceValue = null;


   public ViewValue getActualViewValue()
   {
      return getViewValue(getActualValue());
   }

   public ViewValue getDefaultViewValue()
   {
      return getViewValue(getDefaultValue());
   }

   public ViewValue getDeviceViewValue()
   {
      return getViewValue(getDeviceValue());
   }

   /**
    * By default the raw string is used for both parts; subclasses can override this to map stored
    * values to display text.
    */
   protected ViewValue getViewValue(String value)
   {
      return new ViewValue(value, value);
   }
   
   
   /**
    * Exposes the inherited firePropertyChange to callers outside the class hierarchy.
    */
   public void _firePropertyChange(String propertyName, String oldValue, String newValue)
   {
      firePropertyChange(propertyName, oldValue, newValue);
   }
   
   
   public boolean isSendToDevice()
   {
      return sendToDevice;
   }

   public void setSendToDevice(boolean sendToDevice)
   {
      this.sendToDevice = sendToDevice;
   }
   
   public boolean isCentralized()
   {
      return centralized;
   }

   public void setCentralized(boolean centralized)
   {
      this.centralized = centralized;
   }
   
   public boolean isHideValue()
   {
      return hideValue;
   }

   public void setHideValue(boolean hideValue)
   {
      this.hideValue = hideValue;
   }
   
}
