/*
 * Turns free text into lists of command or configuration entries. Each line or comma-separated
 * item is trimmed, everything from a ';' or '#' onward is cut off, and entries left empty are
 * skipped. getCmdList keeps each command with its 1-based line number in a DataRowCCF. getCCFSize
 * measures text after UleParameter's own comment stripping and adds its length adjustment.
 */
package legacy.smart.util;

import com.belnozo.model.data.configuration.DataRowCCF;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.ule.UleParameter;

import org.apache.commons.lang.StringUtils;

public class MuseoTexUtil {


  public static  List<DataRowCCF> getCmdList(String tex) throws Exception {
    List<DataRowCCF> cmdList = new ArrayList<>();
    if (StringUtils.isNotBlank(tex)) {
      tex = tex.trim();
      // This splits on \n, \r\n or a lone \r. Blank lines still count, so "A\n\nB" yields rows 1
      // and 3, but leading blank lines removed by trim are not numbered.
      String[] linee = tex.split("\\r?\\n|\\r");
      for (int i = 0; i < linee.length; i++) {
        String string = linee[i];
        String cmd = stripComment(string, ";");
        cmd = stripComment(cmd, "#");
        if (cmd != null && !cmd.equals("")) {
          cmdList.add(new DataRowCCF(i + 1, cmd));
        }
      }
    }
    return cmdList;
  }

    public static  List getConfigList(String tex) throws Exception {
      List cmdList = new ArrayList();
      if (StringUtils.isNotBlank(tex)) {
        tex = tex.trim();
        // Brackets are removed anywhere in the text, and every '-' inside an item becomes ',', so
        // "[1-3,5]" gives the entries "1,3" and "5".
        tex = tex.replace("[", "");
        tex = tex.replace("]", "");
        String[] linee = tex.split(",");
        for (int i = 0; i < linee.length; i++) {
          if(linee[i].contains("-")){
            linee[i] = linee[i].replace("-", ",");
          }
        }
        for (int i = 0; i < linee.length; i++) {
          String string = linee[i];
          String cmd = stripComment(string, ";");
          cmd = stripComment(cmd, "#");
          if (cmd != null && !cmd.equals("")) {
            cmdList.add(cmd);
          }
        }
      }
      return cmdList;
    }

  /**
   Remove comments from the text.
   */
  private static String stripComment(String string, String comment) {
    String ret = null;
    if (string == null) {
      return ret;
    }
    // Only the first marker counts, and a marker at index 0 returns null, which the callers skip
    // as empty. A null input is returned as null, so the second stripComment call accepts the null
    // result of the first.
    int index = string.indexOf(comment);
    // no comment in string
    if (index == -1) {
      ret = string.trim();
      // comment after some text
    } else if (index > 0) {
      ret = string.substring(0, index).trim();
      // comment at the beginning of the string in position zero
    } else {
      ret = null;
    }
    return ret;
  }

  public static int getCCFSize(String _ccf) {
    String ccf = UleParameter.stripComment(_ccf);
    int lenUle = ccf.length();
    int adjLen = lenUle + UleParameter.adjustLen(lenUle);
    return adjLen;
  }
}
