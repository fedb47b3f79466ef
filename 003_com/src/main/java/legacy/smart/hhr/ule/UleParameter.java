/*
 * The ULE (user label edit) script of museo
 * devices and its parameters. The device answers "$u" with the script as hex pairs
 * (cmdToString turns them into text); the script is written back as "$U" commands of at most
 * CHUNK characters each, in hex, closed by a "$U" with no data (getUleCmdList). In the script ';'
 * starts a comment (stripComment). An instance is one parameter of a ULE template, edited in the
 * ULE panel.
 */
package legacy.smart.hhr.ule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class UleParameter extends SimpleParameter
{
   public static final String ULE_WRITE_CMD = "$U";
   /** Script characters carried by one write command. */
   public static final int CHUNK = 32;

   private Map listForView = new LinkedHashMap();
   private int min = 0;
   private int max = 255;

   public UleParameter()
   {
      setParamType(ULE);
   }

   /** The choices in list order. */
   public List getListForView()
   {
      return new ArrayList(listForView.values());
   }

   public void addViewValue(ViewValue vv)
   {
      listForView.put(vv.getValue(), vv);
   }

   public int getMin()
   {
      return min;
   }

   public void setMin(int min)
   {
      this.min = min;
   }

   public int getMax()
   {
      return max;
   }

   public void setMax(int max)
   {
      this.max = max;
   }

   /** The script from the device's hex reply ("41420A" gives "AB\n"); not hex text stays as is. */
   public static String cmdToString(String uleCmd)
   {
      if (uleCmd == null)
         return "";
      String hex = uleCmd.trim();
      if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
         return uleCmd;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < hex.length(); i += 2)
         sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
      return sb.toString();
   }

   /** The "$U" commands that write the script, the last one without data. */
   public static List<String> getUleCmdList(String ule)
   {
      List<String> list = new ArrayList<String>();
      String script = ule == null ? "" : ule;
      for (int i = 0; i < script.length(); i += CHUNK)
      {
         String part = script.substring(i, Math.min(script.length(), i + CHUNK));
         StringBuilder hex = new StringBuilder(ULE_WRITE_CMD);
         for (int j = 0; j < part.length(); j++)
            hex.append(String.format("%02X", part.charAt(j) & 0xFF));
         list.add(hex.toString());
      }
      list.add(ULE_WRITE_CMD);
      return list;
   }

   /** The script without comments (from ';' to the end of the line), blank lines and indents. */
   public static String stripComment(String ccf)
   {
      if (ccf == null)
         return "";
      StringBuilder sb = new StringBuilder();
      for (String line : StringUtils.split(ccf, "\r\n"))
      {
         int c = line.indexOf(';');
         if (c >= 0)
            line = line.substring(0, c);
         line = line.trim();
         if (line.length() > 0)
            sb.append(line).append('\n');
      }
      return sb.toString();
   }

   /** Characters to add to a script of len characters to fill its last write command. */
   public static int adjustLen(int len)
   {
      int rest = len % CHUNK;
      return rest == 0 ? 0 : CHUNK - rest;
   }
}
