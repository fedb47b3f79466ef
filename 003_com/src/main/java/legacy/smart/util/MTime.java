/*
 * Keeps process-wide timing state in static fields. calcTime stamps the wall-clock time and
 * derives the gap since the previous stamp and the time since the first one. Every call of mTime
 * or dTime advances the shared previous stamp, so each delta measures from the last call of either
 * method.
 */
package legacy.smart.util;

// measure time instances. General routines:
// calcTime(); calculates time values and saves the current time in class var nTime.
//
// mTime("label");   calls calcTime() and logs
//          "label dT= nTime - oldnTime, eT: nTime - startTime [ms]"
//
// dTime("label");   calls calcTime() and logs
//          "label, dT=nTime - oldnTime [ms]"
//
public class MTime {

  // class name for logging
  private static final String CLASS_NAME = MTime.class.getSimpleName();
  static long startTime = -1, nTime = -1, oldnTime = -1;
  static long dTime = -1, ldTime = -1;

  /**
   * On the first call startTime and oldnTime both become now, so the call reports dT=0 and eT=0.
   * For example, later calls at 1250 and 1600 ms after a start at 1000 report dT 250 then 350, and
   * eT 250 then 600.
   */
  private static void calcTime() {
    if (startTime == -1) {
      startTime = System.currentTimeMillis();
    }
    nTime = System.currentTimeMillis();
    if (oldnTime == -1) {
      oldnTime = nTime;
    }
    ldTime = nTime - startTime;
    dTime = nTime - oldnTime;
    oldnTime = nTime; // store current as old
  }

  // returns the delta and elapsed time as a formatted string
  public static String mTime() {
    String s;
    calcTime();
    s = "dT= " + dTime + ", eT: " + ldTime + " [ms]";
    return s;
  }

  // logs the text with the delta and elapsed time
  public static void mTime(String text) {
    com.belnozo.utilities.Log.info(CLASS_NAME, text + " " + mTime());
  }

  // logs the delta time since last call to mTime() or dTime()
  public static void dTime(String text) {
    String s;
    calcTime();
    s = text + ", dT=" + dTime + " [ms]";
    com.belnozo.utilities.Log.info(CLASS_NAME, s);
  }

  /**
   * oldnTime is kept, so after a reset the next dT still measures from the last call while eT
   * restarts at 0.
   */
  public static void resetmTime() {
    startTime = -1;
    nTime = -1;
  }

  /**
   * Runs three busy loops between four mTime calls and logs the delta and elapsed time at each
   * call.
   */
  public static void main(String args[]) {
    resetmTime();

    mTime("mTime 0 ");
    for (int i = 1; i < 11000000;) {
      i++;
      i++;
    }
    mTime("dTime 1");
    for (int i = 1; i < 11000000;) {
      i++;
      i++;
    }
    mTime("mTime 2 ");
    for (int i = 1; i < 11000000;) {
      i++;
      i++;
    }
    mTime("dTime 3");
  }
}
