/*
 * Returned by CharsUtil.get(true): the readable-text
 * converter for museo (text-command) devices, a shared instance of CharsUtil's rules.
 */
package legacy.smart.util;

public class CharsUtilMuseo extends CharsUtil {

    private static CharsUtilMuseo singleton = null;

    protected CharsUtilMuseo() {
    }

    public static synchronized CharsUtil get() {
        if (singleton == null) {
            singleton = new CharsUtilMuseo();
        }
        return singleton;
    }
}
