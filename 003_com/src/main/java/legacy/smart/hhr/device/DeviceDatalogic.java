/*
 * Supplies the write side of the protocol: parameter commands are joined with no separator, and
 * the batch is wrapped in $+ and $- markers and sent. On a cradle, the batch is split at carriage
 * returns and sent piece by piece, with a delay after each piece.
 */
package legacy.smart.hhr.device;

import com.belnozo.utilities.Log;

import legacy.smart.util.ARes;

import org.apache.commons.lang.StringUtils;

public abstract class DeviceDatalogic extends Device {

  private static final String CLASS_NAME = DeviceDatalogic.class.getSimpleName();

  @Override
  protected String addParamCmd(String cmd, String writeP) throws Exception {
    writeP += cmd;
    return writeP;
  }

  @Override
  protected void writeParams(String paramsCodeList) throws Exception {
    if (paramsCodeList.length() > 0) {
      String cmdToWrite = "$+" + paramsCodeList + "$-";

      // Each $- becomes $-\r$-\r, so "$+AB$-" turns into "$+AB$-\r$-\r", which splits on a cradle
      // into two sends: "$+AB$-" and "$-".
      cmdToWrite = StringUtils.replace(cmdToWrite, "$-", "$-\r$-\r");

      if (getDeviceId().isOnCraddle()) {
        int delay = ARes.getInt("GUN_RADIO_DELAY", 1000);
        String[] cmdCR = StringUtils.split(cmdToWrite, "\r");
        for (int i = 0; i < cmdCR.length; i++) {
          send(cmdCR[i]);
          Thread.sleep(delay);
        }
      } else {
        send(cmdToWrite);
      }
    }
    Log.debug(CLASS_NAME, "end writeParams " + paramsCodeList);
    Thread.sleep(250);
  }

}
