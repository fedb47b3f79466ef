/*
 * Shows a warning to the user, in a dialog when
 * there is a screen, and always in the log (the headless programs have only the log).
 */
package legacy.smart.hhr;

import com.belnozo.utilities.Log;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.rules.RuleTest;

public class ShowMessage
{
   private static final String CLASS_NAME = ShowMessage.class.getSimpleName();

   public static void show(String title, String message, int messageType)
   {
      Log.warn(CLASS_NAME, title + ": " + message);
      if (!GraphicsEnvironment.isHeadless())
         JOptionPane.showMessageDialog(null, message, title, messageType);
   }

   public static void showWarning(Parameter p, String message)
   {
      show(p.getNameLang(), message, JOptionPane.WARNING_MESSAGE);
   }

   /** The rule failed for the new value; oldValue is the one that is put back. */
   public static void showWarningRuleTest(Parameter p, RuleTest rule, String oldValue)
   {
      showWarning(p, rule.getMessage() + " (" + oldValue + ")");
   }
}
