/*
 * Reports which version is in use and learns whether a newer one has been announced. On a
 * background thread, the public IP is fetched by GET. It is then posted along with the current
 * version as form fields. The reply is searched for the announced version, which is compared part
 * by part with the current one, and the caller's callback runs only if the announced version is
 * higher. A failure at any step is logged and ends the check without reaching the caller.
 */
package launcher.tasks;

import static launcher.util.HttpUtil.Pair.p;

import java.io.IOException;
import java.util.regex.Pattern;

import launcher.util.AppConfiguration;
import launcher.util.HttpUtil;
import launcher.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewVersionChecker
{
    static Logger logger = LoggerFactory.getLogger(NewVersionChecker.class);
    
    public static String whatismyIP() throws IOException
    {
        // The body is read through Utilities.readToString, so it ends with a newline, and that
        // newline is passed on unchanged to the form post.
        String ip = HttpUtil.doHttpGet(AppConfiguration.WHAT_IS_MY_IP_URL);
        logger.info("Fetched IP: "+ip);
        return ip;
    }

    public static String recordAndCheckLatestVersion(String ipaddress, String usingVersion) throws Exception
    {
        // The field names are fixed form entry keys: the version goes in entry 0 and the IP in
        // entry 1. If no CurVer(...) appears in the reply, the method returns null.
        String response = HttpUtil.doHttpPost(AppConfiguration.GOOGLE_FORM_POST_URL,
                p("entry.0.single",usingVersion),
                p("entry.1.single",ipaddress),
                p("pageNumber","0"),
                p("backupCache",""),
                p("submit","Submit"));
        
        // The latest announced version appears in the response as CurVer(...).
        return Utilities.regexSelectGroup(response, "CurVer\\(([^)]+)\\)", 1);
    }

    public static void checkForNewVersionInBackground(final String currentVersion,
                                                      final Runnable newVersionAvailable)
    {
        // The callback runs on this new thread, not the caller's. Any exception is logged and the
        // callback is skipped, including the one raised when no version was found and null reaches
        // normalisedVersion.
        new Thread(new Runnable(){ public void run() {
            try {
                String mypubIP = whatismyIP();
                // Record version usage information to help track stats.
                String latestAnnouncedVersion = recordAndCheckLatestVersion(mypubIP, currentVersion);
                if(VersionNumberCompare.isNewerThan(latestAnnouncedVersion, currentVersion)) {
                    newVersionAvailable.run();
                }
            } catch (Exception e) {
                logger.error("Error while checking for new version.", e);
            }
        } }).start();
    }

    static class VersionNumberCompare
    {
        public static boolean isNewerThan(String v1, String v2) {
            String s1 = normalisedVersion(v1);
            String s2 = normalisedVersion(v2);
            // This is plain string order on the padded forms. "1.10" becomes "   1  10" and "1.9"
            // becomes "   1   9". At the seventh character, '1' sorts above a space, so 1.10
            // counts as newer.
            int cmp = s1.compareTo(s2);
            String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
            logger.debug("Version: '"+v1+"' "+cmpStr+" '"+v2+"'");
            if(cmp>0)
                return true;
            else
                return false;
        }
        
        public static String normalisedVersion(String version) {
            return normalisedVersion(version, ".", 4);
        }
        
        public static String normalisedVersion(String version, String sep, int maxWidth) {
            // LITERAL keeps "." from acting as the regex any-character. Each part is then
            // right-aligned in maxWidth columns so numbers up to that width line up; longer parts
            // are not cut.
            String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
            StringBuilder sb = new StringBuilder();
            for (String s : split) {
                sb.append(String.format("%" + maxWidth + 's', s));
            }
            return sb.toString();
        }
    }


    public static void main(String[] args) {
        try {
            String ipaddress = whatismyIP();
            logger.info("Your IP is: "+ipaddress);
            // A fixed sample version for trying the whole round trip by hand.
            String usingVersion = "x0.00123";
            String response = recordAndCheckLatestVersion(ipaddress, usingVersion);
            logger.info("Response: "+response);
        } catch(Throwable t) {
            logger.error("error in main()", t);
        }
    }

}
